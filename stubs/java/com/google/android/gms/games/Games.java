// Stand-in for Play Games (a cloud service, not rebuilt here): the snapshots client keeps the
// player's saved games as files in the app's files dir (see SnapshotsClient).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;

public class Games
{
    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account)
    {
        return new SnapshotsClient(new File(activity.getFilesDir(), "snapshots"));
    }
}
