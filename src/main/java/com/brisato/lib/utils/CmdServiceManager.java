/*
 * Binds to a service found by an action string, limited to this app's own package, and forwards
 * commands, bundles and raw data to it through the ICmdService interface. bindCommandService
 * resolves and binds the service. CmdServiceConnection stores the proxy, registers the callback
 * stub and tells the listener. unbindCommandService unregisters the callback and unbinds. Data
 * pushed back by the service reaches CmdCallbackStub.onData, is posted to the supplied Handler and
 * is passed to onDataReceived, which subclasses override. The send methods return null or false
 * until the connection is made, so callers should wait for the listener before sending.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Iterator;
import java.util.List;

public class CmdServiceManager
{
  protected Context mContext;
  /**
   * One stub per manager; the same object is registered on connect and unregistered on unbind.
   */
  protected CmdCallback callback = new CmdCallbackStub();
  protected boolean connected;
  protected Handler mHandler;
  protected CmdServiceListener listener;
  protected String TAG = "CmdServiceManager";
  protected ICmdService service;
  /**
   * Public and mutable, so it can be changed before bindCommandService; both the service query and
   * the bind intent read it.
   */
  public String serviceAction = "com.brisato.manager.cmd.service";
  protected boolean bindingStarted = false;
  protected ServiceConnection serviceConnection = null;

  public CmdServiceManager(Context context, Handler handler)
  {
    this.mContext = context;
    this.mHandler = handler;
  }

  /**
   * Returns null both when nothing is connected and when the remote call throws.
   */
  public final Bundle sendCommand(int command, Bundle bundle)
  {
    if (this.service != null)
    {
      try
      {
        return this.service.sendCommand(command, bundle);
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  public final void setListener(CmdServiceListener serviceListener)
  {
    this.listener = serviceListener;
  }

  public final boolean bindCommandService()
  {
    this.bindingStarted = true;
    Intent intent = new Intent(this.serviceAction);
    intent.putExtra("packageName", this.mContext.getPackageName());
    // Resolution uses a fresh intent without the packageName extra; extras play no part in
    // matching services.
    List<ResolveInfo> services = this.mContext.getPackageManager().queryIntentServices(new Intent(this.serviceAction), 0);
    if ((services == null) || (services.size() == 0))
      return false;
    // only a service inside this application is bound
    ServiceInfo serviceInfo = null;
    Iterator<ResolveInfo> iterator = services.iterator();
    while (iterator.hasNext())
    {
      ResolveInfo resolveInfo = iterator.next();
      if (resolveInfo.serviceInfo.packageName.equals(this.mContext.getPackageName()))
      {
        serviceInfo = resolveInfo.serviceInfo;
        break;
      }
    }
    if (serviceInfo == null)
      return false;
    // An explicit component makes the bind target exactly the service matched above.
    intent.setComponent(new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name));
    if (this.mContext != null)
    {
      // A previous connection is released first so that only one is held; unbinding resets
      // bindingStarted, so it is set again below.
      if (this.serviceConnection != null)
        unbindCommandService();
      this.bindingStarted = true;
      this.serviceConnection = new CmdServiceConnection();
      boolean bound = this.mContext.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      // Clearing the connection keeps isServiceEnable false and lets a later bind skip the unbind
      // step.
      if (!bound)
        this.serviceConnection = null;
      return bound;
    }
    return false;
  }

  public final void unbindCommandService()
  {
    if ((this.mContext != null) && (this.serviceConnection != null))
    {
      // The callback is removed while the proxy is still usable; a RemoteException is only logged,
      // so the unbind below still runs.
      if ((this.callback != null) && (this.service != null))
      {
        try
        {
          this.service.unregisterCallback(this.callback);
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
        }
      }
      this.mContext.unbindService(this.serviceConnection);
    }
    // Reset even when nothing was bound; isServiceEnable turns false because the connection is now
    // null.
    this.serviceConnection = null;
    this.bindingStarted = false;
  }

  public final Bundle[] sendCommandForBundles(int command, Bundle bundle)
  {
    if (this.service != null)
    {
      try
      {
        return this.service.sendCommandForBundles(command, bundle);
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  protected void onDataReceived(CommandMessage message)
  {
  }

  public final boolean sendData(CommandMessage message)
  {
    if (this.service != null)
    {
      try
      {
        // Only the message's bundle is sent; the command is read from it on the other side.
        this.service.sendData(message.data);
        return true;
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
        return false;
      }
    }
    return false;
  }

  public final boolean isServiceEnable()
  {
    return (this.service != null) && (this.serviceConnection != null);
  }

  final class CmdCallbackStub extends CmdCallback.Stub
  {
    @Override
    public final void onData(final Bundle bundle)
      throws RemoteException
    {
      // Incoming data is dropped when there is no handler or after unbindCommandService has
      // cleared bindingStarted.
      if ((mHandler == null) || (!bindingStarted))
        return;
      // deliver the data on the handler's thread
      mHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          if (bundle != null)
            onDataReceived(new CommandMessage(bundle));
        }
      });
    }

    @Override
    public final String getPackage()
      throws RemoteException
    {
      // Tells the service which app owns this callback, or gives an empty string when there is no
      // context.
      if (mContext == null)
        return "";
      return mContext.getPackageName();
    }
  }

  final class CmdServiceConnection
    implements ServiceConnection
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      service = ICmdService.Stub.asInterface(binder);
      if (service != null)
      {
        try
        {
          service.registerCallback(callback);
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
        }
      }
      // Set even if callback registration failed; the listener is told only when a proxy exists.
      connected = true;
      if ((service != null) && (listener != null))
        listener.onServiceStateChanged(CmdServiceManager.this, true);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The listener is not told here; bindCommandService must be called again to reconnect.
      serviceConnection = null;
      service = null;
      connected = false;
    }
  }
}
