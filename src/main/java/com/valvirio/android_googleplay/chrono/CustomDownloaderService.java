/*
 * Configures the expansion downloader service with the salt from LicensingActivity, a public key
 * and CustomAlarmReceiver as its alarm target.
 */
package com.valvirio.android_googleplay.chrono;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class CustomDownloaderService extends DownloaderService
{
    @Override
    public byte[] getSALT()
    {
        return LicensingActivity.SALT;
    }

    @Override
    public String getAlarmReceiverClassName()
    {
        return CustomAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey()
    {
        return "BASE64_PUBLIC_KEY_PLACEHOLDER";
    }
}
