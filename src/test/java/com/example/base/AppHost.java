package com.example.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, as the README's start command does: Robolectric launches the
 * launcher activity with HTTP going through the stand-in backend on 127.0.0.1 (port from
 * -Dapp.proxyPort, 8080 by default), follows the screens it opens, and prints the one it lands on.
 * Not a test of the suite: its name is outside Surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void launch() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("app.proxyPort", "8080"));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        // Lets the screen's first requests come back before it is printed.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : AppHarness.texts(activity.getWindow().getDecorView())) {
            if (!text.isEmpty()) System.out.println("  " + text);
        }
    }
}
