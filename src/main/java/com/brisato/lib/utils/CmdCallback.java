package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The callback a client registers with the command service, in the shape of an AIDL interface.
 * The service runs in the app's own process, so its binders are always local and no proxy is
 * needed.
 */
public interface CmdCallback extends IInterface
{
  void onData(Bundle data) throws RemoteException;

  String getPackage() throws RemoteException;

  abstract class Stub extends Binder implements CmdCallback
  {
    private static final String DESCRIPTOR = "com.brisato.lib.utils.CmdCallback";

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }
  }
}
