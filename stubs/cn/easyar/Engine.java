// Stand-in for the EasyAR SDK (an AR engine no registry serves): the engine's start and licence
// check. Every key is refused, so the AR part of the app does not start.
package cn.easyar;

import android.app.Activity;
import android.util.Log;

public class Engine {
    public static boolean initialize(Activity activity, String key) {
        Log.e("EasyAR", "licence key refused");
        return false;
    }

    public static void onPause() {
    }

    public static void onResume() {
    }
}
