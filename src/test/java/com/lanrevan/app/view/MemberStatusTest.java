/*
 * Makes the server unreachable first by holding the stub server's port with a socket that accepts
 * and closes every connection, then checks the Member tab's error. It then frees the port, starts
 * the stub and taps Retry. The answer must show the free plan, the device code and no tasks in
 * use. A refresh must raise the Updated toast and leave the session not active.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J27: the Member tab shows the server's answer (a free member); retry after a failure; refresh. */
@RunWith(RobolectricTestRunner.class)
public class MemberStatusTest {
  @Test public void offlineThenRetryShowsFreeMemberThenRefresh() throws Exception {
    // At start the server hangs up on every request.
    ServerSocket down = new ServerSocket();
    // Binding the port first keeps the stub from taking it until down is closed.
    down.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), StubServer.PORT));
    Thread refuser = new Thread(() -> {
      // close() makes accept throw; the loop then sees the socket closed and ends.
      while (!down.isClosed()) try { down.accept().close(); } catch (IOException ignored) { }
    });
    // A daemon thread cannot keep the JVM alive if it is still blocked here.
    refuser.setDaemon(true);
    refuser.start();
    MainActivity act = AppHarness.launch().get();
    act.showTab(2);
    Steps.see(act, "Can't reach the server", 60000);

    down.close();
    refuser.join(10000);
    // The stub is expected to start now that the refuser has released the port.
    assertTrue(StubServer.startIfFree());
    Steps.tap(act, "Retry");
    Steps.see(act, "Free plan", 60000);
    Steps.see(act, "Free user: 5 downloads a day, 3 active tasks", 1000);
    Steps.see(act, Session.deviceCode(), 1000);
    Steps.see(act, "0 of 3 in use", 1000);

    Steps.tap(act, "Refresh");
    assertTrue(AppHarness.waitFor(() -> "Updated".equals(ShadowToast.getTextOfLatestToast()), 30000));
    Steps.see(act, "No payments yet", 1000);
    assertEquals(false, Session.serverMemberActive());
  }
}
