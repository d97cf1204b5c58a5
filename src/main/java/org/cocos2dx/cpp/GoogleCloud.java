/*
 * Saves and loads byte arrays as named Google Play Games snapshots and reports the outcome through
 * a result code that callers poll. Save and Load store the name (and the data) in fields, set
 * RESULT_PROCESS, then open the snapshot. A worker-pool continuation waits on the open and settles
 * any conflicts by keeping the newer copy. It then either commits the bytes with a screenshot
 * cover or reads the stored bytes into loadData_. Listeners set RESULT_SUCCESS or RESULT_ERROR,
 * and a 90-second timer sets RESULT_ERROR if neither arrives first.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleCloud 
{
	/**
	 * States of resultCode_: NONE before any call, PROCESS while a save or load runs, then SUCCESS
	 * or ERROR.
	 */
	public static final int RESULT_NONE		= 0;
	public static final int RESULT_SUCCESS	= 1;
	public static final int RESULT_PROCESS	= 2;
    public static final int RESULT_ERROR    = -1;

	/**
	 * Request code for the saved-games picker; the activity gets it back in its activity-result
	 * callback.
	 */
	public static final int RC_SAVED_GAMES = 9009;
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

	private Activity                    context_;
    private SnapshotsClient             snapshotsClient_;
    /**
     * Used as the cover image of every snapshot this instance commits.
     */
    private Bitmap                      screenShot_;
    /**
     * Passes the opened snapshot from ResolveSnapshotConflict to WriteSnapshot inside the same
     * save continuation.
     */
    private Snapshot                    saveSnapshot_;
    private int                         resultCode_;
    private byte[]                      loadData_;
    /**
     * Static, so it is shared by all instances; each Save or Load overwrites it before its open
     * call reads it.
     */
    private static String               snapshotName_ = "";
    private byte[]                      writeData_;

    private GoogleCloud()
    {
    }
	
    public GoogleCloud(Activity activity, Bitmap screenShot)
    {
        context_ = activity;
        screenShot_ = screenShot;
        resultCode_ = GoogleCloud.RESULT_NONE;

        // Built from the last signed-in Google account, so a sign-in must have happened before
        // this instance is created.
        snapshotsClient_ = Games.getSnapshotsClient(context_, GoogleSignIn.getLastSignedInAccount(context_));
        SnapshotCoordinator.destory();
    }

    public void ShowSavedGamesUI(String title) {
        int maxNumberOfSavedGamesToShow = 5;

        // Lists at most 5 saved games, with adding and deleting enabled in the picker.
        Task<Intent> intentTask = snapshotsClient_.getSelectSnapshotIntent(
                title, true, true, maxNumberOfSavedGamesToShow);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // The picker's choice comes back to the activity under RC_SAVED_GAMES, not to this
                // class.
                context_.startActivityForResult(intent, RC_SAVED_GAMES);
            }
        });
    }

    /**
     * Returns at once; poll getResult until it is no longer RESULT_PROCESS to learn whether the
     * commit succeeded.
     */
    public void Save(String snapshotName, byte[] saveData)
    {
        resultCode_ = GoogleCloud.RESULT_PROCESS;
        snapshotName_ = snapshotName;
        writeData_ = saveData;

        SaveSnapshot();
    }

    /**
     * Like Save, this only starts the work; the bytes appear in getData once getResult reports
     * RESULT_SUCCESS.
     */
    public void Load(String snapshotName)
    {
        resultCode_ = GoogleCloud.RESULT_PROCESS;
        snapshotName_ = snapshotName;

        LoadFromSnapshot();
    }

    public int getResult()
    {
        return resultCode_;
    }

    /**
     * Filled on a worker thread by ResolveSnapshotConflict during a load, so read it only after
     * the load has succeeded.
     */
    public byte[] getData()
    {
        return loadData_;
    }

    private void SaveSnapshot()
    {
        // One Timer per call, used only as the timeout watchdog for this request.
        final Timer timer = new Timer();

        final TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // Off the main thread, so that the conflict resolution and the commit can be
                // waited for.
                Task<Object> saveTask = snapshotsClient_.open(snapshotName_, true)
                        .continueWith(AsyncTask.THREAD_POOL_EXECUTOR, new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Object>()
                        {
                            @Override
                            public Object then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception
                            {
                                // Fills saveSnapshot_ before WriteSnapshot reads it. Any exception
                                // thrown here, a failed commit among them, fails saveTask, which
                                // reports RESULT_ERROR.
                                ResolveSnapshotConflict(true, task, 0);

                                // Blocks the worker thread until the commit finishes, so saveTask
                                // succeeds only after the data is stored.
                                Tasks.await(WriteSnapshot(saveSnapshot_));
                                return null;
                            }
                        });

                saveTask
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            resultCode_ = GoogleCloud.RESULT_ERROR;
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Object>() {
                        @Override
                        public void onSuccess(Object o) {

                            resultCode_ = GoogleCloud.RESULT_SUCCESS;
                        }
                    })
                    .addOnCompleteListener(context_, new OnCompleteListener<Object>() {
                        @Override
                        public void onComplete(Task<Object> task) {
                            // Stops the watchdog so it can no longer replace the outcome with
                            // RESULT_ERROR after the request has finished.
                            timer.cancel();
                        }
                    });

            }
        };

        // If onComplete has not cancelled the timer within 90000 ms (90 s), the result becomes
        // RESULT_ERROR and the timer ends. The task cancels itself on its first run, so the
        // 10000 ms period never causes a repeat. It is scheduled before the request starts, which
        // may complete, and cancel the timer, at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling both this task and the timer ends the timer thread after this single
                // run.
                cancel();
                timer.cancel();

                task.cancel();

                resultCode_ = GoogleCloud.RESULT_ERROR;
            }
        }, 90000, 10000);

        // Runs on the calling thread. The timer above is only a timeout watchdog.
        task.run();
    }

    private Task<SnapshotMetadata> WriteSnapshot(Snapshot snapshot)
    {
        // Set the data payload for the snapshot
        snapshot.getSnapshotContents().writeBytes(writeData_);
        // Drops the reference to the caller's buffer once its bytes are in the snapshot contents.
        writeData_ = null;

        // Create the change operation
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setCoverImage(screenShot_)
                .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                .build();

        // Commit the operation
        return snapshotsClient_.commitAndClose(snapshot, metadataChange);
    }

    private void LoadFromSnapshot()
    {
        final Timer timer = new Timer();

        final TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // The true argument creates the snapshot if none has this name, so a first load
                // reads an empty save rather than failing.
                Task<byte[]> loadTask = snapshotsClient_.open(snapshotName_, true, 3)
                        .continueWith(AsyncTask.THREAD_POOL_EXECUTOR, new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {

                            @Override
                            public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                                ResolveSnapshotConflict(false, task, 0);

                                // The bytes travel through loadData_, not through the task, so
                                // onSuccess always receives null here.
                                return null;
                            }
                        });

                loadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        resultCode_ = GoogleCloud.RESULT_ERROR;
                    }
                })
                        .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                resultCode_ = GoogleCloud.RESULT_SUCCESS;
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<byte[]>() {
                            @Override
                            public void onComplete(Task<byte[]> task) {
                                timer.cancel();
                            }
                        });
            }
        };

        // Same 90-second, one-shot timeout as in SaveSnapshot, scheduled before the request.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancel();
                timer.cancel();
                task.cancel();

                resultCode_ = GoogleCloud.RESULT_ERROR;

            }
        }, 90000, 10000);

        task.run();
    }

    /**
     * Resolves conflicts recursively. Depths 0 to 2 each call resolveConflict once; a conflict
     * still present at depth 3 throws. It waits for the task, so it runs off the main thread.
     */
    private void ResolveSnapshotConflict(boolean isSave, Task<SnapshotsClient.DataOrConflict<Snapshot>> task, int depth) throws Exception{
        Tasks.await(task);
        // On the first result without a conflict, the opened snapshot is either kept for writing
        // or read fully, and the recursion stops.
        if(!task.getResult().isConflict()) {
            if(isSave)
                saveSnapshot_ = task.getResult().getData();
            else {
                // Reads the whole contents; this snapshot is not committed or closed here.
                loadData_ = task.getResult().getData().getSnapshotContents().readFully();
            }
            return;
        }

        // Resolve conflict snapshot if occurs

        SnapshotsClient.SnapshotConflict conflict = task.getResult().getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Resolve between conflicts by selecting the newest of the conflicting snapshots.
        Snapshot resolvedSnapshot = snapshot;
        // Ties go to the conflicting snapshot: with both timestamps at 1000, the test 1000 <= 1000
        // holds and conflictSnapshot is chosen.
        if (snapshot.getMetadata().getLastModifiedTimestamp() <=
                conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            resolvedSnapshot = conflictSnapshot;
        }

        if(depth >= MAX_SNAPSHOT_RESOLVE_RETRIES)
        {
            throw new Exception("Could not resolve snapshot conflicts");
        }

        // resolveConflict may return a new conflict, so its task is checked again one level
        // deeper; for example, conflicts at depths 0, 1 and 2 lead to a throw at depth 3.
        ResolveSnapshotConflict(isSave,
                snapshotsClient_.resolveConflict(conflict.getConflictId(), resolvedSnapshot), depth + 1);
    }
}
