/*
 * Starts SetupActivity the way the launcher opens it and checks the screen through its texts: the
 * access status, the last recorded route, the version and the list of cached groups. Views are
 * found by how their text begins, so changing a label's wording breaks these tests. A click is
 * checked by the intent it starts, the setting it writes or the toast it shows.
 */
package com.welnefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SetupActivityTest extends AppTest {

    /** Starts the screen as the launcher does, through the package manager. */
    private Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    /**
     * Collects every TextView under the content view, depth first, and because buttons and check
     * boxes are TextView subclasses they are collected too.
     */
    private static List<TextView> texts(Activity screen) {
        return texts(screen.findViewById(android.R.id.content), new ArrayList<>());
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Returns the first match in tree order, so when two views share a prefix the earlier one is
     * chosen.
     */
    private static TextView find(Activity screen, String prefix) {
        for (TextView t : texts(screen))
            if (t.getText().toString().startsWith(prefix)) return t;
        throw new AssertionError("no text " + prefix);
    }

    @Test
    public void showsStatusOpensSettingsSavesTheSwitchAndOpensGroups() {
        GroupIntents.remember(entry(WhatsApp.REGULAR, GROUP, "Team"));
        // The recorded attempt feeds the last-opening line, and because access was never granted
        // the status line shows the cross mark.
        NativeSettings.recordAttempt(app, "direct");
        Activity screen = launch();
        find(screen, "❌ כבוי.");
        find(screen, "פתיחה אחרונה: 🎯 שיטה ישירה (");
        find(screen, "גרסת האפליקציה: 1.0");

        find(screen, "🔔 הפעלת גישה להתראות").performClick();
        Intent detail = started();
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", detail.getAction());
        assertEquals(NativeSettings.listener(app).flattenToString(),
                detail.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME));

        ((CheckBox) find(screen, "לפתוח לפי המזהה")).performClick();
        assertFalse(NativeSettings.directEnabled(app));

        find(screen, "Team").performClick();
        Intent open = started();
        assertEquals(OpenGroupActivity.class.getName(), open.getComponent().getClassName());
        // Uri equality compares the text, so the order pkg, jid, name and the encoding of the JID,
        // with @ sent as %40, must match exactly.
        assertEquals(Uri.parse("welnefen://group?pkg=com.whatsapp&jid=" + Uri.encode(GROUP) + "&name=Team"),
                open.getData());
    }

    @Test
    public void withAccessShowsItOnAndListsTwelveOfTheGroups() {
        grantAccess();
        // The heading counts all 13 entries, but the list shows only the newest twelve, Group 12
        // down to Group 1. Each Business row ends in two spaces and a briefcase mark.
        for (int i = 0; i < 13; i++) GroupIntents.remember(entry(WhatsApp.BUSINESS, null, "Group " + i));
        Activity screen = launch();
        find(screen, "✅ פעיל.");
        find(screen, "קבוצות שזוהו (13).");
        find(screen, "Group 12  💼");
        find(screen, "Group 1  💼");
        assertEquals(0, texts(screen).stream()
                .filter(t -> t.getText().toString().equals("Group 0  💼")).count());
    }

    @Test
    public void accessButtonsFallBackToTheListThenAToast() {
        // With checkActivities on, starting an intent that no activity resolves throws instead of
        // being recorded, so the first click can only end in the toast.
        shadowOf(app).checkActivities(true);
        Activity screen = launch();
        find(screen, "🔔 הפעלת גישה להתראות").performClick();
        assertEquals("פתחו בהגדרות הטלפון: \"גישה להתראות\"", ShadowToast.getTextOfLatestToast());

        IntentFilter list = new IntentFilter(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        list.addCategory(Intent.CATEGORY_DEFAULT);
        activity("com.android.settings", "com.android.settings.Listeners", list);
        find(screen, "🔔 הפעלת גישה להתראות").performClick();
        // Only the listener list is registered, so the detail screen still fails and the list
        // opens instead.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());

        IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("package");
        activity("com.android.settings", "com.android.settings.Details", details);
        find(screen, "פרטי האפליקציה").performClick();
        assertEquals(Uri.parse("package:com.welnefen.app"), started().getData());
    }
}
