/*
 * Starts the app on Robolectric, its host here, doing the system's part and no more. Without a
 * link it resolves com.welnefen.app's launcher intent through the package manager, starts that
 * activity and prints the texts its screen shows, in order. Given a link (-Dlink=welnefen://...),
 * it sends it as an ACTION_VIEW intent resolved through the manifest's filter, lets the main
 * looper run past the listener wait, and prints the method NativeSettings recorded and the intent
 * that was started.
 *
 * WhatsApp is a plain stand-in here: com.whatsapp registered in Robolectric's package manager
 * with one launcher activity, and nothing else of it.
 */
package com.welnefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName whatsApp = new ComponentName(WhatsApp.REGULAR, "com.whatsapp.Main");
        shadowOf(pm).addActivityIfNotPresent(whatsApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(whatsApp, launcher);

        String link = System.getProperty("link", "");
        if (link.isEmpty()) {
            Activity screen = launch(pm.getLaunchIntentForPackage(app.getPackageName()));
            print(screen.findViewById(android.R.id.content));
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.setComponent(pm.resolveActivity(view, 0).getComponentInfo().getComponentName());
        launch(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println("method: " + NativeSettings.lastMethod(app));
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
