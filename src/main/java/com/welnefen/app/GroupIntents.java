/*
 * Caches PendingIntents for groups in one process-wide map, keyed by package plus group jid and by
 * package plus normalized group name, so a later request can replay an intent. remember writes up
 * to two keys that point to the same Entry object, find reads them back, and forget removes every
 * key that points to a given entry. All access to the map goes through synchronized static
 * methods. The map keeps insertion order and drops its oldest key once it holds more than 600
 * keys. Because one entry can own two keys, that is 600 keys, not 600 groups.
 */
package com.welnefen.app;

import android.app.PendingIntent;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * מטמון של PendingIntent לקבוצות, לפי jid ולפי שם מנורמל, לכל חבילה.
 * מעבר ל-600 מפתחות נזרקים הישנים ביותר.
 */
final class GroupIntents {

    /**
     * Entry does not override equals, so forget, recent and groupCount all treat two entries as
     * the same only when they are the same object.
     */
    static final class Entry {
        final String pkg;
        final String jid;
        final String name;
        final PendingIntent intent;
        final long at;

        Entry(String pkg, String jid, String name, PendingIntent intent, long at) {
            this.pkg = pkg;
            this.jid = jid;
            this.name = name;
            this.intent = intent;
            this.at = at;
        }
    }

    private static final int MAX = 600;
    /**
     * The map is created with accessOrder false, so lookups never reorder it. After each put,
     * removeEldestEntry drops the first-inserted key, so the 601st key pushes out the oldest one.
     */
    private static final LinkedHashMap<String, Entry> BY_KEY =
            new LinkedHashMap<String, Entry>(64, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                    return size() > MAX;
                }
            };

    /** האם שירות ההתראות מחובר כרגע. */
    static volatile boolean connected;

    private GroupIntents() {}

    static synchronized void remember(Entry entry) {
        if (entry.jid != null) put(entry.pkg + "|jid|" + entry.jid, entry);
        if (entry.name != null) put(entry.pkg + "|name|" + normalize(entry.name), entry);
    }

    private static void put(String key, Entry entry) {
        // Removing first moves a re-remembered key to the newest end. A plain put on an existing
        // key would keep its old position and let it be evicted early.
        BY_KEY.remove(key);
        BY_KEY.put(key, entry);
    }

    /** חיפוש לפי jid ואז לפי שם, קודם בחבילה המבוקשת ואחר כך בשאר החבילות. */
    static synchronized Entry find(String pkg, String jid, String name) {
        List<String> packages = new ArrayList<>();
        if (pkg != null) packages.add(pkg);
        // The requested package is skipped here because it was already added first, so each
        // package is searched only once.
        for (String candidate : WhatsApp.PACKAGES)
            if (!candidate.equals(pkg)) packages.add(candidate);
        for (String targetPackage : packages) {
            if (jid != null) {
                Entry exact = BY_KEY.get(targetPackage + "|jid|" + jid);
                if (exact != null) return exact;
            }
            // A name that normalizes to empty, such as only whitespace or direction marks, is
            // never looked up.
            if (name != null && !normalize(name).isEmpty()) {
                Entry byName = BY_KEY.get(targetPackage + "|name|" + normalize(name));
                if (byName != null) return byName;
            }
        }
        return null;
    }

    /** אחרונות, deduped. */
    static synchronized List<Entry> recent(int limit) {
        List<Entry> all = new ArrayList<>(BY_KEY.values());
        Set<Entry> seen = new LinkedHashSet<>();
        // Walks from newest to oldest and stops after limit distinct entries. The set merges an
        // entry's jid and name keys. Example: keys [A-jid, A-name, B-jid] with limit 2 give [B,
        // A].
        for (int i = all.size() - 1; i >= 0 && seen.size() < limit; i--) seen.add(all.get(i));
        return new ArrayList<>(seen);
    }

    static synchronized int groupCount() {
        return new LinkedHashSet<>(BY_KEY.values()).size();
    }

    /** מחיקת כל המפתחות שמצביעים על ה-entry. */
    static synchronized void forget(Entry dead) {
        Iterator<Map.Entry<String, Entry>> it = BY_KEY.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue() == dead) it.remove();
    }

    /**
     * Applies NFC, strips direction marks, directional embeddings, isolates and the byte-order
     * mark, collapses runs of whitespace to one space, trims and lowercases. Null gives "".
     */
    static String normalize(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFC)
                .replaceAll("[\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069\\ufeff]", "")
                .replaceAll("\\s+", " ").trim().toLowerCase();
    }
}
