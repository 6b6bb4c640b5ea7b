package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, under Robolectric: launches it as the launcher does, lets it run to rest and
 * prints the screen it ends on. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        runToRest();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String dialog : shownDialogs()) {
            System.out.println("Dialog: " + dialog);
        }
    }

    /** Title and message of each dialog on screen, in the order they were shown. */
    static List<String> shownDialogs() {
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                shown.add(alert.getTitle() + " | " + alert.getMessage());
            }
        }
        return shown;
    }

    /** Runs the main looper until no thread of the app has work left and nothing is posted to it. */
    static void runToRest() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, tries = 0; quiet < 3 && tries < 1000; tries++) {
            main.idle();
            Thread.sleep(20);
            boolean busy = !main.isIdle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Thread.State state = thread.getState();
                busy |= thread != Thread.currentThread() && !thread.isDaemon()
                        && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED);
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }
}
