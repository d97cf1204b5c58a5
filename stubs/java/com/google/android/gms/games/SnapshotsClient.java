// Stand-in for Play Games' saved-games client (a cloud service, not rebuilt here). Each snapshot
// is a file named after it in one folder; every call answers with a real Task that does its work
// on the main thread. Snapshots live on this device only, so no conflict ever arises and none is
// reported. The saved-games picker is Play Games' own screen: its Intent carries the request.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class SnapshotsClient
{
    private final File dir;

    SnapshotsClient(File dir)
    {
        this.dir = dir;
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots)
    {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SELECT_SNAPSHOT")
            .putExtra("title", title).putExtra("allowAddButton", allowAddButton)
            .putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots));
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound)
    {
        return open(fileName, createIfNotFound, 0);
    }

    /** The conflict policy goes unused: no conflict arises here. A missing snapshot fails the task unless it is created. */
    public Task<DataOrConflict<Snapshot>> open(final String fileName, final boolean createIfNotFound, int conflictPolicy)
    {
        return Tasks.call(new Callable<DataOrConflict<Snapshot>>()
        {
            public DataOrConflict<Snapshot> call() throws IOException
            {
                File file = new File(dir, fileName);
                if (createIfNotFound && !file.exists())
                {
                    dir.mkdirs();
                    file.createNewFile();
                }
                return new DataOrConflict<Snapshot>(new FileSnapshot(file));
            }
        });
    }

    /** Writes the contents; the stand-in keeps no description or cover image (only the picker shows them). */
    public Task<SnapshotMetadata> commitAndClose(final Snapshot snapshot, SnapshotMetadataChange change)
    {
        return Tasks.call(new Callable<SnapshotMetadata>()
        {
            public SnapshotMetadata call() throws IOException
            {
                FileSnapshot committed = (FileSnapshot) snapshot;
                Files.write(committed.file.toPath(), committed.contents);
                committed.modified = committed.file.lastModified();
                return committed;
            }
        });
    }

    /** No conflict is ever reported here, so no conflict id is known. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot)
    {
        return Tasks.forException(new IllegalArgumentException("No snapshot conflict " + conflictId));
    }

    public static class DataOrConflict<T>
    {
        private final T data;

        DataOrConflict(T data)
        {
            this.data = data;
        }

        public boolean isConflict()
        {
            return false;
        }

        public T getData()
        {
            return data;
        }

        public SnapshotConflict getConflict()
        {
            return null;
        }
    }

    /** Two versions of one snapshot; nothing makes one here. */
    public abstract static class SnapshotConflict
    {
        public abstract Snapshot getSnapshot();

        public abstract Snapshot getConflictingSnapshot();

        public abstract String getConflictId();
    }

    /** An open snapshot: its file, the contents read at open, and the time of its last commit. */
    private static class FileSnapshot implements Snapshot, SnapshotContents, SnapshotMetadata
    {
        final File file;
        byte[] contents;
        long modified;

        FileSnapshot(File file) throws IOException
        {
            this.file = file;
            contents = Files.readAllBytes(file.toPath());
            modified = file.lastModified();
        }

        public SnapshotContents getSnapshotContents()
        {
            return this;
        }

        public SnapshotMetadata getMetadata()
        {
            return this;
        }

        public boolean writeBytes(byte[] content)
        {
            contents = content.clone();
            return true;
        }

        public byte[] readFully()
        {
            return contents.clone();
        }

        public long getLastModifiedTimestamp()
        {
            return modified;
        }
    }
}
