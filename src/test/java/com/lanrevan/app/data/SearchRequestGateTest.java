/*
 * Checks SearchRequestGate in plain JUnit. begin issues a ticket per search and cancels the
 * previous ticket's call, and isCurrent tells whether a ticket is still the newest. A static page
 * cache answers page 1 of a known key with no call at all. Because the cache is static, each test
 * uses its own keys.
 */
package com.lanrevan.app.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The search gate J5 rests on: only the newest search counts, and page 1 comes from the cache. */
public class SearchRequestGateTest {
  @Test public void newerSearchCancelsTheOlder() {
    SearchRequestGate gate = new SearchRequestGate();
    SearchRequestGate.Ticket first = gate.begin("gate-a", 1);
    SearchRequestGate.Ticket next = gate.begin("gate-b", 2);
    assertTrue(first.call.isCanceled());
    assertFalse(gate.isCurrent(first));
    assertTrue(gate.isCurrent(next));
    // "gate-b" has nothing cached, so its ticket carries a live call.
    assertFalse(next.fromCache());
  }

  @Test public void pageOneFromCacheOnly() {
    Models.ContentPage page = new Models.ContentPage();
    SearchRequestGate.putCache("gate-c", page);
    // An empty key is put here, yet it reads back as null further down.
    SearchRequestGate.putCache("", page);
    SearchRequestGate gate = new SearchRequestGate();
    SearchRequestGate.Ticket running = gate.begin("gate-d", 1);
    SearchRequestGate.Ticket hit = gate.begin("gate-c", 1);
    assertSame(page, hit.cached);
    assertNull(hit.call);
    assertTrue("a cache hit still cancels the search before it", running.call.isCanceled());
    assertTrue(gate.isCurrent(hit));
    // Page 2 of a cached key still goes to the network, and beginning it makes the cached ticket
    // stale.
    assertFalse(gate.begin("gate-c", 2).fromCache());
    assertFalse(gate.isCurrent(hit));
    assertNull(SearchRequestGate.cacheGet(""));
    // Lookups are case-sensitive, so "gate-C" does not find "gate-c".
    assertNull(SearchRequestGate.cacheGet("gate-C"));
  }
}
