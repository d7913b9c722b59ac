/*
 * Parses an ad configuration JSON object into a membership flag, ad switches, an optional download
 * gate, a clamped free speed limit, a support address and a map of slots keyed by id. Slots arrive
 * either as an object keyed by id under "slots" or "ads", or as an array under "slots" whose
 * entries carry their own id. Several fields accept alternative key names, and the first name
 * listed wins.
 */
package com.lanrevan.app.ad;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告配置，从接口返回的 JSON 解析。
 */
public final class AdConfig {
    public static final String SLOT_SPLASH = "splash";
    public static final String SLOT_HOME_BANNER = "home_banner";
    public static final String SLOT_DETAIL_BOTTOM = "detail_bottom";
    public static final String SLOT_DOWNLOAD_INTERSTITIAL = "download_interstitial";

    /**
     * Stays null when "is_member" is absent, so callers can tell unknown membership apart from
     * false.
     */
    public Boolean member;
    public boolean memberHideAd = true;
    public boolean globalEnabled = true;
    public Gate gate;
    public int freeSpeedLimitKbps = -1;
    public String supportEmail = "";
    public final Map<String, Slot> slots = new HashMap<>();

    private AdConfig() {}

    /**
     * A null id returns null without a map lookup; unknown ids also give null.
     */
    public Slot slot(String id) { return id == null ? null : slots.get(id); }

    public static AdConfig from(JSONObject o) {
        // Null input yields null rather than a default config.
        if (o == null) return null;
        AdConfig c = new AdConfig();
        if (o.has("is_member")) c.member = o.optBoolean("is_member", false);
        c.memberHideAd = o.optBoolean("member_hide_ad", true);
        // "global_enabled" wins; if it is absent, "enabled" is read, then the default true.
        c.globalEnabled = o.optBoolean("global_enabled", o.optBoolean("enabled", true));
        JSONObject gate = o.optJSONObject("gate");
        // gate stays null unless the JSON holds a "gate" object.
        if (gate != null) c.gate = Gate.from(gate);
        // Clamped to -1..102400: 200000 becomes 102400, -5 becomes -1, and a missing key stays -1.
        c.freeSpeedLimitKbps = Math.max(-1, Math.min(102400, o.optInt("free_speed_limit_kbps", -1)));
        c.supportEmail = o.optString("support_email", "").trim();
        JSONObject slots = o.optJSONObject("slots");
        // The object form under "slots" wins over "ads"; only when neither is an object is "slots"
        // read as an array.
        if (slots == null) slots = o.optJSONObject("ads");
        if (slots != null) {
            for (Iterator<String> it = slots.keys(); it.hasNext();) {
                String key = it.next();
                JSONObject item = slots.optJSONObject(key);
                if (item != null) c.slots.put(key, Slot.from(key, item));
            }
        } else {
            JSONArray arr = o.optJSONArray("slots");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                // Array entries take their id from the first non-blank of id, slot and position;
                // entries with none are dropped, and a repeated id overwrites the earlier slot.
                String key = first(item, "id", "slot", "position");
                if (key.length() > 0) c.slots.put(key, Slot.from(key, item));
            }
        }
        return c;
    }

    private static String first(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, "");
            // Values are trimmed, so a whitespace-only field counts as missing and the next key is
            // tried; an empty string comes back if none match.
            if (v != null && v.trim().length() > 0) return v.trim();
        }
        return "";
    }

    public static class Gate {
        public String slotId = "";
        public boolean required;
        public boolean allowed = true;
        public String reason = "";
        static Gate from(JSONObject o) {
            Gate g = new Gate();
            g.slotId = o.optString("slot_id", "");
            g.required = o.optBoolean("required", false);
            g.allowed = o.optBoolean("allowed", true);
            g.reason = o.optString("reason", "");
            return g;
        }
    }

    public static class Slot {
        public final String id;
        public boolean enabled = true;
        public boolean available = true;
        public String unavailableReason = "";
        public String imageUrl = "";
        public String targetUrl = "";
        public String title = "";
        public int intervalSec;
        public int dailyLimit;

        private Slot(String id) { this.id = id; }
        public boolean hasMaterial() { return imageUrl != null && imageUrl.trim().length() > 0; }
        /**
         * Usable needs enabled, available and a non-blank image url; a target url is not required.
         */
        public boolean usable() { return enabled && available && hasMaterial(); }

        static Slot from(String id, JSONObject o) {
            Slot s = new Slot(id);
            s.enabled = o.optBoolean("enabled", true);
            s.imageUrl = first(o, "image_url", "image", "img", "imageUrl");
            s.targetUrl = first(o, "target_url", "target", "link", "url", "targetUrl");
            // An explicit "available" key wins, falling back to enabled if its value is not a
            // boolean; without the key, availability means enabled with an image, so an enabled
            // slot with no image gives false.
            s.available = o.has("available") ? o.optBoolean("available", s.enabled) : s.enabled && s.hasMaterial();
            s.unavailableReason = o.optString("unavailable_reason", "");
            // "interval_sec" takes priority over "interval", and a negative value from either
            // becomes 0; dailyLimit follows the same rule with "daily_limit" and "max_per_day".
            s.intervalSec = Math.max(0, o.optInt("interval_sec", o.optInt("interval", 0)));
            s.dailyLimit = Math.max(0, o.optInt("daily_limit", o.optInt("max_per_day", 0)));
            s.title = o.optString("title", "");
            return s;
        }
    }
}
