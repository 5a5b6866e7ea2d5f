/*
 * Launches ARActivity from the app's launch intent and checks its screen. It covers the toolbar,
 * the keep-screen-on flag, the licence messages, the help article, the info layer states, back
 * handling, the saved player flag and the analytics split of video ids. launch() builds the
 * controller, with or without the key extra. logged() searches the captured log for one tag.
 */
package com.fenmeren.lovecirculo.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.fenmeren.lovecirculo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ARActivityTest {

    private static ActivityController<ARActivity> launch(String key) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher entry is not ARActivity, so every test starts from the
        // real entry screen.
        assertEquals(ARActivity.class.getName(), intent.getComponent().getClassName());
        // A null key leaves the intent without the EASYAR_KEY extra.
        return Robolectric.buildActivity(ARActivity.class, key == null ? intent : intent.putExtra(ARActivity.EASYAR_KEY, key));
    }

    /**
     * Substring match over every captured line for the tag, so the messages checked below need
     * only be part of a logged message.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cameraScreenOpensAndStopsAtTheLicence() {
        // Without a key, the licence message is logged and engine initialisation is never
        // attempted.
        ARActivity activity = launch(null).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.activity_custom_toolbar);
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cv_carregando).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.img_marcador_direcao)).getDrawable());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(logged("EASYAR", "Chave da API não foi especificada!"));
        assertFalse(logged("FlutterVideoAR", "Initialization Failed."));

        activity = launch("any key").setup().get();
        assertTrue(logged("FlutterVideoAR", "Initialization Failed."));
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.preview)).getChildCount());
    }

    @Test
    public void helpOpensTheArticle() {
        ARActivity activity = launch(null).setup().get();
        // The help menu item starts a new activity; its intent is reused to build ActivityAjuda
        // itself.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.ite_ajuda));
        Intent help = shadowOf(activity).getNextStartedActivity();
        ActivityAjuda ajuda = Robolectric.buildActivity(ActivityAjuda.class, help).setup().get();
        // Both the title and the body of the help screen open the same article through
        // ACTION_VIEW.
        for (int id : new int[]{R.id.tev_saber_mais_titulo, R.id.tev_saber_mais_corpo}) {
            ajuda.findViewById(id).performClick();
            Intent article = shadowOf(ajuda).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, article.getAction());
            assertEquals("https://shop.example/blog/realidade-aumentada/", article.getDataString());
        }
    }

    @Test
    public void infoLayerFollowsTheStateAndTheTipShowsOnce() {
        ARActivity activity = launch(null).setup().get();
        View card = activity.findViewById(R.id.cv_carregando);
        View overlay = activity.findViewById(R.id.img_marcador_direcao);
        activity.setInfoLayerVisibility(InterfaceState.LOADING);
        assertEquals(View.VISIBLE, card.getVisibility());
        // While loading, back shows the wait toast and the activity stays open.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.aguarde_carregando), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.setInfoLayerVisibility(InterfaceState.SEARCH_TARGET);
        // The tip toast can come after a delay, so up to one second of main-looper time is run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.INVISIBLE, card.getVisibility());
        assertEquals(activity.getString(R.string.toast_ajuda_ra), ShadowToast.getTextOfLatestToast());

        // A second activity's search state adds no toast: the count stays at 2, the wait toast
        // plus the first tip.
        ARActivity again = launch(null).setup().get();
        again.setInfoLayerVisibility(InterfaceState.SEARCH_TARGET);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, ShadowToast.shownToastCount());

        activity.setInfoLayerVisibility(InterfaceState.NONE);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(View.INVISIBLE, card.getVisibility());
        // In the NONE state, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedStateKeepsTheOpenPlayerFlag() {
        ActivityController<ARActivity> controller = launch(null).setup();
        // Opening the player sets a flag that onSaveInstanceState keeps, so the recreated activity
        // does not start a second player.
        controller.get().openVideo(12345678901L);
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        ARActivity recreated = launch(null).setup(saved).get();
        recreated.openVideo(12345678901L);
        assertNull(shadowOf(recreated).getNextStartedActivity());

        // Setting ABRIR_QRCODE to 0 in the saved bundle clears that flag, and the next openVideo
        // starts the player again.
        saved.putInt("ABRIR_QRCODE", 0);
        recreated = launch(null).setup(saved).get();
        recreated.openVideo(12345678901L);
        assertNotNull(shadowOf(recreated).getNextStartedActivity());
    }

    @Test
    public void openVideoSplitsTheIdByItsLength() {
        ARActivity activity = launch(null).setup().get();
        // For 1234567890123 the expected event gives catalogo as the first two digits (12),
        // produto as the next nine (345678901) and recurso as the whole id. sequencia is 24, one
        // more than the last two digits (23).
        activity.openVideo(1234567890123L);
        assertTrue(logged("FirebaseAnalytics", "catalogo=12 produto=345678901 recurso=1234567890123 sequencia=24"));

        activity = launch(null).setup().get();
        // A three-digit id only logs the call: the analytics count stays at the single event from
        // the earlier activity, yet the player is still started with 123.
        activity.openVideo(123);
        assertTrue(logged("EASYAR", "openVideo: "));
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        assertEquals(123, shadowOf(activity).getNextStartedActivity().getLongExtra(VideoPlayerActivity.CD_SINGE, -1));
    }
}
