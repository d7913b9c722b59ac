/*
 * Localizes app strings by looking up string resources by name through a context whose
 * configuration carries a chosen locale, and keeps that choice in shared preferences. init must
 * run with a context before setLanguage or any other code that reads preferences; until then,
 * lookups fall back to the system resources. The static fields base, localized and current are
 * state shared across the class, and setLanguage replaces localized so that later tr calls use the
 * new locale. Resource ids found by name are cached in IDS and reused whatever the language.
 */
package com.lanrevan.app.i18n;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class I18n {
    private I18n() {}

    public static final String SYSTEM = "system";
    public static final String EN = "en";
    public static final String ZH_HANT = "zh-Hant";
    public static final String ZH_HANS = "zh-Hans";
    public static final String RU = "ru";
    public static final String JA = "ja";
    public static final String FR = "fr";

    /**
     * Lists every accepted language code; valid() checks against it, so any code missing here is
     * treated as SYSTEM.
     */
    public static final String[] CODES = {SYSTEM, EN, ZH_HANT, ZH_HANS, RU, JA, FR};

    private static final String PREFS = "ampel_i18n";
    private static final String KEY_LANG = "language";

    private static Context base;
    private static Context localized;
    private static String current = SYSTEM;
    /**
     * Maps resource names to string ids, with 0 recorded for names not found once init has run.
     */
    private static final Map<String, Integer> IDS = new HashMap<>();

    public static synchronized void init(Context context) {
        if (context == null) return;
        // Only the first call with a non-null context sets up state; later calls change nothing,
        // so the stored language is read once per process.
        if (base == null) {
            base = context.getApplicationContext();
            current = prefs().getString(KEY_LANG, SYSTEM);
            // A missing stored value or one outside CODES falls back to SYSTEM.
            if (!valid(current)) current = SYSTEM;
            localized = wrap(base, current);
        }
    }

    public static synchronized String current() {
        return current;
    }

    public static boolean isSystem() {
        return SYSTEM.equals(current);
    }

    public static synchronized void setLanguage(Context context, String language) {
        init(context);
        if (language == null || language.length() == 0) language = SYSTEM;
        if (!valid(language)) language = SYSTEM;
        current = language;
        // commit writes synchronously, so the choice is stored before localized is rebuilt.
        prefs().edit().putString(KEY_LANG, language).commit();
        localized = wrap(base, language);
    }

    private static boolean valid(String value) {
        if (value == null) return false;
        for (String code : CODES) {
            if (code.equals(value)) return true;
        }
        return false;
    }

    public static String tr(String name) {
        int id = resourceId(name);
        // An unknown name comes back unchanged, so tr("lang_system") without that resource yields
        // "lang_system".
        if (id == 0) return name;
        try {
            return resources().getString(id);
        } catch (Throwable ignored) {
            return name;
        }
    }

    public static String tr(String name, Object... args) {
        // With no arguments the string is returned without formatting, so any format specifiers in
        // it stay as written.
        if (args == null || args.length == 0) return tr(name);
        int id = resourceId(name);
        if (id == 0) return name;
        try {
            return resources().getString(id, args);
        } catch (Throwable ignored) {
            return name;
        }
    }

    public static String languageLabel(String code) {
        // Only the system entry is translated; each other label is the language's own name, and an
        // unknown code is shown as the code itself.
        if (SYSTEM.equals(code)) return tr("lang_system");
        if (EN.equals(code)) return "English";
        if (ZH_HANT.equals(code)) return "繁體中文";
        if (ZH_HANS.equals(code)) return "简体中文";
        if (RU.equals(code)) return "Русский";
        if (JA.equals(code)) return "日本語";
        if (FR.equals(code)) return "Français";
        return code;
    }

    /**
     * Misses are cached as 0 too, but only once init has run: before it, lookups go to the system
     * resources, which lack the app's strings. Ids do not depend on locale, so the cache stays
     * valid across language changes.
     */
    private static synchronized int resourceId(String name) {
        // Empty or null names skip both the lookup and the cache.
        if (name == null || name.length() == 0) return 0;
        Integer cached = IDS.get(name);
        if (cached != null) return cached;
        int id = 0;
        try {
            id = resources().getIdentifier(name, "string", packageName());
        } catch (Throwable ignored) {
        }
        if (base != null) IDS.put(name, id);
        return id;
    }

    private static Resources resources() {
        // Prefers the localized context, then the application context, then the system resources
        // before init has run.
        Context context = localized != null ? localized : base;
        if (context == null) return Resources.getSystem();
        return context.getResources();
    }

    private static String packageName() {
        return base != null ? base.getPackageName() : "com.lanrevan.javaapp";
    }

    /**
     * Needs base to be set, so init must have succeeded first.
     */
    private static SharedPreferences prefs() {
        return base.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Context wrap(Context context, String language) {
        Locale locale = localeOf(language);
        // For SYSTEM no locale is forced, and the plain context, which follows the device locale,
        // is used.
        if (locale == null) return context;
        // Copies the current configuration and replaces only its locale list with the single
        // chosen locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

    private static Locale localeOf(String language) {
        if (language == null || SYSTEM.equals(language)) return null;
        if (EN.equals(language)) return Locale.ENGLISH;
        if (ZH_HANS.equals(language)) return Locale.SIMPLIFIED_CHINESE;
        if (ZH_HANT.equals(language)) return Locale.TRADITIONAL_CHINESE;
        // Russian is built as language ru with country RU; the other languages use predefined
        // Locale constants.
        if (RU.equals(language)) return new Locale("ru", "RU");
        if (JA.equals(language)) return Locale.JAPAN;
        if (FR.equals(language)) return Locale.FRANCE;
        return null;
    }
}
