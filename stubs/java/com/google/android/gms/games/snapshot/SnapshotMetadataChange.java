// Stand-in for Play Games' saved-game metadata change (see com.google.android.gms.games.SnapshotsClient).
// The stand-in keeps only a snapshot's contents and time: the description and cover image are for
// Play Games' own saved-games screen, which is not rebuilt.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange
{
    public static class Builder
    {
        public Builder setCoverImage(Bitmap coverImage)
        {
            return this;
        }

        public Builder setDescription(String description)
        {
            return this;
        }

        public SnapshotMetadataChange build()
        {
            return new SnapshotMetadataChange();
        }
    }
}
