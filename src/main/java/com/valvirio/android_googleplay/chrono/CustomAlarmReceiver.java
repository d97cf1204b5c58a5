/*
 * Relays alarm broadcasts to the expansion downloader. On each broadcast it asks
 * DownloaderClientMarshaller to start CustomDownloaderService if a download is still required.
 */
package com.valvirio.android_googleplay.chrono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

//------------------------------------------------------------------------------
/**
 * ダウンローダー用のアラームレシーバ.<br>
 */
//------------------------------------------------------------------------------
public class CustomAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, CustomDownloaderService.class);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A missing package entry is only logged, and the broadcast then ends without starting
            // the service.
            e.printStackTrace();
        }
    }
}
