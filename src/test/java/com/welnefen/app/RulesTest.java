/*
 * Checks three rules the routes build on: which installed WhatsApp package is used, which JIDs
 * count as groups, and how the notification-access setting is read.
 */
package com.welnefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;

public class RulesTest extends AppTest {

    @Test
    public void installedPrefersTheGivenWhatsAppThenFallsBack() {
        assertNull(WhatsApp.installed(app, null));
        install(WhatsApp.BUSINESS);
        // Only Business is installed, so an unknown request falls back to it.
        assertEquals(WhatsApp.BUSINESS, WhatsApp.installed(app, "x"));
        install(WhatsApp.REGULAR);
        // With both apps installed, an unknown request gets the regular app, while a request for
        // Business is honoured.
        assertEquals(WhatsApp.REGULAR, WhatsApp.installed(app, "x"));
        assertEquals(WhatsApp.BUSINESS, WhatsApp.installed(app, WhatsApp.BUSINESS));
    }

    @Test
    public void isGroupJidTakesOnlyGroupIds() {
        assertTrue(WhatsApp.isGroupJid("12345-1699999999@g.us"));
        assertTrue(WhatsApp.isGroupJid(GROUP));
        // A short all-digit id is rejected, while the 18-digit form and the dash form pass, and
        // the trailing-character case shows that the whole string must match.
        assertFalse(WhatsApp.isGroupJid("1234@g.us"));
        assertFalse(WhatsApp.isGroupJid("972500000000@s.whatsapp.net"));
        assertFalse(WhatsApp.isGroupJid(GROUP + "x"));
        assertFalse(WhatsApp.isGroupJid(null));
    }

    @Test
    public void notificationAccessReadsBothComponentForms() {
        assertFalse(NativeSettings.hasNotificationAccess(app));
        String key = "enabled_notification_listeners";
        // The setting is a colon-separated list, and the short form of the component counts as
        // well as the full form.
        Settings.Secure.putString(app.getContentResolver(), key,
                "com.other/.Listener:" + NativeSettings.listener(app).flattenToShortString());
        assertTrue(NativeSettings.hasNotificationAccess(app));
        Settings.Secure.putString(app.getContentResolver(), key,
                NativeSettings.listener(app).flattenToString());
        assertTrue(NativeSettings.hasNotificationAccess(app));
        Settings.Secure.putString(app.getContentResolver(), key, "com.other/.Listener");
        assertFalse(NativeSettings.hasNotificationAccess(app));
    }
}
