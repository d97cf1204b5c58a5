package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The command service's interface, in the shape of an AIDL interface (see CmdCallback).
 */
public interface ICmdService extends IInterface
{
  Bundle sendCommand(int command, Bundle data) throws RemoteException;

  Bundle[] sendCommandForBundles(int command, Bundle data) throws RemoteException;

  void sendData(Bundle data) throws RemoteException;

  void registerCallback(CmdCallback callback) throws RemoteException;

  void unregisterCallback(CmdCallback callback) throws RemoteException;

  abstract class Stub extends Binder implements ICmdService
  {
    private static final String DESCRIPTOR = "com.brisato.lib.utils.ICmdService";

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * The service behind a local binder; null for any other binder.
     */
    public static ICmdService asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      return local instanceof ICmdService ? (ICmdService)local : null;
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }
  }
}
