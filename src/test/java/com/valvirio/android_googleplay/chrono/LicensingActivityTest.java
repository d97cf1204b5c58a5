/*
 * Drives LicensingActivity through its storage-permission prompt and the licence check that
 * follows, and every test here expects the check to end in the ERROR dialog. awaitDialog and click
 * are shared helpers that the download tests also use. awaitDialog alternates simulated
 * main-looper time with real sleeps so that a check running off the main thread can post its
 * dialog, and click runs the button's posted handler. The three tests cover granting from the
 * prompt, denying it, and holding the permission before the activity starts.
 */
package com.valvirio.android_googleplay.chrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicensingActivityTest
{
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /** Idles the main looper until the latest dialog shows the message, while the checking thread runs. */
    static AlertDialog awaitDialog(String message) throws InterruptedException
    {
        // At most 100 rounds: up to 10 seconds of looper time and about 2 seconds of real sleep
        // before giving up.
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into the text "null" instead of throwing, so a
            // dialog without a message simply fails to match.
            if (dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage())))
            {
                return dialog;
            }
            // The real sleep gives the checking thread time to post; idling alone only advances
            // simulated time.
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog: " + message);
    }

    /** Presses a dialog button; the dialog delivers the click through the main looper. */
    static void click(AlertDialog dialog, int which)
    {
        // performClick only queues the dialog's handler on the main looper; idle runs it so the
        // next assert sees its effect.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void grantedPermissionLeadsToLicenceCheckThatIsRefused() throws Exception
    {
        LicensingActivity activity = Robolectric.buildActivity(LicensingActivity.class).setup().get();
        // Setup alone shows the ConformPermission prompt, and its positive button is what triggers
        // the permission request.
        click(awaitDialog(string(R.string.ConformPermission)), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LicensingActivity.REQUEST_PERMISSION, request.requestCode);
        assertEquals(STORAGE[0], request.requestedPermissions[0]);

        // Robolectric does not call onRequestPermissionsResult itself, so the grant is recorded in
        // the shadow and the callback is made by hand with a matching result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
        AlertDialog error = awaitDialog(string(R.string.ERROR));
        click(error, DialogInterface.BUTTON_POSITIVE);
        // Pressing OK on the error dialog finishes the activity.
        assertTrue(activity.isFinishing());
        // Only the permission screen was started: the refusal never reaches the download screen.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
        {
            // A null component marks an implicit intent, so no activity was started by class name.
            assertNull(next.getComponent());
        }
    }

    @Test
    public void deniedPermissionExplainsThenStillChecks() throws Exception
    {
        LicensingActivity activity = Robolectric.buildActivity(LicensingActivity.class).setup().get();
        // The denial is delivered directly, without answering the prompt first.
        activity.onRequestPermissionsResult(LicensingActivity.REQUEST_PERMISSION, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
        // After a denial the AttentionPermission explanation appears, and its OK still leads on to
        // the licence check.
        click(awaitDialog(string(R.string.AttentionPermission)), DialogInterface.BUTTON_POSITIVE);
        awaitDialog(string(R.string.ERROR));
    }

    @Test
    public void grantedBeforeStartChecksAtOnce() throws Exception
    {
        // With the permission granted in advance, setup skips both prompts and the check's ERROR
        // dialog is the first one awaited.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Robolectric.buildActivity(LicensingActivity.class).setup();
        awaitDialog(string(R.string.ERROR));
    }
}
