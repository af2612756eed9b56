/*
 * Holds the two WhatsApp package names and stateless static checks over them: whether a package is
 * one of them, whether it is installed, which one to use given a preference, and whether a string
 * has the shape of a group JID.
 */
package com.welnefen.app;

import android.content.Context;
import android.content.pm.PackageManager;

/** WhatsApp constants shared across the native layer. */
final class WhatsApp {

    static final String REGULAR = "com.whatsapp";
    static final String BUSINESS = "com.whatsapp.w4b";
    /** Fallback order when the preferred package isn't installed. */
    static final String[] PACKAGES = {REGULAR, BUSINESS};

    private WhatsApp() {}

    static boolean isWhatsApp(String pkg) {
        return REGULAR.equals(pkg) || BUSINESS.equals(pkg);
    }

    /**
     * True whenever PackageManager resolves the package; any NameNotFoundException means not
     * installed.
     */
    static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** First of the WhatsApp packages installed here (given package preferred), or null. */
    static String installed(Context context, String preferred) {
        // Any preference that is not a WhatsApp package, null included, becomes REGULAR; e.g. "x"
        // with only business installed checks REGULAR, then the loop returns BUSINESS.
        if (!isWhatsApp(preferred)) preferred = REGULAR;
        if (isInstalled(context, preferred)) return preferred;
        for (String p : PACKAGES) {
            if (isInstalled(context, p)) return p;
        }
        return null;
    }

    /** Loose group-JID pattern: "12345-1699…@g.us" or "1203…@g.us". */
    static boolean isGroupJid(String jid) {
        return jid != null && jid.matches("[0-9]{5,40}(-[0-9]{5,20})?@g\\.us");
    }
}
