/*
 * Wraps a Bundle that holds a command code under "cmd", typed values and an optional nested bundle
 * under "data_bundle"; it is the unit sent by CmdServiceManager.sendData and handed to
 * onDataReceived. With no bundle, getInt gives -3 (-2 for a missing key), getLong gives -1, the
 * other getters give null, and the setters do nothing.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

public final class CommandMessage
{
  private int command;
  public Bundle data;

  public CommandMessage(int cmd)
  {
    this.command = cmd;
    this.data = new Bundle();
    this.data.putInt("cmd", cmd);
  }

  public CommandMessage(Bundle bundle)
  {
    if (bundle == null)
    {
      this.command = -1;
    }
    else
    {
      // A bundle without "cmd" yields 0, which differs from the -1 used for a null bundle.
      this.command = bundle.getInt("cmd");
    }
    this.data = bundle;
  }

  public final int getCommand()
  {
    return this.command;
  }

  public final Bundle getDataBundle()
  {
    if (this.data != null)
      return this.data.getBundle("data_bundle");
    return null;
  }

  public final int getInt(String key)
  {
    if (this.data != null)
      return this.data.getInt(key, -2);
    return -3;
  }

  public final long getLong(String key)
  {
    if (this.data != null)
      return this.data.getLong(key);
    return -1L;
  }

  public final String getString(String key)
  {
    if (this.data != null)
      return this.data.getString(key);
    return null;
  }

  public final void putInt(String key, int value)
  {
    if (this.data != null)
      this.data.putInt(key, value);
  }

  public final void putLong(String key, long value)
  {
    if (this.data != null)
      this.data.putLong(key, value);
  }

  public final void putString(String key, String value)
  {
    if (this.data != null)
      this.data.putString(key, value);
  }

  public final void setData(Bundle bundle)
  {
    if (this.data != null)
      this.data.putBundle("data_bundle", bundle);
  }
}
