/*
 * Runs the app's launcher activity under Robolectric with no screen and prints each screen, dialog
 * and implicit intent it reaches. main runs the nested Launch test through JUnitCore and turns its
 * outcome into the process exit code. The test loops for at most 200 steps. Each step advances the
 * main looper by 100 ms, clicks the positive button of any newly shown dialog, grants any new
 * permission request, and follows the next started activity. The loop stops once the current
 * activity is finishing and nothing new was started.
 */
package com.valvirio.android_googleplay.chrono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app headless: launches the manifest's launcher under Robolectric and prints each
 * screen, dialog and started activity it reaches, answering the dialogs as a user would (the
 * positive button) and granting the permissions asked for.
 */
public class RunApp
{
    public static void main(String[] args)
    {
        // Running through JUnitCore lets a plain main use the Robolectric runner, which sets up
        // the Android environment the test needs.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures())
        {
            // Only failures are printed here; the trace of screens comes from the test's own
            // output lines.
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed, so a calling script can tell an exception or
        // failed assertion from a normal run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch
    {
        @Test
        public void run() throws Exception
        {
            // start needs an intent that names a component, because it loads the activity class
            // from that component's class name.
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = start(intent);
            // These hold the last dialog and permission request already handled. The latest-dialog
            // and last-request lookups keep returning the same objects on later steps, so without
            // them each would be answered again on every step.
            AlertDialog shown = null;
            ShadowActivity.PermissionsRequest answered = null;
            // 200 steps of 100 ms looper time bound the run to about 20 simulated seconds; if
            // nothing finishes by then, control falls through to the still-showing line.
            for (int step = 0; step < 200; step++)
            {
                // idleFor moves the main looper's clock forward, so delayed posts such as timers
                // fire; the short real sleep gives background threads time to post their results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // isShowing skips a dialog that was already dismissed, and the identity check
                // stops a dialog that stays open after its click from being clicked again.
                if (dialog != null && dialog != shown && dialog.isShowing())
                {
                    shown = dialog;
                    System.out.println("dialog: [" + shadowOf(dialog).getTitle() + "] " + shadowOf(dialog).getMessage());
                    Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // A dialog with no visible positive button is printed but left open.
                    if (yes != null && yes.getVisibility() == View.VISIBLE)
                    {
                        System.out.println("  answer: " + yes.getText());
                        yes.performClick();
                    }
                }
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null && request != answered)
                {
                    answered = request;
                    System.out.println("permission asked: " + String.join(", ", request.requestedPermissions) + " -> granted");
                    // Granting on the application's shadow makes later permission checks succeed,
                    // and the callback below gives the activity the same answer the system dialog
                    // would.
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    // One PERMISSION_GRANTED per requested permission, so the results line up
                    // index by index with requestedPermissions.
                    int[] results = new int[request.requestedPermissions.length];
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                }
                Intent next = shadowOf(activity).getNextStartedActivity();
                // An intent with no component can't be passed to start, which needs a class name,
                // so it is only printed by its action and the current activity stays.
                if (next != null && next.getComponent() == null)
                {
                    System.out.println("system screen: " + next.getAction());
                }
                else if (next != null)
                {
                    // The new activity replaces the current one for every later check; the old one
                    // is not destroyed.
                    activity = start(next);
                }
                else if (activity.isFinishing())
                {
                    // Reached only on a step with no new intent, so an activity that starts
                    // another and then finishes is followed to its successor first.
                    System.out.println("finished: " + activity.getClass().getSimpleName());
                    return;
                }
            }
            // Reached when 200 steps pass without the current activity finishing; the test still
            // passes.
            System.out.println("still showing: " + activity.getClass().getSimpleName());
        }

        private static Activity start(Intent intent) throws ClassNotFoundException
        {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("screen: " + cls.getName());
            // setup runs create, start, post-create, resume and visible, so the activity is on
            // screen and may already have shown a dialog before the loop's next step.
            return Robolectric.buildActivity(cls, intent).setup().get();
        }
    }
}
