// Stand-in for Play Games' saved-game metadata (see com.google.android.gms.games.SnapshotsClient).
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata
{
    long getLastModifiedTimestamp();
}
