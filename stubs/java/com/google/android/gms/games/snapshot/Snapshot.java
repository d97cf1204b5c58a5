// Stand-in for Play Games' open saved game (see com.google.android.gms.games.SnapshotsClient).
package com.google.android.gms.games.snapshot;

public interface Snapshot
{
    SnapshotContents getSnapshotContents();

    SnapshotMetadata getMetadata();
}
