/*
 * Fetches announcement lists and details through Api, parses the JSON into Page, Item and Detail
 * objects, and keeps the raw JSON in one private SharedPreferences file so they can be rebuilt
 * offline. The list cache is a single entry holding the last first-page response. fetchList
 * replaces it unless isNewer rates the cached copy newer, while fetchHistory writes it for page 1
 * or lower. Details are cached per id. Unread state compares the cached list version with a stored
 * seen version, which markSeen can raise but never lower.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Announcements {
    /**
     * All keys below, including the per-id detail keys, live in this one preferences file.
     */
    private static final String PREF = "lanrevan_announcement";
    private static final String KEY_LIST = "list_json";
    /**
     * Holds the highest list version the user has acknowledged. hasUnread compares against it and
     * markSeen raises it.
     */
    private static final String KEY_SEEN_VERSION = "seen_version";

    private Announcements() {
    }

    /**
     * One row of a list page. A field keeps the default shown here when the JSON row omits it.
     */
    public static class Item {
        public long id;
        public String title = "";
        public String summary = "";
        public boolean pinned;
        public String publishedAt = "";
    }

    /**
     * contentType falls back to "html" both here and in parseDetail when content_type is absent.
     */
    public static class Detail {
        public long id;
        public int version;
        public String title = "";
        public String body = "";
        public String summary = "";
        public boolean pinned;
        public String publishedAt = "";
        public String updatedAt = "";
        public String contentType = "html";
    }

    /**
     * version and updatedAt are the pair isNewer compares. list follows the JSON array order,
     * minus entries that are not objects.
     */
    public static class Page {
        public int version;
        public String updatedAt = "";
        public int total;
        public boolean hasMore;
        public final List<Item> list = new ArrayList<>();
    }

    /** 成功后才覆盖本地缓存；旧缓存更新时复用旧 Page。 */
    public static Page fetchList(Context context, int pageSize) throws Api.ApiException {
        // A failed request throws before any cache is read or written, so an error leaves the
        // stored list untouched.
        JSONObject raw = Api.announcements(pageSize);
        Page page = parsePage(raw);
        Page prev = loadListCache(context);
        // A cached page that is newer wins and the network result is dropped. For example, cached
        // version 5 against remote 4 returns the cache. An exact tie in version and timestamp
        // falls through and overwrites.
        if (prev != null && isNewer(prev.version, prev.updatedAt, page.version, page.updatedAt)) {
            return prev;
        }
        // A null response gives an empty Page that is returned but not stored, because saveList
        // ignores null.
        saveList(context, raw == null ? null : raw.toString());
        return page;
    }

    /** page2+ 不覆盖主缓存。 */
    public static Page fetchHistory(Context context, int page, int pageSize) throws Api.ApiException {
        JSONObject raw = Api.announcementHistory(page, pageSize);
        Page out = parsePage(raw);
        // Page numbers 1 and below count as the first page and overwrite the main list cache,
        // without the isNewer check that fetchList applies.
        if (page <= 1) {
            saveList(context, raw == null ? null : raw.toString());
        }
        return out;
    }

    /** 按 id 拉取公告全文并缓存详情。 */
    public static Detail fetchDetail(Context context, long id) throws Api.ApiException {
        JSONObject raw = Api.announcementDetail(id);
        Detail detail = parseDetail(raw);
        // The cache key uses the requested id, not the id inside the response. saveDetail skips
        // null responses and ids of 0 or less, so those details are returned but not cached.
        saveDetail(context, id, raw == null ? null : raw.toString());
        return detail;
    }

    /**
     * Returns null for a missing or unparsable cache, so callers can tell "no cache" apart from an
     * empty page.
     */
    public static Page loadListCache(Context context) {
        String raw = prefs(context).getString(KEY_LIST, "");
        if (raw == null || raw.length() == 0) {
            return null;
        }
        try {
            return parsePage(new JSONObject(raw));
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static Detail loadDetailCache(Context context, long id) {
        String raw = prefs(context).getString(detailKey(id), "");
        if (raw == null || raw.length() == 0) {
            return null;
        }
        try {
            return parseDetail(new JSONObject(raw));
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Reads and parses the whole cached list on every call. Returns 0 when no cache exists.
     */
    public static int cachedVersion(Context context) {
        Page page = loadListCache(context);
        return page == null ? 0 : page.version;
    }

    public static boolean hasUnread(Context context) {
        int version = cachedVersion(context);
        // With no cache the version is 0, which is never above the stored seen value, so an empty
        // cache reports nothing unread.
        return version > prefs(context).getInt(KEY_SEEN_VERSION, 0);
    }

    public static void markSeen(Context context) {
        int version = cachedVersion(context);
        // Skips when no positive version is cached.
        if (version <= 0) {
            return;
        }
        int seen = prefs(context).getInt(KEY_SEEN_VERSION, 0);
        // Only moves the seen version upward, so reloading an older cache later does not mark
        // anything unread again.
        if (version > seen) {
            prefs(context).edit().putInt(KEY_SEEN_VERSION, version).apply();
        }
    }

    /** 版本高则新；版本相同则 updated_at 字典序更大则新（缺字段视为旧）。 */
    public static boolean isNewer(int localVersion, String localUpdated, int remoteVersion, String remoteUpdated) {
        if (localVersion != remoteVersion) {
            // Version decides first. For example, local 3 against remote 2 is newer whatever the
            // timestamps say.
            return localVersion > remoteVersion;
        }
        String l = localUpdated == null ? "" : localUpdated.trim();
        String r = remoteUpdated == null ? "" : remoteUpdated.trim();
        // Plain lexicographic comparison of the trimmed strings. A missing local timestamp becomes
        // "", which sorts below any non-empty remote value, so it counts as older. Equal strings
        // return false.
        return l.compareTo(r) > 0;
    }

    public static Page parsePage(JSONObject raw) {
        Page page = new Page();
        if (raw == null) {
            return page;
        }
        // Every field uses an opt* default instead of throwing, so a partial response still yields
        // a usable Page.
        page.version = raw.optInt("version", 0);
        page.updatedAt = raw.optString("updated_at", "");
        page.total = raw.optInt("total", 0);
        page.hasMore = raw.optBoolean("has_more", false);
        JSONArray list = raw.optJSONArray("list");
        if (list == null) {
            return page;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.optJSONObject(i);
            // Entries that are not objects are skipped, so list.size() can be smaller than the
            // array length and is independent of total.
            if (row == null) {
                continue;
            }
            Item item = new Item();
            item.id = row.optLong("id", 0L);
            item.title = row.optString("title", "");
            item.summary = row.optString("summary", "");
            item.pinned = row.optBoolean("is_pinned", false);
            item.publishedAt = row.optString("published_at", "");
            page.list.add(item);
        }
        return page;
    }

    public static Detail parseDetail(JSONObject raw) {
        Detail d = new Detail();
        if (raw == null) {
            return d;
        }
        // Missing fields take defaults such as id 0, so a detail without an id parses but is not
        // cached by saveDetail.
        d.id = raw.optLong("id", 0L);
        d.version = raw.optInt("version", 0);
        d.title = raw.optString("title", "");
        d.body = raw.optString("body", "");
        d.summary = raw.optString("summary", "");
        d.pinned = raw.optBoolean("is_pinned", false);
        d.publishedAt = raw.optString("published_at", "");
        d.updatedAt = raw.optString("updated_at", "");
        d.contentType = raw.optString("content_type", "html");
        return d;
    }

    private static void saveList(Context context, String rawJson) {
        // A null value means there was no response, and the existing cache is kept. apply() writes
        // asynchronously.
        if (rawJson == null) {
            return;
        }
        prefs(context).edit().putString(KEY_LIST, rawJson).apply();
    }

    private static void saveDetail(Context context, long id, String rawJson) {
        if (rawJson == null || id <= 0) {
            return;
        }
        prefs(context).edit().putString(detailKey(id), rawJson).apply();
    }

    /**
     * Each detail gets its own key; for example, id 42 maps to detail_42.
     */
    private static String detailKey(long id) {
        return "detail_" + id;
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means callers may pass any Context without the
        // preferences holding on to it.
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
