/*
 * Checks the plugin registry in PluginUtils and several plugins reached through it, reading
 * results back as "code json" strings via result(code). The registry test traces one recording
 * plugin through loading, request-code routing, lifecycle registration, unloading and Destroy. The
 * other tests drive PluginLinkedME's stored link, PluginTalkingData's calls as they appear in the
 * log, and the Google plugin's sign-in and token commands with and without Play services
 * installed. The last test checks that a token refresh lands in shared preferences.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.velverel.plugin.InterfacePlugin.ActivityLifeCycle;

import com.google.android.gms.iid.InstanceID;
import com.velverel.plugin.coz2.DownloadService.MyInstanceIDListenerService;

import game.GameTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PluginsTest extends GameTestBase {

    /** A plugin that notes what reaches it. */
    public static class Recorder implements InterfacePlugin {
        /**
         * Static, so every instance writes to one list; it outlives each test, so the test clears
         * it before use.
         */
        static final List<String> heard = new ArrayList<String>();
        public void setDebugMode(boolean bDebug) {}
        public void changeConfigs(JSONObject params) {}
        public int getPluginFunc() { return 0; }
        public String getPluginInfo() { return "Recorder"; }
        public void sendCommand(int requestCode, int commandType, JSONObject commandParams) {}
        public void onActivityResult(int requestCode, int resultCode, Intent data) { heard.add("result " + requestCode); }
        public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) { heard.add(lifeCycle.name()); }
    }

    /**
     * Slash-separated, with $ for the nested class, the form loadPlugin takes.
     */
    private static final String RECORDER = "com/velverel/plugin/PluginsTest$Recorder";

    private static List<String> talkingData() {
        return ShadowLog.getLogsForTag("TalkingData").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void registryLoadsRoutesResultsAndLifeCycles() {
        PluginUtils utils = PluginUtils.getInstance();
        Recorder.heard.clear();
        InterfacePlugin recorder = PluginUtils.loadPlugin(RECORDER);
        // loadPlugin caches: a second load returns the same instance, and an unknown name gives
        // null.
        assertSame(recorder, PluginUtils.loadPlugin(RECORDER));
        assertNull(PluginUtils.loadPlugin("com/velverel/plugin/NoSuchPlugin"));

        int first = utils.registerRequestCode(recorder, 500);
        // The first code still holds 500's slot, so the next registration of the same base gets
        // 501.
        assertEquals(501, utils.registerRequestCode(recorder, 500));
        // The registered code is routed back to the recorder as its base 500, and the call reports
        // it handled.
        assertTrue(utils.onActivityResult(first, Activity.RESULT_OK, null));
        assertEquals(List.of("result 500"), Recorder.heard);
        utils.registerLifeCycle(RECORDER);
        // Once registered for lifecycles the recorder hears every activity result, adding a second
        // "result 500", yet the call reports false: first no longer maps to a plugin, and 500 is
        // free again on the next line.
        assertFalse(utils.onActivityResult(first, Activity.RESULT_OK, null));
        assertEquals(500, utils.registerRequestCode(recorder, 500));

        // Pause reaches the recorder only through its lifecycle registration.
        controller.pause();
        assertEquals(List.of("result 500", "result 500", "Pause"), Recorder.heard);
        // A lifecycle-registered plugin stays cached after unloadPlugin, while PluginLinkedME
        // below is rebuilt.
        PluginUtils.unloadPlugin(recorder);
        assertSame(recorder, PluginUtils.loadPlugin(RECORDER));
        PluginUtils.notifyDownStack();
        // notifyDownStack marks the activity's own intent with a boolean extra.
        assertTrue(activity.getIntent().getBooleanExtra("isDownStack", false));

        InterfacePlugin linkedMe = PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME");
        PluginUtils.unloadPlugin(linkedMe);
        assertNotSame(linkedMe, PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME"));
        // The last thing the recorder hears is Destroy, after which the cache no longer returns
        // it.
        utils.onLifeCycle(ActivityLifeCycle.Destroy, null);
        assertEquals("Destroy", Recorder.heard.get(Recorder.heard.size() - 1));
        assertNotSame(recorder, PluginUtils.loadPlugin(RECORDER));
    }

    @Test
    public void linkedMeAnswersStoredLinkAndSetsImmediateOnResume() {
        PluginLinkedME linkedMe = (PluginLinkedME) PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME");
        // Command type 5 returns the stored link; with none stored the answer is code 4.
        linkedMe.sendCommand(1, 5, null);
        assertEquals("4 null", result(1));
        linkedMe.setJsonStr("{\"code\":\"42\"}");
        // An unparsable string leaves the previously stored JSON in place.
        linkedMe.setJsonStr("not json");
        linkedMe.sendCommand(2, 5, null);
        assertEquals("0 {\"code\":\"42\"}", result(2));
        // Other command types fail with code 4 without clearing the stored link.
        linkedMe.sendCommand(3, 0, null);
        assertEquals("4 null", result(3));
        linkedMe.sendCommand(4, 5, null);
        assertEquals("0 {\"code\":\"42\"}", result(4));

        controller.pause().resume();
        assertTrue(ShadowLog.getLogsForTag("LinkedME").stream().anyMatch(l -> l.msg.equals("setImmediate true")));
    }

    @Test
    public void talkingDataPassesCallsOn() throws Exception {
        InterfacePlugin td = PluginUtils.loadPlugin("com/velverel/plugin/PluginTalkingData");
        // Create logs init exactly once.
        td.onLifeCycle(ActivityLifeCycle.Create, null);
        assertEquals(1, talkingData().stream().filter(m -> m.startsWith("init")).count());
        ShadowLog.clear();
        String[] calls = {
            "{callKey:0,uid:'u1',sid:'s1',aType:'Anonymous',level:3}",
            "{callKey:0,uid:'u2',sid:'s2',aType:'facebook',level:4}",
            "{callKey:1,number:5,reason:'quest'}",
            "{callKey:2,item:'sword',itemNumber:2,itemPrice:9.5}",
            "{callKey:3,item:'potion',itemNumber:1}",
            "{callKey:4,taskType:'Begin',missionId:'m1'}",
            "{callKey:4,taskType:'Completed',missionId:'m1'}",
            "{callKey:4,taskType:'Failed',missionId:'m2',cause:'boss'}",
            "{callKey:5,eventId:'open',params:{shop:'gems'}}",
        };
        // Request code -1 and command type 3 carry each call; callKey picks the kind of call.
        for (String call : calls) td.sendCommand(-1, 3, new JSONObject(call));
        controller.pause().resume();
        // The second account call only changes the level, since the account stays u1, and
        // "Anonymous" is logged as TYPE3. Missions log begin, completed and failed with a cause,
        // event params print as a map, and pause and resume log the activity's class name.
        assertEquals(List.of("setAccount u1", "setGameServer u1 s1", "setAccountType u1 TYPE3", "setLevel u1 3",
                "setLevel u1 4", "onReward 5.0 quest", "onPurchase sword 2 9.5", "onUse potion 1",
                "onBegin m1", "onCompleted m1", "onFailed m2 boss", "onEvent open {shop=gems}",
                "onPause com.dramerix.coz2c1.Coz2cActivity", "onResume com.dramerix.coz2c1.Coz2cActivity"),
                talkingData());
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Registers a package under Play services' name with the package manager.
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    /** The sign-in screen's result, as the host hands it back; id null for no account. */
    private void finishSignIn(int resultCode, String id) {
        // The sign-in must be the next activity started for a result; its request code routes the
        // answer back.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        activity.onActivityResult(signIn.requestCode, resultCode,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id));
        // Runs work the result posted to the main looper before the caller checks answers.
        idle();
    }

    @Test
    public void googleWithoutPlayServicesFailsOrOffersInstallThenReplays() throws Exception {
        InterfacePlugin google = PluginUtils.loadPlugin("com/velverel/plugin/PluginGooglePlus");
        google.changeConfigs(new JSONObject("{SenderId:'1234'}"));
        google.sendCommand(1, 4, null);
        // Without Play services both sign-in and token commands fail with code 1.
        assertEquals("4 {\"code\":1}", result(1));
        google.sendCommand(2, 3, new JSONObject("{init:true}"));
        assertEquals("4 {\"code\":1}", result(2));

        // With click:true the sign-in shows a dialog offering the install instead of failing.
        google.sendCommand(3, 4, new JSONObject("{click:true}"));
        idle();
        // A token command while the sign-in waits on the dialog fails alone; the sign-in is replayed.
        google.sendCommand(4, 3, new JSONObject("{init:true}"));
        assertEquals("4 {\"code\":1}", result(4));
        // Accepting starts the install screen for a result; installing the package before
        // returning it lets the pending sign-in replay and answer command 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        installPlayServices();
        activity.onActivityResult(install.requestCode, Activity.RESULT_OK, null);
        finishSignIn(Activity.RESULT_OK, "g-77");
        assertEquals("0 {\"id\":\"g-77\"}", result(3));
    }

    @Test
    public void googleSignInAndTokensWithPlayServices() throws Exception {
        installPlayServices();
        InterfacePlugin google = PluginUtils.loadPlugin("com/velverel/plugin/PluginGooglePlus");
        // Before a sender id is configured, each command fails and frees its slot.
        String[] early = {"{}", "{logout:true}", "{signout:true}"};
        // Request codes 11 to 13 each fail with code 1.
        for (int i = 0; i < 3; i++) {
            google.sendCommand(11 + i, 4, new JSONObject(early[i]));
            assertEquals("4 {\"code\":1}", result(11 + i));
        }
        google.sendCommand(14, 3, new JSONObject("{init:true}"));
        assertEquals("4 {\"code\":1}", result(14));
        google.sendCommand(15, 3, new JSONObject("{delete:true}"));
        assertEquals("4 {\"code\":1}", result(15));
        google.changeConfigs(new JSONObject("{SenderId:'1234'}"));
        google.sendCommand(1, 4, null);
        idle();
        // A second sign-in while the first waits on its screen gets code 2 at once.
        google.sendCommand(2, 4, null);
        assertEquals("2 null", result(2));
        // A successful result without an account id fails the first sign-in with code 2 in its
        // JSON.
        finishSignIn(Activity.RESULT_OK, null);
        assertEquals("4 {\"code\":2}", result(1));
        google.sendCommand(3, 4, null);
        idle();
        // A cancelled sign-in answers code 2 with no JSON.
        finishSignIn(Activity.RESULT_CANCELED, null);
        assertEquals("2 null", result(3));
        google.sendCommand(4, 4, new JSONObject("{logout:true}"));
        assertEquals("0 null", result(4));
        google.sendCommand(5, 4, new JSONObject("{signout:true}"));
        assertEquals("0 null", result(5));

        // A second token request while the first is outstanding gets code 2; the first then
        // answers 0 with a token of at least 16 word characters.
        google.sendCommand(6, 3, new JSONObject("{init:true}"));
        google.sendCommand(7, 3, new JSONObject("{init:true}"));
        assertEquals("2 null", result(7));
        String token = result(6);
        assertTrue(token.matches("0 \\w{16,}"));
        google.sendCommand(8, 3, new JSONObject("{delete:true}"));
        // Deleting answers with the same line as the token request, token included.
        assertEquals(token, result(8));
        google.sendCommand(9, 3, null);
        // Null parameters give code 1 with code 2 in the JSON.
        assertEquals("1 {\"code\":2}", result(9));
    }

    @Test
    public void tokenRefreshHandsTheNewTokenToAppsFlyer() throws Exception {
        installPlayServices();
        // Starting the listener with the InstanceID action runs the refresh.
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        // The token fetched afterwards must equal the one saved under afUninstallToken.
        String token = InstanceID.getInstance(activity).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        idle();
        assertEquals(token, activity.getSharedPreferences("appsflyer-data", 0).getString("afUninstallToken", null));
    }
}
