/*
 * Turns task and file names into single path components usable in export folders, and decides
 * whether an exported item stays private. Control characters and path or reserved characters
 * become underscores, trailing dots and spaces are stripped, and names are capped at 120
 * characters while keeping a short extension.
 */
package com.lanrevan.app.data;

public final class ExportPolicy {

    /**
     * Fallback directory name used by sanitizeTaskName.
     */
    public static final String DEFAULT_TASK_DIR = "\u672a\u547d\u540d\u4efb\u52a1";
    /** Public export root directory name. */
    public static final String PUBLIC_ROOT_NAME = "Ampel";
    public static final String PREF_PUBLIC_EXPORT = "save_public";
    public static final boolean DEFAULT_PUBLIC_EXPORT = true;
    private static final int MAX_NAME_LENGTH = 120;
    private ExportPolicy() { }

    public static String sanitizeName(String name, String fallback) {
        // The fallback is returned as given and is never sanitized itself, including when the
        // input is null.
        if (name == null) return fallback;
        StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch < 0x20 || ch == 0x7F) {
                out.append('_');
                continue;
            }
            switch (ch) {
                case '\\':
                case '/':
                case ':':
                case '*':
                case '?':
                case '"':
                case '<':
                case '>':
                case '|':
                    out.append('_');
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }
        String safe = out.toString().trim();
        while (safe.length() > 0 && (safe.endsWith(".") || safe.endsWith(" "))) {
            safe = safe.substring(0, safe.length() - 1).trim();
        }
        // Example: "a/b:c. " becomes "a_b_c" after trimming and stripping. An empty result, ".",
        // or ".." becomes the fallback.
        if (safe.length() == 0 || ".".equals(safe) || "..".equals(safe)) safe = fallback;
        // Example: a 130-character name ending in ".mkv" becomes its first 116 characters plus
        // ".mkv".
        if (safe.length() > MAX_NAME_LENGTH) {
            String ext = extension(safe);
            int limit = MAX_NAME_LENGTH - ext.length();
            if (limit < 1) limit = MAX_NAME_LENGTH;
            // The cut keeps surrogate pairs whole and strips the dots and spaces it exposes.
            if (Character.isHighSurrogate(safe.charAt(limit - 1))) limit--;
            String head = safe.substring(0, limit).trim();
            while (head.endsWith(".")) head = head.substring(0, head.length() - 1).trim();
            return head + ext;
        }
        return safe;
    }

    public static String sanitizeTaskName(String name) {
        return sanitizeName(name, DEFAULT_TASK_DIR);
    }

    public static String withSuffix(String name, int seq) {
        String safe = sanitizeName(name, "file");
        String ext = extension(safe);
        // Example: "clip.mp4" with 2 gives "clip (2).mp4", and "notes" gives "notes (2)". The
        // suffix is added after the 120-character cap.
        String base = ext.length() == 0 ? safe : safe.substring(0, safe.length() - ext.length());
        return base + " (" + seq + ")" + ext;
    }

    public static boolean keepPrivate(boolean seedAfterFinish, String itemKind, boolean pinned) {
        // Private when seeding after finish is on, when the item is pinned, or for items of kind
        // "seed".
        if (seedAfterFinish) return true;
        if (pinned) return true;
        return "seed".equals(itemKind);
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // No extension for a leading dot, a trailing dot, or a part longer than 16 characters,
        // e.g. "archive." gives "".
        if (dot <= 0 || dot == name.length() - 1) return "";
        String ext = name.substring(dot);
        if (ext.length() > 16) return "";
        return ext;
    }
}
