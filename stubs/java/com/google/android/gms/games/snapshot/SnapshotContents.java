// Stand-in for Play Games' saved-game contents (see com.google.android.gms.games.SnapshotsClient).
package com.google.android.gms.games.snapshot;

public interface SnapshotContents
{
    boolean writeBytes(byte[] content);

    byte[] readFully();
}
