/*
 * Keeps a few values in a private SharedPreferences file: a switch for direct opening that
 * defaults to true, and the last open method with its wall-clock time. It also builds this app's
 * listener component and checks the system list of enabled notification listeners for it. Writes
 * use apply(), so they return before the data reaches disk.
 */
package com.welnefen.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

final class NativeSettings {
    private static final String FILE = "welnefen_native";
    private static final String DIRECT = "direct_jid";
    private static final String LAST_METHOD = "last_method";
    private static final String LAST_AT = "last_at";

    private NativeSettings() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static boolean directEnabled(Context context) {
        return prefs(context).getBoolean(DIRECT, true);
    }

    static void setDirectEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(DIRECT, enabled).apply();
    }

    /**
     * The method and its time are written in one edit, so they are committed together.
     */
    static void recordAttempt(Context context, String method) {
        prefs(context).edit()
                .putString(LAST_METHOD, method)
                .putLong(LAST_AT, System.currentTimeMillis())
                .apply();
    }

    static String lastMethod(Context context) {
        return prefs(context).getString(LAST_METHOD, null);
    }

    static long lastAt(Context context) {
        // Returns 0 when no attempt has been recorded.
        return prefs(context).getLong(LAST_AT, 0L);
    }

    static ComponentName listener(Context context) {
        return new ComponentName(context, WhatsAppNotificationListener.class);
    }

    /**
     * The secure setting is a colon-separated list of flattened component names. Each item is
     * compared with both the full and the short form of this listener's name. A missing setting
     * counts as no access.
     */
    static boolean hasNotificationAccess(Context context) {
        String flat = Settings.Secure.getString(
                context.getContentResolver(), "enabled_notification_listeners");
        if (flat == null) return false;
        String full = listener(context).flattenToString();
        String shortForm = listener(context).flattenToShortString();
        for (String item : flat.split(":")) {
            if (item.equals(full) || item.equals(shortForm)) return true;
        }
        return false;
    }
}
