/*
 * Feeds the notification listener posted and active notifications, and checks which ones become
 * GroupIntents entries and under what JID and name. The entries that are kept come from a WhatsApp
 * package, carry a content intent, are not group summaries and mark a group by a shortcut id, a
 * tag, the group-conversation flag or a conversation title. The listener cleans the title into the
 * group name.
 */
package com.welnefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WhatsAppNotificationListenerTest extends AppTest {

    private Notification.Builder message(String title, PendingIntent intent) {
        return new Notification.Builder(app, "messages").setContentTitle(title).setContentIntent(intent);
    }

    /**
     * The tag is a source for the JID: a group JID in the tag stores the entry under that JID.
     */
    private static StatusBarNotification posted(String pkg, String tag, Notification n) {
        return new StatusBarNotification(pkg, pkg, 1, tag, 0, 0, n, Process.myUserHandle(), null, 0L);
    }

    @Test
    public void cachesGroupNotificationsAndTracksTheConnection() {
        WhatsAppNotificationListener listener =
                Robolectric.buildService(WhatsAppNotificationListener.class).create().get();
        PendingIntent first = pending(1);
        listener.onNotificationPosted(posted(WhatsApp.REGULAR, null,
                message("Team (3 new messages)", first).setShortcutId(GROUP).build()));
        assertSame(first, GroupIntents.find(WhatsApp.REGULAR, GROUP, null).intent);
        assertSame(first, GroupIntents.find(WhatsApp.REGULAR, null, "team").intent);

        PendingIntent active = pending(2);
        String other = "12345-1699999999@g.us";
        shadowOf(listener).addActiveNotification(posted(WhatsApp.BUSINESS, other,
                message("Dana @ Family", active).build()));
        // On connecting, the listener reads the active notifications (here a Business one tagged
        // with another group JID) and sets the shared connected flag.
        listener.onListenerConnected();
        assertTrue(GroupIntents.connected);
        assertSame(active, GroupIntents.find(WhatsApp.BUSINESS, other, null).intent);
        assertEquals("Family", GroupIntents.find(WhatsApp.BUSINESS, null, "Family").name);

        listener.onListenerDisconnected();
        assertFalse(GroupIntents.connected);
    }

    @Test
    public void recordKeepsOnlyWhatsAppGroupNotifications() {
        PendingIntent intent = pending(1);
        WhatsAppNotificationListener.record(posted("com.other", GROUP, message("Team", intent).build()));
        WhatsAppNotificationListener.record(posted(WhatsApp.REGULAR, GROUP, message("Team", null).build()));
        WhatsAppNotificationListener.record(posted(WhatsApp.REGULAR, GROUP,
                message("Team", intent).setGroup("g").setGroupSummary(true).build()));
        WhatsAppNotificationListener.record(posted(WhatsApp.REGULAR, GROUP,
                message("Dana", intent).setShortcutId("972500000000@s.whatsapp.net").build()));
        WhatsAppNotificationListener.record(posted(WhatsApp.REGULAR, "12345@lid", message("Dana", intent).build()));
        WhatsAppNotificationListener.record(posted(WhatsApp.REGULAR, null, message("Dana", intent).build()));
        // None of these six is kept: they come from another package, have no content intent, are a
        // group summary, have a person's shortcut id, have an @lid tag, or carry no group marker
        // at all.
        assertEquals(0, GroupIntents.groupCount());

        Notification flagged = message("Team", intent).build();
        flagged.extras.putBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, true);
        WhatsAppNotificationListener.record(posted(WhatsApp.REGULAR, "not-a-jid", flagged));
        GroupIntents.Entry byName = GroupIntents.find(WhatsApp.REGULAR, null, "Team");
        // The flag alone keeps the entry, but a tag that is not a group JID is not stored as its
        // JID.
        assertNull(byName.jid);

        Notification conversation = message("Dana", intent).build();
        conversation.extras.putCharSequence(Notification.EXTRA_CONVERSATION_TITLE, "Family (2)");
        WhatsAppNotificationListener.record(posted(WhatsApp.REGULAR, null, conversation));
        // The conversation title, cleaned of its count, names the group instead of the content
        // title.
        assertEquals("Family", GroupIntents.find(WhatsApp.REGULAR, null, "family").name);
        assertEquals(2, GroupIntents.groupCount());
    }

    @Test
    public void cleanTitleStripsCountsAndSenders() {
        assertEquals("Team", WhatsAppNotificationListener.cleanTitle("Team (12 messages)"));
        // A parenthesis with no number in it stays part of the name.
        assertEquals("Team (beta)", WhatsAppNotificationListener.cleanTitle("Team (beta)"));
        assertEquals("Team", WhatsAppNotificationListener.cleanTitle("Dana @ Family @ Team"));
        // A title that is only a count leaves nothing, so null is returned.
        assertNull(WhatsAppNotificationListener.cleanTitle(" (3) "));
    }
}
