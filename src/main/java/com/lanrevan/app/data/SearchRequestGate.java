/*
 * Lets only the newest search request count, and caches result pages per keyword for five minutes.
 * Each begin cancels the previous in-flight call and raises a sequence number. The caller checks
 * the returned Ticket with isCurrent before using a response, so results of a superseded or
 * canceled request are dropped. The cache is static, shared by every gate, filled only through
 * putCache and guarded by its own lock, separate from each gate's monitor.
 */
package com.lanrevan.app.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps only the latest search response and optionally reuses recent cached pages. */
public final class SearchRequestGate {
    /**
     * Five minutes, i.e. 300000 ms.
     */
    public static final long CACHE_TTL_MS = 5 * 60 * 1000;
    private static final int CACHE_MAX = 16;

    public static final class Ticket {
        public final String keyword;
        public final int seq;
        public final Api.Call call;
        public final Models.ContentPage cached;

        Ticket(String keyword, int seq, Api.Call call, Models.ContentPage cached) {
            this.keyword = keyword;
            this.seq = seq;
            this.call = call;
            this.cached = cached;
        }

        public boolean fromCache() {
            return cached != null;
        }
    }

    private static final class CacheEntry {
        final Models.ContentPage page;
        final long at;

        CacheEntry(Models.ContentPage page, long at) {
            this.page = page;
            this.at = at;
        }
    }

    private static final Object CACHE_LOCK = new Object();
    /**
     * Access order (the true argument) moves each looked-up entry to the end, so adding a 17th
     * keyword evicts the least recently used one.
     */
    private static final LinkedHashMap<String, CacheEntry> CACHE =
            new LinkedHashMap<String, CacheEntry>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                    return size() > CACHE_MAX;
                }
            };

    private int seq;
    private Api.Call active;

    /**
     * Only page 1 consults the cache. On a hit the ticket carries the cached page and no call, and
     * active stays null because cancelLocked already cleared it.
     */
    public synchronized Ticket begin(String keyword, int page) {
        cancelLocked();
        seq++;
        Models.ContentPage hit = page == 1 ? cacheGet(keyword) : null;
        if (hit != null) return new Ticket(keyword, seq, null, hit);
        active = new Api.Call();
        return new Ticket(keyword, seq, active, null);
    }

    public synchronized boolean isCurrent(Ticket ticket) {
        // A ticket is current only if no later begin has run and, when it has a call, that call
        // was not canceled.
        return ticket != null && ticket.seq == seq && (ticket.call == null || !ticket.call.isCanceled());
    }

    private void cancelLocked() {
        if (active != null) {
            active.cancel();
            active = null;
        }
    }

    /**
     * An existing entry for the keyword is replaced and its timestamp reset.
     */
    public static void putCache(String keyword, Models.ContentPage page) {
        if (keyword == null || keyword.length() == 0 || page == null) return;
        synchronized (CACHE_LOCK) {
            CACHE.put(keyword, new CacheEntry(page, System.currentTimeMillis()));
        }
    }

    public static Models.ContentPage cacheGet(String keyword) {
        if (keyword == null || keyword.length() == 0) return null;
        synchronized (CACHE_LOCK) {
            CacheEntry hit = CACHE.get(keyword);
            if (hit == null) return null;
            // Expired entries are removed on read, e.g. a page stored at time t and read at t +
            // 300001 ms returns null.
            if (System.currentTimeMillis() - hit.at > CACHE_TTL_MS) {
                CACHE.remove(keyword);
                return null;
            }
            return hit.page;
        }
    }
}
