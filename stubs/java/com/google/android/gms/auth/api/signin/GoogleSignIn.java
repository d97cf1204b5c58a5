// Stand-in for Google sign-in (a sign-in service is not rebuilt here). There is no sign-in screen:
// the device's one local player counts as the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public class GoogleSignIn
{
    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return new GoogleSignInAccount();
    }
}
