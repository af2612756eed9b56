/*
 * Feeds GroupIntents from WhatsApp notifications: on connect it sets the connected flag and
 * replays what is already showing, and on every post it runs record. record filters to WhatsApp,
 * picks a group id and a display name, and stores an entry with the notification's contentIntent
 * and the current time. record is static and keeps no state of its own; everything it learns goes
 * through GroupIntents.remember, and onListenerDisconnected clears the flag.
 */
package com.welnefen.app;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Watches WhatsApp's own group-message notifications and remembers, per group,
 * the notification's contentIntent — the intent WhatsApp itself attaches, so
 * reusing it opens that exact group (with or without an invite link).
 *
 * Only structural data is read (shortcut id / tag carrying a group JID,
 * title = group name). Message text is never read or stored.
 *
 * Requires the user to enable this service in system Settings ("גישה
 * להתראות" / "Notification access").
 */
public class WhatsAppNotificationListener extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        GroupIntents.connected = true;
        // Pick up notifications that were already showing before we connected.
        try {
            // Any RuntimeException from this system call abandons only the replay; later posts are
            // still recorded.
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) {
                for (StatusBarNotification sbn : active) record(sbn);
            }
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onListenerDisconnected() {
        GroupIntents.connected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        record(sbn);
    }

    static void record(StatusBarNotification sbn) {
        if (sbn == null || !WhatsApp.isWhatsApp(sbn.getPackageName())) return;
        Notification n = sbn.getNotification();
        // Skip notifications without a contentIntent and group summaries.
        if (n == null || n.contentIntent == null) return;
        if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;

        // Candidates are checked in order, shortcut id (API 26+) then tag: the first group JID
        // wins, the first one-to-one id aborts the whole record, and any other non-null value is
        // skipped.
        String id = null;
        String[] candidates = {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? n.getShortcutId() : null,
                sbn.getTag()
        };
        for (String candidate : candidates) {
            if (candidate == null) continue;
            if (WhatsApp.isGroupJid(candidate)) {
                id = candidate;
                break;
            }
            // A 1:1 chat's id/tag is the chat JID (…@s.whatsapp.net or the
            // @lid privacy id) — not a group, so don't let it into the
            // remembered set.
            if (candidate.contains("@s.whatsapp.net") || candidate.contains("@lid")) {
                return;
            }
        }

        // The name is chosen in order: conversation title, then plain title only when the id or
        // the group flag marks a group.
        String name = null;
        Bundle extras = n.extras;
        if (extras != null) {
            CharSequence conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
            boolean isGroupConversation = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false);
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (conversationTitle != null && conversationTitle.length() > 0) {
                name = cleanTitle(conversationTitle.toString());
            } else if ((id != null || isGroupConversation) && title != null) {
                // Without a conversation title EXTRA_TITLE may name a person,
                // so it's only taken when the id or the flag marks a group.
                name = cleanTitle(title.toString());
            }
        }

        // An entry needs either an id or a name, so a stored entry may have a name without a JID
        // or a JID without a name.
        if (id == null && name == null) return;
        // The package name is kept so regular and business WhatsApp entries reopen in the right
        // app.
        GroupIntents.remember(new GroupIntents.Entry(sbn.getPackageName(), id, name, n.contentIntent, System.currentTimeMillis()));
    }

    /** "Name (3 new messages)" / "Sender @ Group" → the bare name. */
    static String cleanTitle(String raw) {
        // Strips a trailing parenthesis that starts with digits, so "Team (12 messages)" becomes
        // "Team" while "Team (beta)" stays; text after the last " @ " is then kept, and an empty
        // result returns null.
        String t = raw.replaceAll("\\s*\\(\\d+[^)]*\\)\\s*$", "").trim();
        int i = t.lastIndexOf(" @ ");
        if (i >= 0) t = t.substring(i + 3).trim();
        return t.isEmpty() ? null : t;
    }
}
