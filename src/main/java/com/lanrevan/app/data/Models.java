/*
 * Plain data holders that turn JSON responses into typed objects through static from factories
 * built on org.json opt getters, so a missing key, or a value that cannot be converted, yields the
 * given default instead of an exception. Page types build their children: ContentPage.from calls
 * ContentItem, Category and MagnetGating, DownloadPage.from calls DownloadTask and then
 * DownloadFile, and SitePage.from calls SiteItem. MemberInfo and MagnetGating call I18n.tr to
 * produce display text. All fields are public and mutable, and instances share no state. Only
 * PayChannel.from and MemberInfo.from accept a null object; the other factories read from it
 * directly, so callers must pass a non-null object.
 */
package com.lanrevan.app.data;

import com.lanrevan.app.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Models {
    /**
     * Private constructor: the class only groups the nested model types and is never instantiated.
     */
    private Models() {
    }

    public static class Category {
        public String key = "";
        public String name = "";

        public static Category from(JSONObject object) {
            Category category = new Category();
            category.key = object.optString("key", "");
            // The display name falls back to the key, so {"key":"movie"} gives name "movie".
            category.name = object.optString("name", category.key);
            return category;
        }
    }

    public static class ContentItem {
        public String id = "";
        public String title = "";
        public String author = "";
        public String category = "";
        public String categoryName = "";
        public String cover = "";
        public String magnet = "";
        public String publishedAt = "";
        public int duration = 0;
        public boolean vip = false;
        public long playCount = 0;
        public List<String> tags = new ArrayList<>();
        public boolean magnetGated = false;
        public String gateTier = "";
        public String gateMessage = "";
        public String sizeText = "";
        public int seeders = 0;

        /**
         * True when any of three conditions holds: a non-empty magnet link, the category "magnet",
         * or the gated flag. A gated item with an empty link still counts as a magnet item.
         */
        public boolean isMagnet() {
            return (magnet != null && magnet.length() > 0) || "magnet".equals(category) || magnetGated;
        }

        /**
         * Not read by from, so it stays false unless a caller sets it after parsing.
         */
        public boolean offline = false;

        /**
         * A gated item always needs membership; otherwise membership is needed exactly when no
         * link was delivered. For example, an ungated item carrying a non-empty magnet returns
         * false. The null check covers callers that assign null to the field after parsing.
         */
        public boolean needsMember() {
            if (magnetGated) return true;
            return !(magnet != null && magnet.length() > 0);
        }

        public static ContentItem from(JSONObject object) {
            ContentItem item = new ContentItem();
            item.id = object.optString("id", "");
            item.title = object.optString("title", "");
            item.author = object.optString("author", "");
            item.category = object.optString("category", "");
            // Falls back to the raw category value when category_name is absent.
            item.categoryName = object.optString("category_name", item.category);
            item.cover = object.optString("cover", "");
            item.magnet = object.optString("magnet", "");
            item.publishedAt = object.optString("published_at", "");
            item.duration = object.optInt("duration", 0);
            item.vip = object.optBoolean("vip", false);
            item.playCount = object.optLong("play_count", 0);
            item.magnetGated = object.optBoolean("magnet_gated", false);
            item.gateTier = object.optString("gate_tier", "");
            item.gateMessage = object.optString("gate_message", "");
            item.sizeText = object.optString("size_text", "");
            item.seeders = object.optInt("seeders", 0);
            // Tags are appended to the list created in the field initializer. An entry that cannot
            // be read as a string becomes "", so the tag count always equals the array length.
            JSONArray tagsArray = object.optJSONArray("tags");
            if (tagsArray != null) {
                for (int i = 0; i < tagsArray.length(); i++) {
                    item.tags.add(tagsArray.optString(i, ""));
                }
            }
            return item;
        }
    }

    /**
     * Defaults describe an unrestricted state: tier "normal" with ratio 100.
     */
    public static class MagnetGating {
        public String tier = "normal";
        public String label = "";
        public int ratio = 100;
        public String message = "";
        public int withMagnet = 0;
        public int gated = 0;

        public static MagnetGating from(JSONObject object) {
            MagnetGating gating = new MagnetGating();
            gating.tier = object.optString("tier", "normal");
            gating.label = object.optString("label", "");
            // An empty or absent label becomes the localized normal label whatever the tier, so
            // label is never empty after from.
            if (gating.label.length() == 0) gating.label = I18n.tr("tier_label_normal");
            gating.ratio = object.optInt("ratio", 100);
            gating.message = object.optString("message", "");
            gating.withMagnet = object.optInt("with_magnet", 0);
            gating.gated = object.optInt("gated", 0);
            return gating;
        }

        /**
         * Both conditions are required. Tier "cold" with ratio 60 gives true, "cold" with 100
         * gives false, and "normal" with 50 gives false.
         */
        public boolean limited() {
            return !"normal".equals(tier) && ratio < 100;
        }
    }

    public static class ContentPage {
        public int page = 1;
        public int size = 20;
        public int total = 0;
        public boolean hasMore = false;
        public String source = "mock";
        public List<ContentItem> list = new ArrayList<>();
        public List<Category> categories = new ArrayList<>();
        /**
         * Stays null when the response has no magnet_gating object, so readers must check for null
         * before using it.
         */
        public MagnetGating gating;

        public static ContentPage from(JSONObject object) {
            ContentPage page = new ContentPage();
            page.page = object.optInt("page", 1);
            page.size = object.optInt("size", 20);
            page.total = object.optInt("total", 0);
            page.hasMore = object.optBoolean("has_more", false);
            // Defaults to "mock" when the response does not name its source.
            page.source = object.optString("source", "mock");
            JSONObject gatingObject = object.optJSONObject("magnet_gating");
            if (gatingObject != null) page.gating = MagnetGating.from(gatingObject);
            JSONArray listArray = object.optJSONArray("list");
            if (listArray != null) {
                for (int i = 0; i < listArray.length(); i++) {
                    // Array entries that are not objects are skipped, so list can be shorter than
                    // the JSON array.
                    JSONObject itemObject = listArray.optJSONObject(i);
                    if (itemObject != null) page.list.add(ContentItem.from(itemObject));
                }
            }
            JSONArray categoryArray = object.optJSONArray("categories");
            if (categoryArray != null) {
                for (int i = 0; i < categoryArray.length(); i++) {
                    JSONObject categoryObject = categoryArray.optJSONObject(i);
                    if (categoryObject != null) page.categories.add(Category.from(categoryObject));
                }
            }
            return page;
        }
    }

    public static class DownloadFile {
        public int index = 0;
        public String name = "";
        public String path = "";
        public long length = 0;
        public long completed = 0;
        public boolean selected = false;
        public String url = "";

        /**
         * Ready only when the file is selected, has a positive known length, is fully completed
         * and has a URL. A file with length 0 is never ready, even if its completed count is 0.
         */
        public boolean ready() {
            return selected && length > 0 && completed >= length
                    && url != null && url.length() > 0;
        }

        public static DownloadFile from(JSONObject object) {
            DownloadFile file = new DownloadFile();
            file.index = object.optInt("index", 0);
            file.name = object.optString("name", "");
            file.path = object.optString("path", "");
            file.length = object.optLong("length", 0);
            file.completed = object.optLong("completed", 0);
            file.selected = object.optBoolean("selected", false);
            file.url = object.optString("url", "");
            return file;
        }
    }

    public static class DownloadTask {
        public String gid = "";
        public String status = "";
        public String name = "";
        public long total = 0;
        public long completed = 0;
        public double progress = 0;
        public long speed = 0;
        public String error = "";
        public String dir = "";
        public boolean isTorrent = false;
        public long createdAt = 0;
        public List<DownloadFile> files = new ArrayList<>();

        /**
         * Picks the largest ready file, skipping names that start with "[METADATA]". Because the
         * comparison is strict, the first file wins a tie, and null is returned when nothing
         * qualifies. For example, ready files of 100 and 300 bytes plus an unfinished 500-byte
         * file give the 300-byte file.
         */
        public DownloadFile bestFile() {
            DownloadFile best = null;
            for (DownloadFile f : files) {
                if (!f.ready()) continue;
                if (f.name != null && f.name.startsWith("[METADATA]")) continue;
                if (best == null || f.length > best.length) best = f;
            }
            return best;
        }

        public static DownloadTask from(JSONObject object) {
            DownloadTask task = new DownloadTask();
            task.gid = object.optString("gid", "");
            task.status = object.optString("status", "");
            task.name = object.optString("name", "");
            task.total = object.optLong("total", 0);
            task.completed = object.optLong("completed", 0);
            task.progress = object.optDouble("progress", 0);
            task.speed = object.optLong("speed", 0);
            task.error = object.optString("error", "");
            task.dir = object.optString("dir", "");
            // Keys here are camelCase (isTorrent, createdAt), unlike the snake_case keys the
            // content and member payloads use.
            task.isTorrent = object.optBoolean("isTorrent", false);
            task.createdAt = object.optLong("createdAt", 0);
            JSONArray filesArray = object.optJSONArray("files");
            if (filesArray != null) {
                for (int i = 0; i < filesArray.length(); i++) {
                    JSONObject fileObject = filesArray.optJSONObject(i);
                    if (fileObject != null) task.files.add(DownloadFile.from(fileObject));
                }
            }
            return task;
        }
    }

    /**
     * Has no factory of its own; DownloadPage.from fills it when a stat object is present.
     */
    public static class DownloadStat {
        public long downloadSpeed = 0;
        public int numActive = 0;
        public int numWaiting = 0;
        public int numStopped = 0;
    }

    public static class DownloadPage {
        public boolean active = false;
        public String status = "";
        /**
         * These two fields have no initializer, so a directly constructed page holds 0 for both.
         * Only from supplies the defaults 262144 and 7.
         */
        public int speedLimit;
        public int trialDays;
        public List<DownloadTask> tasks = new ArrayList<>();
        public DownloadStat stat = new DownloadStat();

        public static DownloadPage from(JSONObject object) {
            DownloadPage page = new DownloadPage();
            page.active = object.optBoolean("active", false);
            page.status = object.optString("status", "");
            page.speedLimit = object.optInt("speed_limit", 262144);
            page.trialDays = object.optInt("trial_days", 7);
            JSONArray tasksArray = object.optJSONArray("tasks");
            if (tasksArray != null) {
                for (int i = 0; i < tasksArray.length(); i++) {
                    JSONObject taskObject = tasksArray.optJSONObject(i);
                    if (taskObject != null) page.tasks.add(DownloadTask.from(taskObject));
                }
            }
            JSONObject statObject = object.optJSONObject("stat");
            // When stat is absent, the preallocated DownloadStat keeps all counters at zero, so
            // page.stat is never null.
            if (statObject != null) {
                page.stat.downloadSpeed = statObject.optLong("downloadSpeed", 0);
                page.stat.numActive = statObject.optInt("numActive", 0);
                page.stat.numWaiting = statObject.optInt("numWaiting", 0);
                page.stat.numStopped = statObject.optInt("numStopped", 0);
            }
            return page;
        }
    }

    public static class PayChannel {
        public String key = "";
        public String network = "";
        public String chain = "";
        public String chainLabel = "";
        public int chainId = 0;
        public String token = "";
        public String address = "";
        public String contract = "";
        /**
         * Decimals default to 18 when the channel does not state them; from keeps the value within
         * 0 to 36.
         */
        public int decimals = 18;
        public int minConfirm = 0;
        public boolean enabled = false;
        public boolean autoCredit = true;

        public boolean manualOnly() {
            return !autoCredit;
        }

        /**
         * Key-based fallback, used only when the payload carries neither auto_credit nor
         * manual_only.
         */
        private static boolean legacyManualOnly(String key) {
            return "trc20_usdt".equals(key) || "bsc_usdc".equals(key);
        }

        /**
         * Matches if either field names the network, ignoring case, so network "Tron" or chain
         * "tron" both qualify.
         */
        public boolean isTron() {
            return "tron".equalsIgnoreCase(network) || "TRON".equalsIgnoreCase(chain);
        }

        public static PayChannel from(JSONObject object) {
            PayChannel channel = new PayChannel();
            // A null object yields a disabled channel with empty strings and autoCredit left true.
            if (object == null) {
                return channel;
            }
            channel.key = object.optString("key", "");
            channel.network = object.optString("network", "");
            channel.chain = object.optString("chain", "");
            channel.chainLabel = object.optString("chain_label", channel.chain);
            channel.chainId = object.optInt("chain_id", 0);
            channel.token = object.optString("token", "");
            // Address and contract are trimmed so stray whitespace does not end up in displayed or
            // copied values.
            channel.address = object.optString("address", "").trim();
            channel.contract = object.optString("contract", "").trim();
            // Clamped to the range 0 to 36. For example, 40 becomes 36, -2 becomes 0, and a
            // missing value gives 18.
            channel.decimals = Math.max(0, Math.min(36, object.optInt("decimals", 18)));
            // Negative confirmation counts are raised to 0.
            channel.minConfirm = Math.max(0, object.optInt("min_confirm", 0));
            channel.enabled = object.optBoolean("enabled", false);
            // Precedence runs auto_credit first, then manual_only inverted, then the key list.
            // {"key":"trc20_usdt"} without either flag gives autoCredit false, while adding
            // "auto_credit":true gives true. has() also succeeds for a JSON null, and optBoolean
            // then returns its default.
            if (object.has("auto_credit")) {
                channel.autoCredit = object.optBoolean("auto_credit", true);
            } else if (object.has("manual_only")) {
                channel.autoCredit = !object.optBoolean("manual_only", false);
            } else {
                channel.autoCredit = !legacyManualOnly(channel.key);
            }
            return channel;
        }
    }

    public static class MemberInfo {
        public String status = "guest";
        public String expireAt = "";
        public long remainSec = 0;
        public boolean locked = true;
        public boolean active = false;
        public int speedLimit = 262144;
        public int trialDays = 0;
        public int downloadsLimit = 0;
        public int downloadsUsed = 0;
        public int downloadsRemaining = 0;
        public int tasksLimit = 0;
        public int tasksUsed = 0;
        public int tasksRemaining = 0;
        public boolean unlimitedDownloads = false;
        public boolean unlimitedTasks = false;
        public boolean streamWithoutQueue = false;
        public boolean switchNodes = false;
        public boolean switchEngine = false;
        public boolean noAds = false;
        public int limitDownloadsPerDay = 0;
        public int limitMaxActiveTasks = 0;
        public int limitSpeed = 0;
        public String tier = "normal";
        public String tierLabel = "";
        public int tierRatio = 100;
        public String tierGateMessage = "";

        /**
         * Maps a tier string to a localized label: "cold" and "deep_cold" have their own labels,
         * and any other value gets the normal label.
         */
        public static String tierLabelOf(String tier) {
            if ("cold".equals(tier)) return I18n.tr("tier_label_cold");
            if ("deep_cold".equals(tier)) return I18n.tr("tier_label_deep_cold");
            return I18n.tr("tier_label_normal");
        }

        /**
         * Known tiers always use the localized label and ignore the server's label. For an unknown
         * tier the server label is shown if non-empty, otherwise the normal label.
         */
        public String tierLabelText() {
            if ("cold".equals(tier)) return I18n.tr("tier_label_cold");
            if ("deep_cold".equals(tier)) return I18n.tr("tier_label_deep_cold");
            if ("normal".equals(tier)) return I18n.tr("tier_label_normal");
            return tierLabel.length() > 0 ? tierLabel : I18n.tr("tier_label_normal");
        }

        /**
         * The speed text is passed as an argument into the tier messages. A non-positive ratio is
         * shown as 100. An active member gets the member text before the tier is checked, so tier
         * does not matter once active.
         */
        public String tierBenefitText(int freeDownloadSpeedLimit) {
            String speed = freeDownloadSpeedLimit > 0
                    ? I18n.tr("speed_free_limit", freeDownloadSpeedLimit)
                    : I18n.tr("speed_free_unlimited");
            int ratio = tierRatio > 0 ? tierRatio : 100;
            if (active) return I18n.tr("tier_benefit_member");
            if ("deep_cold".equals(tier)) return I18n.tr("tier_benefit_deep", ratio, speed);
            if ("cold".equals(tier)) return I18n.tr("tier_benefit_cold", ratio, speed);
            return I18n.tr("tier_benefit_normal", speed);
        }

        /**
         * A null object returns a guest with locked true, active false and the default speed
         * limit.
         */
        public static MemberInfo from(JSONObject object) {
            MemberInfo member = new MemberInfo();
            if (object == null) {
                return member;
            }
            member.status = object.optString("status", "guest");
            member.expireAt = object.optString("expire_at", "");
            member.remainSec = object.optLong("remain_sec", 0);
            // The order matters: active is resolved first, because the defaults for locked and
            // speedLimit derive from it. {"status":"member_active"} alone gives active true,
            // locked false and speedLimit 0. A guest payload gives active false, locked true and
            // 262144.
            member.active = object.optBoolean("active", "member_active".equals(member.status));
            member.locked = object.optBoolean("locked", !member.active);
            member.speedLimit = object.optInt("speed_limit", member.active ? 0 : 262144);
            member.trialDays = object.optInt("trial_days", 0);
            // Tier can be an object with label, ratio and gate message, or a plain string at top
            // level. The string form sets only tier and its localized label, leaving tierRatio at
            // 100 and tierGateMessage empty. A missing or empty tier leaves "normal" with an empty
            // tierLabel.
            JSONObject tierObject = object.optJSONObject("tier");
            if (tierObject != null) {
                member.tier = tierObject.optString("tier", "normal");
                member.tierLabel = tierObject.optString("label", tierLabelOf(member.tier));
                member.tierRatio = tierObject.optInt("ratio", 100);
                member.tierGateMessage = tierObject.optString("gate_message", "");
            } else {
                String topTier = object.optString("tier", "");
                if (topTier.length() > 0) {
                    member.tier = topTier;
                    member.tierLabel = tierLabelOf(topTier);
                }
            }

            // Used and limit are read before remaining, because the fallback for remaining is
            // limit minus used, floored at 0. Limit 5 with used 2 gives 3; limit 5 with used 7
            // gives 0. Without a today object, all three stay 0.
            JSONObject todayObject = object.optJSONObject("today");
            if (todayObject != null) {
                member.downloadsUsed = todayObject.optInt("downloads_used", 0);
                member.downloadsLimit = todayObject.optInt("downloads_limit", 0);
                member.downloadsRemaining = todayObject.optInt("downloads_remaining",
                        Math.max(0, member.downloadsLimit - member.downloadsUsed));
            }
            // The "tasks" object is preferred, and "tasks_quota" is read only when "tasks" is not
            // an object. Remaining uses the same limit-minus-used fallback as downloads.
            JSONObject tasksObject = object.optJSONObject("tasks");
            if (tasksObject == null) tasksObject = object.optJSONObject("tasks_quota");
            if (tasksObject != null) {
                member.tasksUsed = tasksObject.optInt("used", 0);
                member.tasksLimit = tasksObject.optInt("limit", 0);
                member.tasksRemaining = tasksObject.optInt("remaining",
                        Math.max(0, member.tasksLimit - member.tasksUsed));
            }
            // All limits stay 0 when the limits object is absent.
            JSONObject limitsObject = object.optJSONObject("limits");
            if (limitsObject != null) {
                member.limitDownloadsPerDay = limitsObject.optInt("downloads_per_day", 0);
                member.limitMaxActiveTasks = limitsObject.optInt("max_active_tasks", 0);
                member.limitSpeed = limitsObject.optInt("speed_limit", 0);
            }
            // Each entitlement defaults to the active flag only when the entitlements object
            // exists. Without it, every entitlement stays false, even for an active member.
            JSONObject entitlementsObject = object.optJSONObject("entitlements");
            if (entitlementsObject != null) {
                member.unlimitedDownloads = entitlementsObject.optBoolean("unlimited_downloads", member.active);
                member.unlimitedTasks = entitlementsObject.optBoolean("unlimited_tasks", member.active);
                member.streamWithoutQueue = entitlementsObject.optBoolean("stream_without_queue", member.active);
                member.switchNodes = entitlementsObject.optBoolean("switch_nodes", member.active);
                member.switchEngine = entitlementsObject.optBoolean("switch_engine", member.active);
                member.noAds = entitlementsObject.optBoolean("no_ads", member.active);
            }
            return member;
        }

        /**
         * Only "member_active" and "guest" have their own titles; any other status, including an
         * empty one, gets the free title.
         */
        public String title() {
            if ("member_active".equals(status)) {
                return I18n.tr("membership_title_member");
            }
            if ("guest".equals(status)) {
                return I18n.tr("membership_title_guest");
            }
            return I18n.tr("membership_title_free");
        }

        /**
         * A negative limit or the unlimited flag gives the unlimited text. Otherwise remaining,
         * floored at 0, is shown against the limit.
         */
        public String downloadsText() {
            if (downloadsLimit < 0 || unlimitedDownloads) return I18n.tr("common_unlimited");
            return I18n.tr("member_downloads_text",
                    Math.max(0, downloadsRemaining), downloadsLimit);
        }

        /**
         * Unlike downloadsText, this shows tasks used rather than remaining, floored at 0, against
         * the limit. A negative limit means unlimited.
         */
        public String tasksText() {
            if (tasksLimit < 0 || unlimitedTasks) return I18n.tr("common_unlimited");
            return I18n.tr("member_tasks_text", Math.max(0, tasksUsed), tasksLimit);
        }

        /**
         * Inactive members get the free summary with both limits floored at 0. Active members get
         * the enabled entitlement labels joined by " · ". For example, unlimited downloads plus no
         * ads gives two labels with one separator, and no enabled entitlement gives the generic
         * active text.
         */
        public String entitlementsText() {
            if (!active) {
                return I18n.tr("entitlements_free", Math.max(0, downloadsLimit), Math.max(0, tasksLimit));
            }
            StringBuilder builder = new StringBuilder();
            append(builder, unlimitedDownloads, I18n.tr("entitlement_unlimited_downloads"));
            append(builder, unlimitedTasks, I18n.tr("entitlement_unlimited_tasks"));
            append(builder, streamWithoutQueue, I18n.tr("entitlement_no_queue"));
            append(builder, switchNodes, I18n.tr("entitlement_switch_nodes"));
            append(builder, switchEngine, I18n.tr("entitlement_switch_engine"));
            append(builder, noAds, I18n.tr("entitlement_no_ads"));
            return builder.length() == 0 ? I18n.tr("entitlements_active") : builder.toString();
        }

        /**
         * Adds text only when enabled, and puts the separator before every label except the first,
         * so no separator leads or trails.
         */
        private static void append(StringBuilder builder, boolean enabled, String text) {
            if (!enabled) return;
            if (builder.length() > 0) builder.append(" · ");
            builder.append(text);
        }
    }

    public static class PlayTicket {
        public String id = "";
        public String url = "";
        public String expireAt = "";

        /**
         * Missing id, url or expire_at become empty strings.
         */
        public static PlayTicket from(JSONObject object) {
            PlayTicket ticket = new PlayTicket();
            ticket.id = object.optString("id", "");
            ticket.url = object.optString("url", "");
            ticket.expireAt = object.optString("expire_at", "");
            return ticket;
        }
    }

    /**
     * Has no factory; member starts as a default guest MemberInfo until a caller replaces it.
     */
    public static class LoginResult {
        public String token = "";
        public String username = "";
        public MemberInfo member = new MemberInfo();
    }

    public static class SiteItem {
        public int id = 0;
        public String name = "";
        public String info = "";
        public boolean enabled = false;
        public boolean verified = false;
        public String mainUrl = "";
        public int http = 0;
        public int count = 0;
        public String error = "";

        /**
         * mainUrl is read with a camelCase key, while the other keys are single words.
         */
        public static SiteItem from(JSONObject object) {
            SiteItem item = new SiteItem();
            item.id = object.optInt("id", 0);
            item.name = object.optString("name", "");
            item.info = object.optString("info", "");
            item.enabled = object.optBoolean("enabled", false);
            item.verified = object.optBoolean("verified", false);
            item.mainUrl = object.optString("mainUrl", "");
            item.http = object.optInt("http", 0);
            item.count = object.optInt("count", 0);
            item.error = object.optString("error", "");
            return item;
        }
    }

    public static class SitePage {
        public int total = 0;
        public int enabled = 0;
        public List<SiteItem> list = new ArrayList<>();

        /**
         * total and enabled are taken as sent and not recomputed from list. Non-object entries are
         * skipped, so list may hold fewer items than total.
         */
        public static SitePage from(JSONObject object) {
            SitePage page = new SitePage();
            page.total = object.optInt("total", 0);
            page.enabled = object.optInt("enabled", 0);
            JSONArray array = object.optJSONArray("list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject siteObject = array.optJSONObject(i);
                    if (siteObject != null) page.list.add(SiteItem.from(siteObject));
                }
            }
            return page;
        }
    }
}
