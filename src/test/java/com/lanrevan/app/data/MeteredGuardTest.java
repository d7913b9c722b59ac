/*
 * Drives MeteredGuard through one ordered sequence of network changes and fakes the active network
 * with Robolectric's connectivity shadows. needsConfirm, allow, pollTransition and allowSession
 * are each checked against metered and unmetered states. The guard's consent outlives a single
 * call and allowSession cannot be undone, so the sequence is one test method and each step depends
 * on the ones before it.
 */
package com.lanrevan.app.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MeteredGuardTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  /**
   * Replaces the active network's capabilities. Metered means a cellular transport without
   * NOT_METERED, and unmetered means Wi-Fi with NOT_METERED added.
   */
  private void network(boolean metered) {
    ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(metered ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
    if (!metered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  // One flow: MeteredGuard's consent is process-wide, and allowSession cannot be undone.
  @Test public void consentPerKeyTransitionOnceThenWholeSession() {
    network(false);
    assertFalse(MeteredGuard.needsConfirm(ctx, "hashA"));
    assertFalse(MeteredGuard.pollTransition(ctx));

    network(true);
    assertTrue(MeteredGuard.pollTransition(ctx));
    assertFalse("fires once per switch", MeteredGuard.pollTransition(ctx));
    assertTrue(MeteredGuard.needsConfirm(ctx, "hashA"));
    MeteredGuard.allow("hashA");
    assertFalse(MeteredGuard.needsConfirm(ctx, "hashA"));
    assertTrue("consent is per key", MeteredGuard.needsConfirm(ctx, "hashB"));

    network(false);
    // Leaving mobile data reports no transition, but this unmetered step is what lets the next
    // switch to cellular count as a new one.
    assertFalse(MeteredGuard.pollTransition(ctx));
    network(true);
    assertTrue("a new switch fires again", MeteredGuard.pollTransition(ctx));

    MeteredGuard.allowSession();
    assertFalse(MeteredGuard.needsConfirm(ctx, "hashB"));
    network(false);
    // The result is not checked here; only the network state this call leaves in the guard matters
    // for the next poll.
    MeteredGuard.pollTransition(ctx);
    network(true);
    assertFalse("no more asking this session", MeteredGuard.pollTransition(ctx));
  }
}
