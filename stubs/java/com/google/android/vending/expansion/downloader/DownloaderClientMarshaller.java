// Stand-in for the APK expansion downloader library (not served by any registry). It starts the
// download service when this version's expansion files are missing, and carries the service's
// messages to the client through a Messenger.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
        throws NameNotFoundException
    {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        return startIfRequired(context, intent);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
        throws NameNotFoundException
    {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtras(notificationClient);
        return startIfRequired(context, intent);
    }

    private static int startIfRequired(Context context, Intent serviceIntent) throws NameNotFoundException
    {
        String pkg = context.getPackageName();
        PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        String name = "." + info.versionCode + "." + pkg + ".obb";
        if (new File(dir, "main" + name).isFile() && new File(dir, "patch" + name).isFile())
        {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(serviceIntent);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                {
                    client.onDownloadStateChanged(msg.arg1);
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                client.onServiceConnected(new Messenger(service));
            }

            public void onServiceDisconnected(ComponentName name)
            {
            }
        };
        return new IStub()
        {
            public Messenger getMessenger()
            {
                return messenger;
            }

            public void connect(Context c)
            {
                c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c)
            {
                c.unbindService(connection);
            }
        };
    }
}
