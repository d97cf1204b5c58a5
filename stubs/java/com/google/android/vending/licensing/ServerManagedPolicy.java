// Stand-in for the Google Play licensing library (not served by any registry). The licence
// server stand-in never licenses, so the policy has no answer to manage.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
    public ServerManagedPolicy(Context context, Obfuscator obfuscator)
    {
    }
}
