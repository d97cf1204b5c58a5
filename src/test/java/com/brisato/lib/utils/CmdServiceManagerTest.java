/*
 * Binds CmdServiceManager clients to the in-app BrisatoControllerService and checks that data,
 * commands and command answers reach every bound client, that a binding can be undone and redone,
 * and that nothing is sent without a connection. The Client subclass records each received message
 * as "command text k" along with its connection state, and CommandMessage's bundle accessors are
 * tested for their defaults.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The command channel: CmdServiceManager bound to the in-app BrisatoControllerService. */
@RunWith(RobolectricTestRunner.class)
public class CmdServiceManagerTest
{
  private Application app;

  /**
   * The client is its own listener, so ready follows the service connection.
   */
  static class Client extends CmdServiceManager implements CmdServiceListener
  {
    final List<String> received = new ArrayList<>();
    boolean ready;

    Client(Application app)
    {
      super(app, new Handler(Looper.getMainLooper()));
      setListener(this);
    }

    @Override
    protected void onDataReceived(CommandMessage message)
    {
      Bundle data = message.getDataBundle();
      // A missing "text" or data bundle shows as "null" in the record: command 7 with data k=v
      // becomes "7 null v".
      received.add(message.getCommand() + " " + message.getString("text") + " " + (data == null ? null : data.getString("k")));
    }

    @Override
    public void onServiceStateChanged(CmdServiceManager manager, boolean connected)
    {
      ready = connected;
    }
  }

  @Before
  public void serveCommandService()
  {
    app = RuntimeEnvironment.getApplication();
    BrisatoControllerService service = Robolectric.buildService(BrisatoControllerService.class).create().get();
    // As in Gamepad.serveCommandService, the service's binder is registered so bindService
    // connects under Robolectric; this runs before each test.
    shadowOf(app).setComponentNameAndServiceForBindService(
      new ComponentName(app, BrisatoControllerService.class), service.onBind(null));
  }

  private static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void commandsAndDataReachEveryBoundClient()
  {
    Client a = new Client(app), b = new Client(app);
    assertTrue(a.bindCommandService() && b.bindCommandService());
    idle();
    // The connection is reported only after the main looper runs.
    assertTrue(a.ready && a.isServiceEnable() && b.ready);

    CommandMessage message = new CommandMessage(5);
    message.putString("text", "hi");
    assertTrue(a.sendData(message));
    Bundle data = new Bundle();
    data.putString("k", "v");
    Bundle answer = a.sendCommand(7, data);
    assertEquals(7, answer.getInt("cmd"));
    // The answer carries the command and a count of 2, matching the two bound clients.
    assertEquals(2, answer.getInt("count"));
    Bundle[] clients = b.sendCommandForBundles(8, null);
    assertEquals(2, clients.length);
    // One bundle comes back per bound client; the second names this app's package.
    assertEquals(app.getPackageName(), clients[1].getString("packageName"));
    // Messages reach the clients through the main-looper handler, so both lists fill only after
    // idling.
    idle();
    List<String> expected = List.of("5 hi null", "7 null v", "8 null null");
    assertEquals(expected, a.received);
    assertEquals(expected, b.received);

    b.unbindCommandService();
    assertFalse(b.isServiceEnable());
    // A second bind replaces the connection and keeps the data coming.
    assertTrue(a.bindCommandService());
    idle();
    a.sendData(new CommandMessage(9));
    idle();
    assertEquals("9 null null", a.received.get(3));
    // b, now unbound, still holds only its first three messages.
    assertEquals(3, b.received.size());

    // Unbound before it connected: the binding is released all the same.
    int bound = shadowOf(app).getBoundServiceConnections().size();
    Client c = new Client(app);
    assertTrue(c.bindCommandService());
    c.unbindCommandService();
    // Unbinding before the connection arrived still releases the binding, so the count is back
    // where it was.
    assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
  }

  @Test
  public void nothingIsSentWithoutTheService()
  {
    Client client = new Client(app);
    assertNull(client.sendCommand(1, null));
    assertNull(client.sendCommandForBundles(1, null));
    assertFalse(client.sendData(new CommandMessage(1)));
    app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, BrisatoControllerService.class),
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    // With the component disabled the bind fails and no connection is ever reported.
    assertFalse(client.bindCommandService());
    idle();
    assertFalse(client.ready || client.isServiceEnable());
  }

  @Test
  public void commandMessageRoundTripsThroughItsBundle()
  {
    CommandMessage message = new CommandMessage(3);
    message.putInt("i", 4);
    message.putLong("l", 5L);
    message.putString("s", "six");
    Bundle inner = new Bundle();
    message.setData(inner);
    CommandMessage copy = new CommandMessage(message.data);
    assertEquals(3, copy.getCommand());
    assertEquals(4, copy.getInt("i"));
    // A missing int key reads as -2.
    assertEquals(-2, copy.getInt("missing"));
    assertEquals(5L, copy.getLong("l"));
    assertEquals("six", copy.getString("s"));
    assertEquals(inner, copy.getDataBundle());

    CommandMessage empty = new CommandMessage((Bundle) null);
    empty.putInt("i", 1);
    empty.setData(inner);
    // Without a bundle nothing put is kept: the command and the long read -1, the int reads -3
    // even after putInt, and the data bundle stays null.
    assertArrayEquals(new long[] {-1, -3, -1}, new long[] {empty.getCommand(), empty.getInt("i"), empty.getLong("l")});
    assertNull(empty.getString("s"));
    assertNull(empty.getDataBundle());
  }
}
