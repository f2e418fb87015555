/*
 * Runs a launch rather than checking one: it takes the launcher intent from the manifest, adds a
 * deep link when the "link" system property is set, and takes MainActivity through setup. It then
 * prints the push registration request the launch started and the link the activity read.
 */
package com.alnolia.wordroyale;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android launches MainActivity from the manifest's launcher entry, here in Robolectric
 * with the Unity stand-in. Run with `mvn -q test -Dtest=LaunchExample [-Dlink=...]`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() {
        // Robolectric's log, including the Unity messages, is sent to standard output so the run
        // shows it.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        Intent launchIntent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            launchIntent.setData(Uri.parse(link));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
        Intent request = shadowOf(application).getNextStartedService();
        System.out.println("push registration request: " + request + " sender=" + request.getStringExtra("sender"));
        System.out.println("geturl() = " + activity.geturl());
    }
}
