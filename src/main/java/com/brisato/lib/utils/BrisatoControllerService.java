package com.brisato.lib.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * The command service inside the app ("com.brisato.manager.cmd.service"): it passes what its
 * clients send to every callback registered with it, which CmdServiceManager receives as a
 * CommandMessage. Once started ("com.brisato.controller.service", or by the recommendation
 * service's initialize()) it also acts on the app's push notifications.
 */
public class BrisatoControllerService extends Service
{
  private final RemoteCallbackList<CmdCallback> callbacks = new RemoteCallbackList<CmdCallback>();
  private RecomdServiceImpl recomd;

  private final ICmdService.Stub binder = new ICmdService.Stub()
  {
    /**
     * Sends a CommandMessage of the command with the bundle as its data; the answer holds the
     * command ("cmd") and the number of clients reached ("count").
     */
    @Override
    public Bundle sendCommand(int command, Bundle data)
    {
      Bundle result = new Bundle();
      result.putInt("cmd", command);
      result.putInt("count", deliver(message(command, data)).length);
      return result;
    }

    /**
     * Like sendCommand; the answer is one bundle per client reached, with its "packageName".
     */
    @Override
    public Bundle[] sendCommandForBundles(int command, Bundle data)
    {
      return deliver(message(command, data));
    }

    @Override
    public void sendData(Bundle data)
    {
      deliver(data);
    }

    @Override
    public void registerCallback(CmdCallback callback)
    {
      callbacks.register(callback);
    }

    @Override
    public void unregisterCallback(CmdCallback callback)
    {
      callbacks.unregister(callback);
    }
  };

  private static Bundle message(int command, Bundle data)
  {
    CommandMessage message = new CommandMessage(command);
    message.setData(data);
    return message.data;
  }

  /**
   * Hands the bundle to every registered callback; a callback that fails is left out.
   */
  private synchronized Bundle[] deliver(Bundle data)
  {
    List<Bundle> reached = new ArrayList<Bundle>();
    int n = callbacks.beginBroadcast();
    for (int i = 0; i < n; i++)
    {
      try
      {
        CmdCallback callback = callbacks.getBroadcastItem(i);
        callback.onData(data);
        Bundle client = new Bundle();
        client.putString("packageName", callback.getPackage());
        reached.add(client);
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
      }
    }
    callbacks.finishBroadcast();
    return reached.toArray(new Bundle[0]);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return binder;
  }

  /**
   * The push notifications ("com.brisato.push.notification") are received by this service's
   * update manager, whose dialogs are system alerts over any screen.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (recomd == null)
    {
      recomd = new RecomdServiceImpl(this);
      // its update manager is replaced by one that receives the notifications
      recomd.updateManager.exit();
      recomd.updateManager = new UpdateManager(this, recomd, recomd, true);
      recomd.initialize(false);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    if (recomd != null)
      recomd.exit();
    callbacks.kill();
    super.onDestroy();
  }
}
