package com.brisato.lib.utils;

/**
 * Told when a CmdServiceManager has connected to the command service.
 */
public interface CmdServiceListener
{
  void onServiceStateChanged(CmdServiceManager manager, boolean connected);
}
