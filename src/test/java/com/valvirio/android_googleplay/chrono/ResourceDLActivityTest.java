/*
 * Exercises ResourceDLActivity, which checks for expansion files, asks before downloading them,
 * shows progress from CustomDownloaderService and hands over to the game's AppActivity;
 * CustomAlarmReceiver and the saved info file are tested alongside it. The @Before step builds the
 * service and registers its binder so the activity's bindService reaches it. When the main file is
 * missing or fails its header and size check, the activity asks with DOWNLOAD_START: yes starts
 * the service and a progress bar, no finishes. Valid files, or a completed download, save info
 * that LoadInfo accepts and start AppActivity. Waiting for dialogs and clicking them reuse
 * LicensingActivityTest's helpers.
 */
package com.valvirio.android_googleplay.chrono;

import static com.valvirio.android_googleplay.chrono.LicensingActivityTest.awaitDialog;
import static com.valvirio.android_googleplay.chrono.LicensingActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tests start here, behind the licence check that the stand-in always refuses. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDLActivityTest
{
    private Application app;
    /**
     * Kept for the whole test so that a captured start intent can be delivered to the same
     * instance the activity is bound to.
     */
    private ServiceController<CustomDownloaderService> service;

    @Before
    public void bindDownloaderService()
    {
        app = RuntimeEnvironment.getApplication();
        // The system's part: the service that the activity binds to.
        service = Robolectric.buildService(CustomDownloaderService.class).create();
        // Registering the binder from onBind lets bindService for this component connect to the
        // service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, CustomDownloaderService.class), service.get().onBind(null));
    }

    private static File obb(String kind)
    {
        File dir = new File(ResourceDLActivity.GetOBBDataPath());
        // The OBB directory may not exist yet, and FileOutputStream cannot create a file in a
        // missing directory.
        dir.mkdirs();
        return new File(dir, ResourceDLActivity.GetOBBFileName(kind));
    }

    /** A main file whose header carries "ARC1" and its own size, and a patch file. */
    static void writeValidExpansionFiles() throws Exception
    {
        // The 64-byte length matters: the size field written below must equal the file's actual
        // length.
        byte[] main = new byte[64];
        main[0] = 'A'; main[1] = 'R'; main[2] = 'C'; main[3] = '1';
        // After the four-byte ARC1 tag, byte 4 holds the size, 64, matching the array length.
        main[4] = 64;
        try (FileOutputStream out = new FileOutputStream(obb("main")))
        {
            out.write(main);
        }
        // Opening in rw mode creates an empty patch file when none exists.
        new RandomAccessFile(obb("patch"), "rw").close();
    }

    private ResourceDLActivity startAndConfirm()
    {
        ResourceDLActivity activity = Robolectric.buildActivity(ResourceDLActivity.class).setup().get();
        // Idling runs what setup posted, so the confirm dialog is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.DOWNLOAD_START), shadowOf(confirm).getMessage());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void missingFilesAskFirstAndNoFinishes()
    {
        ResourceDLActivity activity = Robolectric.buildActivity(ResourceDLActivity.class).setup().get();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.DOWNLOAD_START), shadowOf(confirm).getMessage());
        // Answering no finishes the activity without starting a download.
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yesStartsTheServiceWhichIsRefusedAndRetryIsOffered() throws Exception
    {
        startAndConfirm();
        // Confirming replaces the prompt with a ProgressDialog and sends a start intent for the
        // service.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CustomDownloaderService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start but does not run it, so the captured intent is handed to
        // the created service with flags 0 and start id 1.
        service.withIntent(started).startCommand(0, 1);
        // The refusal reaches the activity later, so awaitDialog polls until the DOWNLOAD_ERROR
        // dialog, titled DOWNLOAD_TITLE, is shown.
        AlertDialog retry = awaitDialog(app.getString(R.string.DOWNLOAD_ERROR));
        assertEquals(app.getString(R.string.DOWNLOAD_TITLE), shadowOf(retry).getTitle());
    }

    @Test
    public void validFilesWriteInfoAndStartTheGame() throws Exception
    {
        // The files are in place before setup, so the check passes on the first start.
        writeValidExpansionFiles();
        ResourceDLActivity activity = Robolectric.buildActivity(ResourceDLActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // LoadInfo returning true shows that startup wrote the info file.
        assertTrue(ResourceDLActivity.LoadInfo());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        // The download screen finishes once it has handed over to AppActivity.
        assertTrue(activity.isFinishing());
        // The game's activity loads its native library and shows its view.
        assertTrue(Robolectric.buildActivity(AppActivity.class, next).setup().get().getWindow().getDecorView().isShown());
    }

    @Test
    public void wrongHeaderOrSizeCountsAsMissingAndIsDeleted() throws Exception
    {
        writeValidExpansionFiles();
        // Growing the main file to 65 bytes leaves the header still saying 64, so the size check
        // fails.
        new RandomAccessFile(obb("main"), "rw").setLength(65);
        Robolectric.buildActivity(ResourceDLActivity.class).setup();
        // A main file that fails the check is deleted and the download prompt is shown, just as
        // when the file is missing.
        assertFalse(obb("main").exists());
        assertEquals(app.getString(R.string.DOWNLOAD_START), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void damagedInfoIsRejected() throws Exception
    {
        new File(ResourceDLActivity.GetSDDataPath()).mkdirs();
        // SaveInfo writes info.bin into the SD data directory made above, and LoadInfo accepts the
        // file as written.
        ResourceDLActivity.SaveInfo();
        assertTrue(ResourceDLActivity.LoadInfo());
        File info = new File(ResourceDLActivity.GetSDDataPath(), "info.bin");
        try (RandomAccessFile file = new RandomAccessFile(info, "rw"))
        {
            // Bumping one byte just past the first 12 must make LoadInfo return false.
            file.seek(12);
            file.write(file.read() + 1);
        }
        assertFalse(ResourceDLActivity.LoadInfo());
        // A file cut down to 8 bytes is rejected as well.
        new RandomAccessFile(info, "rw").setLength(8);
        assertFalse(ResourceDLActivity.LoadInfo());
    }

    @Test
    public void progressSetsTheBarAndCompletionStartsTheGame()
    {
        ResourceDLActivity activity = startAndConfirm();
        ProgressDialog bar = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        // After DOWNLOADING, progress of 500 out of 2000 sets the bar's max to the total and its
        // progress to the amount done, and the bar is no longer indeterminate.
        activity.onDownloadProgress(new DownloadProgressInfo(2000, 500));
        assertEquals(2000, bar.getMax());
        assertEquals(500, bar.getProgress());
        assertFalse(bar.isIndeterminate());

        // Completion, once idle runs the posted work, saves the info and starts AppActivity, as
        // when the files are found at start.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ResourceDLActivity.LoadInfo());
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unavailableStorageShowsSaveErrorAndOkFinishes()
    {
        ResourceDLActivity activity = startAndConfirm();
        // Unavailable storage shows SAVE_ERROR at once, without waiting, and its OK finishes the
        // activity.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.SAVE_ERROR), shadowOf(error).getMessage());
        click(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmRestartsTheServiceOnlyWhileFilesAreMissing() throws Exception
    {
        // With no expansion files, the receiver starts CustomDownloaderService; an empty intent is
        // enough.
        new CustomAlarmReceiver().onReceive(app, new Intent());
        // getNextStartedService removes the intent it returns, so the null check below sees only
        // starts from the second broadcast.
        assertEquals(CustomDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        writeValidExpansionFiles();
        // Once valid files exist, the same broadcast starts nothing.
        new CustomAlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
