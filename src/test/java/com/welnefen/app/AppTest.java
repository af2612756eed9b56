/*
 * Gives each Robolectric test class in this package a clean start and a small fake of the phone
 * around the app. Before every test, the static GroupIntents map and connection flag are reset, so
 * entries remembered by one test never reach the next. The helpers register other apps' packages
 * and activities in the shadow package manager, grant notification access through the secure
 * setting, and build chat PendingIntents and cache entries for the tests to use.
 */
package com.welnefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up: GroupIntents' static state cleared before each test, and WhatsApp present only as
 * packages and activities registered in Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String GROUP = "120363012345678901@g.us";

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetGroupIntents() throws Exception {
        // BY_KEY is read by reflection, so renaming that field makes every test fail here with
        // NoSuchFieldException.
        Field byKey = GroupIntents.class.getDeclaredField("BY_KEY");
        byKey.setAccessible(true);
        ((Map<?, ?>) byKey.get(null)).clear();
        GroupIntents.connected = false;
    }

    /**
     * Only a package record is installed, with no activities, so WhatsApp.installed finds the
     * package while nothing of it can be started.
     */
    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Registers an activity of another app with one intent filter. */
    ComponentName activity(String pkg, String name, IntentFilter filter) {
        ComponentName component = new ComponentName(pkg, name);
        try {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            // Checked exceptions from the shadow calls become an AssertionError, so callers need
            // no throws clause.
            throw new AssertionError(e);
        }
        return component;
    }

    ComponentName launcher(String pkg) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return activity(pkg, pkg + ".Main", filter);
    }

    void grantAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                NativeSettings.listener(app).flattenToString());
    }

    PendingIntent pending(int code) {
        Intent chat = new Intent().setClassName(WhatsApp.REGULAR, "com.whatsapp.Conversation");
        return PendingIntent.getActivity(app, code, chat, PendingIntent.FLAG_IMMUTABLE);
    }

    Intent started() {
        // Each call takes the next started intent off Robolectric's queue, and it returns null
        // once nothing more was started.
        return shadowOf(app).getNextStartedActivity();
    }

    static GroupIntents.Entry entry(String pkg, String jid, String name) {
        return new GroupIntents.Entry(pkg, jid, name, null, 0L);
    }
}
