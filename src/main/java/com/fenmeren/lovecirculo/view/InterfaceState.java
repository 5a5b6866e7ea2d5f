/*
 * Defines the three info overlay states, as ints checked by @IntDef.
 */
package com.fenmeren.lovecirculo.view;

import androidx.annotation.IntDef;

@IntDef({InterfaceState.LOADING, InterfaceState.SEARCH_TARGET, InterfaceState.NONE})
public @interface InterfaceState {
    int LOADING = 0;
    int SEARCH_TARGET = 1;
    int NONE = 9;
}
