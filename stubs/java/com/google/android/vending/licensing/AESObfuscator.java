// Stand-in for the Google Play licensing library (not served by any registry). The licence
// server stand-in keeps no answers, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
