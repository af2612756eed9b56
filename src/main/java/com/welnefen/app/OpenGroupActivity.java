/*
 * Opens a WhatsApp group from a deep-link URI. It reads the jid, name, link and pkg query
 * parameters, checks each one, and then tries four routes in order: the cached notification
 * PendingIntent, the invite link, a direct send intent aimed at the jid, and finally the app's
 * launcher screen. If notification access is granted but the listener is not connected, it asks
 * the system to rebind the listener and polls for up to 900 ms first, so the cache has a chance to
 * fill. Every route ends in done, which records the method used and finishes without an animation.
 */
package com.welnefen.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.widget.Toast;

import java.util.List;

/**
 * פותח קבוצת וואטסאפ מתוך deep link: קודם דרך ה-PendingIntent השמור מההתראה,
 * אחר כך קישור ההזמנה, אחר כך פתיחה ישירה לפי jid, ולבסוף רשימת הצ'אטים.
 */
public class OpenGroupActivity extends Activity {
    /**
     * Bound to the main looper so that the polling runnable and open() both run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String jid;
    private String name;
    private String link;
    private String pkg;

    private static final long LISTENER_WAIT_MS = 900L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent() == null ? null : getIntent().getData();
        if (data == null) {
            finishQuietly();
            return;
        }
        String candidate = data.getQueryParameter("jid");
        // A jid that WhatsApp.isGroupJid rejects becomes null, which turns off jid lookups and
        // direct opening.
        jid = WhatsApp.isGroupJid(candidate) ? candidate : null;
        name = trimmed(data.getQueryParameter("name"), 120);
        String invite = data.getQueryParameter("link");
        // matches() must cover the whole string, so only an https chat.whatsapp.com link with 10
        // to 40 letters or digits is kept.
        link = invite != null
                && invite.matches("https://chat\\.whatsapp\\.com/[A-Za-z0-9]{10,40}")
                ? invite : null;
        pkg = WhatsApp.installed(this, data.getQueryParameter("pkg"));
        if (pkg == null) {
            Toast.makeText(this, "וואטסאפ לא מותקן בטלפון", Toast.LENGTH_LONG).show();
            finishQuietly();
            return;
        }
        // Waiting only helps when access is granted but the listener is not yet connected. In
        // every other case the activity opens at once.
        if (GroupIntents.connected || !NativeSettings.hasNotificationAccess(this)) {
            open();
            return;
        }
        try {
            // Any runtime failure of the rebind is ignored because the polling below still calls
            // open() when the deadline passes.
            NotificationListenerService.requestRebind(NativeSettings.listener(this));
        } catch (RuntimeException ignored) {
        }
        // ממתינים קצרות לחיבור השירות לפני הפתיחה
        final long deadline = SystemClock.uptimeMillis() + LISTENER_WAIT_MS;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checks every 100 ms. Example: if the listener connects at 350 ms, open() runs at
                // about 400 ms; if it never connects, open() runs at about 900 ms. The runnable
                // posts itself again only in the else branch, so open() runs exactly once.
                if (GroupIntents.connected || SystemClock.uptimeMillis() >= deadline) {
                    open();
                } else {
                    handler.postDelayed(this, 100L);
                }
            }
        });
    }

    private void open() {
        GroupIntents.Entry cached = GroupIntents.find(pkg, jid, name);
        // If the cached intent cannot be sent, the entry is forgotten so that later requests do
        // not try it again.
        if (cached != null && sendPending(cached.intent)) {
            done("notification");
            return;
        }
        if (cached != null) GroupIntents.forget(cached);

        if (link != null) {
            // setPackage limits the link to the chosen WhatsApp package rather than any app that
            // handles https.
            Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(pkg);
            if (start(invite)) {
                done("link");
                return;
            }
        }

        if (jid != null && NativeSettings.directEnabled(this)) {
            if (openDirect()) {
                done("direct");
                return;
            }
        }

        Intent chats = getPackageManager().getLaunchIntentForPackage(pkg);
        if (chats != null && start(chats)) {
            Toast.makeText(this,
                    name == null ? "בחרו את הקבוצה" : "בחרו את \"" + name + "\"",
                    Toast.LENGTH_LONG).show();
            done("chats");
            return;
        }
        Toast.makeText(this, "לא הצלחנו לפתוח את וואטסאפ", Toast.LENGTH_LONG).show();
        done("failed");
    }

    private boolean sendPending(PendingIntent pending) {
        try {
            Bundle launch = null;
            // On API 34 and later, the options let this send start an activity from the
            // background. Older versions pass no options bundle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                launch = options.toBundle();
            }
            pending.send(this, 0, null, null, null, null, launch);
            return true;
        } catch (PendingIntent.CanceledException | RuntimeException expired) {
            return false;
        }
    }

    private boolean openDirect() {
        // Builds a text/plain send carrying the jid as an extra, and on API 29 and later also as
        // the shortcut id, with empty text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(pkg);
        intent.putExtra("jid", jid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.putExtra(Intent.EXTRA_SHORTCUT_ID, jid);
        }
        intent.putExtra(Intent.EXTRA_TEXT, "");

        List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(intent, 0);
        if (handlers == null || handlers.isEmpty()) return false;
        // Falls back to the first resolved handler, but prefers one whose class name contains
        // "ContactPicker".
        String target = handlers.get(0).activityInfo.name;
        for (ResolveInfo handler : handlers) {
            if (handler.activityInfo != null && handler.activityInfo.name.contains("ContactPicker")) {
                target = handler.activityInfo.name;
                break;
            }
        }
        // Naming the class explicitly makes the intent go straight to the chosen handler instead
        // of a chooser.
        intent.setClassName(pkg, target);
        return start(intent);
    }

    private boolean start(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    private void done(String result) {
        NativeSettings.recordAttempt(this, result);
        finishQuietly();
    }

    private void finishQuietly() {
        finish();
        overridePendingTransition(0, 0);
    }

    private static String trimmed(String value, int max) {
        if (value == null) return null;
        String clean = value.trim();
        if (clean.isEmpty()) return null;
        // Example: a 150-character name after trimming keeps its first 120 characters.
        return clean.length() > max ? clean.substring(0, max) : clean;
    }
}
