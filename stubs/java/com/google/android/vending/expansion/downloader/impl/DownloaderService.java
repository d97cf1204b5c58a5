// Stand-in for the APK expansion downloader library (not served by any registry). The service
// asks the licensing library for the expansion files before it downloads; the licence server
// stand-in refuses, so it tells its clients STATE_FAILED_UNLICENSED and downloads nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service
{
    private final List<Messenger> mClients = new ArrayList<Messenger>();
    private int mState = IDownloaderClient.STATE_IDLE;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                mClients.add(msg.replyTo);
                sendState(msg.replyTo);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                checkLicense();
                break;
            }
        }
    });

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        checkLicense();
        return START_NOT_STICKY;
    }

    private void checkLicense()
    {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(getSALT(), getPackageName(), deviceId)),
            getPublicKey()).checkAccess(new LicenseCheckerCallback()
        {
            public void allow(int reason)
            {
                // A licensed answer would carry the files' URLs; no server here gives any.
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            public void dontAllow(int reason)
            {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            public void applicationError(int errorCode)
            {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
        });
    }

    private void setState(int state)
    {
        mState = state;
        for (Messenger client : mClients)
        {
            sendState(client);
        }
    }

    private void sendState(Messenger client)
    {
        try
        {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        }
        catch (RemoteException e)
        {
            mClients.remove(client);
        }
    }
}
