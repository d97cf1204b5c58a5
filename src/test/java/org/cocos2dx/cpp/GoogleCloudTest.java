/*
 * Robolectric tests of GoogleCloud's save, load and saved-games picker, run on a fresh
 * AppActivity. Each Save or Load call leaves the result at RESULT_PROCESS until its tasks end in
 * RESULT_SUCCESS or RESULT_ERROR. The await helper idles the main looper and sleeps in turn,
 * because snapshot tasks run on the main thread while later steps may run off it. The error tests
 * break the snapshots folder in the app's files dir: one test blocks the folder before the save,
 * the other removes it after the open.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The game's native code saves and loads through GoogleCloud and polls getResult(). */
@RunWith(RobolectricTestRunner.class)
public class GoogleCloudTest
{
    private AppActivity activity;

    @Before
    public void startTheGame()
    {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private GoogleCloud cloud()
    {
        // GoogleCloud is built with the activity and an 8 by 8 bitmap.
        return new GoogleCloud(activity, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    /** PROCESS until the tasks have run, on the main thread and off it, then the result. */
    private static int await(GoogleCloud cloud) throws InterruptedException
    {
        assertEquals(GoogleCloud.RESULT_PROCESS, cloud.getResult());
        // The loop runs at most 500 rounds of about 10 ms each. If the tasks never finish, it
        // stops after about five seconds and RESULT_PROCESS fails the caller's assertion.
        for (int i = 0; i < 500 && cloud.getResult() == GoogleCloud.RESULT_PROCESS; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return cloud.getResult();
    }

    @Test
    public void saveThenLoadGivesTheBytesBack() throws Exception
    {
        GoogleCloud cloud = cloud();
        cloud.Save("slot1", new byte[] {1, 2, 3});
        assertEquals(GoogleCloud.RESULT_SUCCESS, await(cloud));
        // A second GoogleCloud does the load, so the bytes must come from the saved snapshot and
        // not from the first object.
        GoogleCloud later = cloud();
        later.Load("slot1");
        assertEquals(GoogleCloud.RESULT_SUCCESS, await(later));
        assertArrayEquals(new byte[] {1, 2, 3}, later.getData());
    }

    @Test
    public void loadOfANameNeverSavedGivesNoBytes() throws Exception
    {
        GoogleCloud cloud = cloud();
        cloud.Load("never");
        // Loading a name that was never saved still succeeds, with an empty array.
        assertEquals(GoogleCloud.RESULT_SUCCESS, await(cloud));
        assertEquals(0, cloud.getData().length);
    }

    @Test
    public void saveThatCannotOpenItsSnapshotIsAnError() throws Exception
    {
        // The snapshots folder is taken by a file.
        new File(activity.getFilesDir(), "snapshots").createNewFile();
        GoogleCloud cloud = cloud();
        cloud.Save("slot1", new byte[] {1});
        assertEquals(GoogleCloud.RESULT_ERROR, await(cloud));
    }

    @Test
    public void saveWhoseCommitFailsIsAnError() throws Exception
    {
        GoogleCloud cloud = cloud();
        cloud.Save("slot1", new byte[] {1});
        // The snapshot opens, then its folder is gone before the commit.
        shadowOf(Looper.getMainLooper()).runOneTask();
        File dir = new File(activity.getFilesDir(), "snapshots");
        // The file goes first, because File.delete does not remove a folder that still holds
        // files.
        new File(dir, "slot1").delete();
        dir.delete();
        assertEquals(GoogleCloud.RESULT_ERROR, await(cloud));
    }

    @Test
    public void savedGamesUiIsStartedForResult()
    {
        cloud().ShowSavedGamesUI("Saves");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for a result with RC_SAVED_GAMES, and the title passed in travels
        // as the Intent's "title" extra.
        assertEquals(GoogleCloud.RC_SAVED_GAMES, started.requestCode);
        assertEquals("Saves", started.intent.getStringExtra("title"));
    }
}
