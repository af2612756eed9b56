package com.welnefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OpenGroupActivityTest extends AppTest {
    private static final String LINK = "https://chat.whatsapp.com/AbCdEf123456";

    /** Sends the link as the system does: an ACTION_VIEW intent resolved through the manifest. */
    private void open(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        assertEquals(OpenGroupActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(OpenGroupActivity.class, view).setup();
    }

    private ComponentName contactPicker() throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        // Two activities accept plain-text sends, and the direct route is expected to choose the
        // one named ContactPicker.
        activity(WhatsApp.REGULAR, "com.whatsapp.Share", send);
        return activity(WhatsApp.REGULAR, "com.whatsapp.contact.picker.ContactPicker", send);
    }

    @Test
    public void eachRouteIsTakenWhenTheEarlierOnesFail() throws Exception {
        ComponentName main = launcher(WhatsApp.REGULAR);
        ComponentName picker = contactPicker();
        PendingIntent cached = pending(1);
        GroupIntents.remember(new GroupIntents.Entry(WhatsApp.REGULAR, GROUP, "Team", cached, 0L));
        String group = "welnefen://group?pkg=com.whatsapp&name=Team&jid=" + GROUP;

        open(group + "&link=" + LINK);
        assertEquals("notification", NativeSettings.lastMethod(app));
        assertEquals("com.whatsapp.Conversation", started().getComponent().getClassName());

        // A cancelled PendingIntent can no longer be sent, so the next open falls to the link and
        // drops the stale entry from the cache.
        cached.cancel();
        open(group + "&link=" + LINK);
        assertEquals("link", NativeSettings.lastMethod(app));
        Intent invite = started();
        assertEquals(Uri.parse(LINK), invite.getData());
        assertEquals(WhatsApp.REGULAR, invite.getPackage());
        assertNull(GroupIntents.find(WhatsApp.REGULAR, GROUP, "Team"));

        // With no link and no cached entry, the direct route opens the picker and passes the JID
        // as an extra.
        open(group);
        assertEquals("direct", NativeSettings.lastMethod(app));
        Intent direct = started();
        assertEquals(picker, direct.getComponent());
        assertEquals(GROUP, direct.getStringExtra("jid"));

        // With the direct route switched off, only the launcher is left.
        NativeSettings.setDirectEnabled(app, false);
        open(group);
        assertEquals("chats", NativeSettings.lastMethod(app));
        assertEquals(main, started().getComponent());
        assertEquals("בחרו את \"Team\"", ShadowToast.getTextOfLatestToast());

        // Business is installed but has no activities, so every route fails and nothing is
        // started.
        install(WhatsApp.BUSINESS);
        open("welnefen://group?pkg=com.whatsapp.w4b&jid=" + GROUP);
        assertEquals("failed", NativeSettings.lastMethod(app));
        assertNull(started());
    }

    @Test
    public void withoutWhatsAppNothingStarts() {
        open("welnefen://group?name=Team");
        assertNull(started());
        // No method is recorded when no WhatsApp package is installed at all.
        assertNull(NativeSettings.lastMethod(app));
        assertEquals("וואטסאפ לא מותקן בטלפון", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void waitsForTheListenerWhenAccessIsOnButItIsNotConnected() {
        launcher(WhatsApp.REGULAR);
        grantAccess();
        open("welnefen://group?name=Team");
        // Access is granted but GroupIntents.connected is still false. Nothing has started after
        // 800 ms, and the chats route has run by 1000 ms, so the wait ends somewhere between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("chats", NativeSettings.lastMethod(app));
    }

    @Test
    public void badInputIsDroppedOrTrimmed() throws Exception {
        launcher(WhatsApp.REGULAR);
        contactPicker();
        String name = "x".repeat(150);
        // The JID lacks the group form and the link has an extra path segment, so both are dropped
        // and the launcher route runs even though a picker exists. The 150-character name is cut
        // to 120 characters.
        open("welnefen://group?pkg=com.whatsapp&jid=abc@g.us&link=https://chat.whatsapp.com/AbCdEf123456/x&name="
                + name);
        assertEquals("chats", NativeSettings.lastMethod(app));
        assertEquals("בחרו את \"" + name.substring(0, 120) + "\"", ShadowToast.getTextOfLatestToast());

        // An http link is rejected, and a blank name gives the toast that names no group.
        open("welnefen://group?pkg=com.whatsapp&link=http://chat.whatsapp.com/AbCdEf123456&name=%20%20");
        assertEquals("chats", NativeSettings.lastMethod(app));
        assertEquals("בחרו את הקבוצה", ShadowToast.getTextOfLatestToast());
    }
}
