/*
 * Holds the state of one P2P download as public mutable fields and converts it to and from a flat
 * JSONObject. toJson writes each persisted field under a snake_case key. fill reads the same keys
 * back with opt* defaults, so a missing key yields an empty string, false or zero instead of an
 * exception. fromJson fills a fresh instance, while fill can also populate an existing object.
 */
package com.lanrevan.app.data;

import org.json.JSONObject;

/** One P2P download, persisted in the queue. */
public class P2PTask {
    /**
     * How the task was added: magnet, torrent, private or seed.
     */
    public String type = "";
    public String source = "";
    public String name = "";
    public String hash = "";
    public String tracker = "";
    public String savePath = "";
    public boolean paused;
    /**
     * autoPaused is not among the keys toJson writes or fill reads, so after a JSON round trip it
     * keeps the default false.
     */
    public boolean autoPaused;
    public boolean hasMeta;
    public boolean checking;
    public boolean finished;
    public long total;
    public long done;
    public float progress;
    public int speed;
    public int peers;
    public int seeds;
    public String error = "";
    public boolean pinned;       // 钉住（持久化）
    // 导出到公共目录的状态
    public String exportState = "";
    public String exportUri = "";
    public String exportPath = "";
    public String exportDir = "";
    public String exportError = "";

    /**
     * Nullable string fields are written as "" so a reader sees an empty string rather than a
     * missing key; type, source, name and hash are put without that check. Any exception from put
     * is swallowed, so the caller always gets an object back, possibly holding fewer keys.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
            o.put("source", source);
            o.put("name", name);
            o.put("hash", hash);
            o.put("tracker", tracker == null ? "" : tracker);
            o.put("save_path", savePath == null ? "" : savePath);
            o.put("paused", paused);
            o.put("has_meta", hasMeta);
            o.put("checking", checking);
            o.put("finished", finished);
            o.put("total", total);
            o.put("done", done);
            // The float is stored as a JSON number; fill reads it with optDouble and narrows it
            // back to float.
            o.put("progress", progress);
            o.put("speed", speed);
            o.put("peers", peers);
            o.put("seeds", seeds);
            o.put("error", error == null ? "" : error);
            o.put("export_state", exportState == null ? "" : exportState);
            o.put("export_uri", exportUri == null ? "" : exportUri);
            o.put("export_path", exportPath == null ? "" : exportPath);
            o.put("export_dir", exportDir == null ? "" : exportDir);
            o.put("export_error", exportError == null ? "" : exportError);
            o.put("pinned", pinned);
        } catch (Throwable ignored) {
        }
        return o;
    }

    public static P2PTask fromJson(JSONObject o) {
        return fill(new P2PTask(), o);
    }

    /** Reads the keys of toJson into t; P2P.Task is filled the same way. */
    static P2PTask fill(P2PTask t, JSONObject o) {
        // A null object leaves t as it was and returns it, so fromJson(null) yields a task with
        // every field at its default.
        if (o == null) return t;
        t.type = o.optString("type", "");
        t.source = o.optString("source", "");
        t.name = o.optString("name", "");
        t.hash = o.optString("hash", "");
        t.tracker = o.optString("tracker", "");
        t.savePath = o.optString("save_path", "");
        t.paused = o.optBoolean("paused", false);
        t.hasMeta = o.optBoolean("has_meta", false);
        t.checking = o.optBoolean("checking", false);
        t.finished = o.optBoolean("finished", false);
        t.total = o.optLong("total", 0);
        t.done = o.optLong("done", 0);
        // A missing or non-numeric progress gives 0, and the cast keeps the field a float, e.g.
        // 0.5 stays 0.5f.
        t.progress = (float) o.optDouble("progress", 0);
        t.speed = o.optInt("speed", 0);
        t.peers = o.optInt("peers", 0);
        t.seeds = o.optInt("seeds", 0);
        t.error = o.optString("error", "");
        t.exportState = o.optString("export_state", "");
        t.exportUri = o.optString("export_uri", "");
        t.exportPath = o.optString("export_path", "");
        t.exportDir = o.optString("export_dir", "");
        t.exportError = o.optString("export_error", "");
        t.pinned = o.optBoolean("pinned", false);
        return t;
    }
}
