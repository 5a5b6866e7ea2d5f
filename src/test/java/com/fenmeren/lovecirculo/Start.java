/*
 * Hosts the app under Robolectric and launches its entry screen as the launcher would. main runs
 * the one test through JUnitCore, prints each failure's trace and turns the outcome into the exit
 * status. The test resolves the package's launch intent and optionally adds the EasyAR key from a
 * system property. It then drives the resolved activity through its lifecycle and drains the main
 * looper. Finally it prints the screen name, the action bar title, the view tree (through the
 * recursive print) and every captured log line.
 */
package com.fenmeren.lovecirculo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenmeren.lovecirculo.view.ARActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host: the manifest's launch
 * intent (with the easyar_key extra when -Deasyar.key is given), then prints the screen and the log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Running the class through JUnitCore lets it start from main while RobolectricTestRunner
        // still sets up the Android environment for the test.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The empty default means no extra is added, which matches a launch with no key at all.
        String key = System.getProperty("easyar.key", "");
        if (!key.isEmpty()) {
            intent.putExtra(ARActivity.EASYAR_KEY, key);
        }
        // The screen class comes from the component the launch intent resolved to; asSubclass
        // throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Runs create, start, resume and visible in the order a real launch does, so views that
        // are attached only when visible are present too.
        Activity activity = Robolectric.buildActivity(screen, intent).create().start().resume().visible().get();
        // Runs work the activity posted to the main thread, so the printed tree and log include
        // its effects.
        shadowOf(getMainLooper()).idle();

        System.out.println("Screen: " + screen.getSimpleName());
        // Prints a title line only for AppCompat screens that have a support action bar.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("Action bar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        // android.R.id.content is the root that holds the activity's own layout, so printing
        // starts just below the window decor.
        print(activity.findViewById(android.R.id.content), "  ");
        System.out.println("Log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("  " + item.tag + ": " + item.msg);
        }
    }

    private static void print(View view, String indent) {
        // Ids print as resource entry names, and views without an id print none.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // Any visibility other than VISIBLE or INVISIBLE prints as gone.
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + " (" + visibility + ")" + text);
        if (view instanceof Toolbar) {
            for (int i = 0; i < ((Toolbar) view).getMenu().size(); i++) {
                MenuItem item = ((Toolbar) view).getMenu().getItem(i);
                System.out.println(indent + "  menu item #" + view.getResources().getResourceEntryName(item.getItemId()) + " \"" + item.getTitle() + "\"");
            }
        }
        // Depth-first walk that adds two spaces of indent per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
