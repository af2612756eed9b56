/*
 * Builds a setup screen entirely in code: onCreate creates one scrolling right-to-left column, and
 * render rebuilds every child of it on each onResume from NativeSettings and GroupIntents. The
 * helpers append views to root (or to a given card) in call order, so the screen reads top to
 * bottom in the order render calls them. Every launch goes through safeStart, which turns a
 * missing or forbidden target into a false result instead of a crash. The direct-open checkbox
 * writes its setting as soon as it changes, with no save step.
 */
package com.welnefen.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Setup screen for opening WhatsApp groups natively. Shows the notification
 * access status, the direct-open toggle and the groups seen so far in
 * notifications; tapping one tries to open that group.
 */
public class SetupActivity extends Activity {

    private static final int BLUE = Color.parseColor("#0369A1");
    private static final int TEXT = Color.parseColor("#0F172A");
    private static final int MUTED = Color.parseColor("#475569");

    /**
     * Created once in onCreate and must exist before render or any helper runs; helpers that take
     * no parent append here.
     */
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#E0F2FE"));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#EAF6FD"));
        scroll.setFitsSystemWindows(true);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Forced right-to-left so START gravity and child order follow the Hebrew text whatever
        // the device locale.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = dp(18);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering here rather than in onCreate means coming back from the system
        // notification-access page redraws with the new status.
        render();
    }

    private void render() {
        // Clearing first keeps repeated resumes from stacking duplicate cards.
        root.removeAllViews();
        // Read once per pass so the status line, the button label and the empty-list text all
        // agree.
        boolean access = NativeSettings.hasNotificationAccess(this);

        title("👥 פתיחת קבוצות וואטסאפ");
        text("כשלוחצים על שם הקבוצה בכרטיס נסיעה, ציטבוט פותחת את הקבוצה עצמה בוואטסאפ – גם בלי קישור הזמנה.", MUTED);

        // Layer 1: notification access
        LinearLayout nCard = card();
        heading(nCard, "1. גישה להתראות");
        text(nCard, access
                ? "✅ פעיל. כל קבוצה שהגיעה ממנה התראה בוואטסאפ תיפתח ישר."
                : "❌ כבוי. בלי זה ציטבוט לא יודעת לאיזה צ'אט לקפוץ.", TEXT);
        text(nCard, "ציטבוט קוראת רק התראות של וואטסאפ, ורק כדי לזכור איך פותחים כל קבוצה. תוכן ההודעות לא נשמר ושום דבר לא יוצא מהטלפון.", MUTED);
        button(nCard, access ? "פתיחת ההגדרה (לבדיקה / כיבוי)" : "🔔 הפעלת גישה להתראות",
                v -> openNotificationAccess());
        // On Android 13+ an app installed from a file needs "Allow restricted
        // settings" before notification access can be switched on, so spell
        // out where to find it.
        if (!access && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            text(nCard, "⚠️ כתוב \"הגדרה מוגבלת\" ואי אפשר להדליק? זה כי האפליקציה הותקנה מקובץ. לוחצים למטה על \"פרטי האפליקציה\" ← ⋮ (שלוש נקודות למעלה) ← \"אישור הגדרות מוגבלות\" (Allow restricted settings), ואז חוזרים לכפתור שלמעלה.", MUTED);
            button(nCard, "פרטי האפליקציה", v ->
                    safeStart(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()))));
        }

        // Layer 2: the no-notification-required direct flow
        LinearLayout dCard = card();
        heading(dCard, "2. שיטה ישירה (גם בלי התראה)");
        CheckBox direct = new CheckBox(this);
        direct.setText("לפתוח לפי המזהה של הקבוצה כשאין התראה ממנה");
        direct.setTextColor(TEXT);
        direct.setTextSize(15);
        direct.setChecked(NativeSettings.directEnabled(this));
        // The listener is attached after setChecked, so loading the stored value does not fire a
        // write back.
        direct.setOnCheckedChangeListener((b, on) -> NativeSettings.setDirectEnabled(this, on));
        dCard.addView(direct);
        text(dCard, "אם במקום הקבוצה נפתחת רשימת \"שלח אל…\" של וואטסאפ – כבו את זה.", MUTED);

        // Layer 3: per-group test mode
        LinearLayout tCard = card();
        heading(tCard, "3. בדיקה");
        // At most 12 entries are listed, while groupCount in the heading can be larger, e.g.
        // "(20)" above 12 buttons.
        List<GroupIntents.Entry> entries = GroupIntents.recent(12);
        if (entries.isEmpty()) {
            text(tCard, access
                    ? "עוד לא הגיעה התראה מקבוצה מאז שהאפליקציה רצה. כשתגיע הודעה בקבוצה – היא תופיע כאן."
                    : "אחרי הפעלת הגישה להתראות יופיעו כאן הקבוצות שמהן הגיעו התראות.", MUTED);
        } else {
            text(tCard, "קבוצות שזוהו (" + GroupIntents.groupCount() + "). לחיצה = פתיחה בוואטסאפ:", MUTED);
            for (GroupIntents.Entry entry : entries) {
                // Falls back to the JID when no name was captured; entries from the business
                // package get a briefcase suffix.
                String label = (entry.name != null ? entry.name : entry.jid)
                        + (WhatsApp.BUSINESS.equals(entry.pkg) ? "  💼" : "");
                button(tCard, label, v -> {
                    Uri.Builder b = new Uri.Builder().scheme("welnefen").authority("group")
                            .appendQueryParameter("pkg", entry.pkg);
                    if (entry.jid != null) b.appendQueryParameter("jid", entry.jid);
                    if (entry.name != null) b.appendQueryParameter("name", entry.name);
                    safeStart(new Intent(Intent.ACTION_VIEW, b.build(), this, OpenGroupActivity.class));
                });
            }
        }
        // Shown only after some open has been recorded; lastAt is formatted relative to now, e.g.
        // "5 minutes ago".
        String last = NativeSettings.lastMethod(this);
        if (last != null) {
            text(tCard, "פתיחה אחרונה: " + methodLabel(last)
                    + " (" + DateUtils.getRelativeTimeSpanString(NativeSettings.lastAt(this)) + ")", MUTED);
        }

        // Added to root after the three cards, so it sits below them rather than inside the test
        // card.
        button(root, "↩ חזרה לציטבוט", v -> finish());
        text("גרסת האפליקציה: " + versionName(), MUTED);
    }

    /**
     * Any key other than the four listed is shown as a failed open.
     */
    private static String methodLabel(String m) {
        switch (m) {
            case "notification": return "🔔 מההתראה";
            case "direct": return "🎯 שיטה ישירה";
            case "chats": return "📋 רשימת הצ'אטים";
            case "link": return "🔗 קישור הזמנה";
            default: return "✗ לא הצליח";
        }
    }

    /**
     * Tries three steps in turn: this listener's own detail page, then the general listener list,
     * then a toast telling the user where to look.
     */
    private void openNotificationAccess() {
        // Android 11+ lets us deep-link straight to *this* service's page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent detail = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            // The component is passed in flattened string form, which is what this extra is read
            // as.
            detail.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    NativeSettings.listener(this).flattenToString());
            // Returns only when the launch succeeded; otherwise it falls through to the general
            // list.
            if (safeStart(detail)) return;
        }
        if (!safeStart(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))) {
            Toast.makeText(this, "פתחו בהגדרות הטלפון: \"גישה להתראות\"", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only ActivityNotFoundException and SecurityException are caught; any other failure still
     * propagates to the click handler.
     */
    private boolean safeStart(Intent i) {
        try {
            startActivity(i);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * Any failure reading the package info shows "?" instead of a version.
     */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    // --- View helpers ---

    private LinearLayout card() {
        // Creates a white rounded card, appends it to root itself at full width and content
        // height, and returns it so callers can fill it.
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        int p = dp(14);
        l.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), Color.parseColor("#BAE6FD"));
        l.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        root.addView(l, lp);
        return l;
    }

    private void title(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(22);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(TEXT);
        t.setGravity(Gravity.START);
        root.addView(t);
    }

    private void heading(LinearLayout card, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(17);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(TEXT);
        card.addView(t);
    }

    /**
     * Overload that targets root, used for the title-level text outside the cards.
     */
    private void text(String s, int color) {
        text(root, s, color);
    }

    private void text(LinearLayout parent, String s, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(15);
        t.setTextColor(color);
        t.setLineSpacing(0, 1.15f);
        t.setPadding(0, dp(6), 0, dp(2));
        parent.addView(t);
    }

    private void button(LinearLayout parent, String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        // Keeps labels exactly as written instead of the platform's default upper-casing.
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BLUE);
        bg.setCornerRadius(dp(10));
        b.setBackground(bg);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        parent.addView(b, lp);
    }

    /**
     * Converts density-independent units to pixels with rounding, e.g. dp(14) at density 1.5 gives
     * 21 and dp(18) at density 2.0 gives 36.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
