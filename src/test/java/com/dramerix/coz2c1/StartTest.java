/*
 * Checks one start of the game end to end. The device info JSON has every expected key, names the
 * app coz2c1 and carries the same id as getDeviceId_2, and TalkingData has logged its init line. A
 * LinkedME link handed to MiddleActivity starts Coz2cActivity and finishes MiddleActivity, and the
 * game receives event 5 with the link's parameters.
 */
package com.dramerix.coz2c1;

import android.content.Intent;

import com.microquation.linkedme.android.util.LinkProperties;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import game.GameTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends GameTestBase {

    @Test
    public void startGathersDeviceInfoInitialisesTalkingDataAndHandsOnADeepLink() throws Exception {
        JSONObject info = new JSONObject(VelverelActivity.getDeviceInfo());
        for (String key : new String[] {"platform", "country", "language", "model", "version", "name", "deviceId"}) {
            assertTrue(key, info.has(key));
        }
        assertEquals("coz2c1", info.getString("name"));
        assertEquals(VelverelActivity.getDeviceId_2(), info.getString("deviceId"));
        assertTrue(ShadowLog.getLogsForTag("TalkingData").stream()
                .anyMatch(l -> l.msg.equals("init COZ2C1-TD-APP-ID GooglePlay")));

        LinkProperties link = new LinkProperties().addControlParameter("code", "42");
        link.setLMNewUser(true);
        MiddleActivity middle = Robolectric.buildActivity(MiddleActivity.class,
                new Intent().putExtra("lmLinkProperties", link)).setup().get();
        Intent started = shadowOf(middle).getNextStartedActivity();
        assertEquals(Coz2cActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(middle.isFinishing());

        JSONObject sent = new JSONObject(await("sendEvent 5 5 "));
        assertEquals("42", sent.getString("code"));
        // setLMNewUser(true) reaches the game as the string "true" under isNewInstall, beside the
        // code parameter 42.
        assertEquals("true", sent.getString("isNewInstall"));
        // Command 5 to the LinkedME plugin, sent as request 7, is answered with code 0 and the
        // same JSON the game got.
        PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME").sendCommand(7, 5, null);
        assertEquals("0 " + sent, result(7));
    }
}
