// Stand-in for Google sign-in's account (see GoogleSignIn). It is only handed from the sign-in
// stand-in to the Play Games stand-in, so it carries nothing.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
}
