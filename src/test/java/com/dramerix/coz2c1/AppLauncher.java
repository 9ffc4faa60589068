package com.dramerix.coz2c1;

import android.content.Intent;
import android.os.Looper;

import com.microquation.linkedme.android.util.LinkProperties;
import com.velverel.lib.VelverelActivity;

import game.ShadowVelverelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start (Android's, here Robolectric's): launches Coz2cActivity; given
 * -Dlink=k1=v1,k2=v2 it hands that deep link to MiddleActivity as the LinkedME SDK does and
 * launches the activity that one starts. Then it runs the GL thread and prints what the game got.
 * Run with: mvn -q test -Dtest=AppLauncher [-Dlink=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        // The plain start, as from the launcher icon.
        Robolectric.buildActivity(Coz2cActivity.class).setup();
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            LinkProperties properties = new LinkProperties();
            // Pairs are split on commas, so no key or value can hold one.
            for (String pair : link.split(",")) {
                // Split on the first = only, so a value may hold =; a key with none gets an empty
                // value.
                String[] kv = pair.split("=", 2);
                properties.addControlParameter(kv[0], kv.length > 1 ? kv[1] : "");
            }
            Intent deepLink = new Intent().putExtra("lmLinkProperties", properties);
            MiddleActivity middle = Robolectric.buildActivity(MiddleActivity.class, deepLink).setup().get();
            Intent next = shadowOf(middle).getNextStartedActivity();
            System.out.println("MiddleActivity started " + next.getComponent().getClassName());
            // The activity MiddleActivity asked for is launched with its intent, as the system
            // would.
            Robolectric.buildActivity(Coz2cActivity.class, next).setup();
        }
        // Runs posted main-thread work so the game's calls are recorded before printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("device info: " + VelverelActivity.getDeviceInfo());
        System.out.println("the game received:");
        for (String call : ShadowVelverelActivity.CALLS) System.out.println("  " + call);
    }
}
