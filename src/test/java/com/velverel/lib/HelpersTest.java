/*
 * Drives the helpers the game calls in VelverelActivity and StaticUtil against Robolectric's
 * shadow services, and checks what they hand to Android or report back to the game. Where a helper
 * posts work to the UI thread, the test calls idle before looking. Intents resolve only once
 * handle registers a handler, so the same call can be tried with and without an app to take it.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dramerix.coz2c1.R;

import game.GameTestBase;
import game.ShadowVelverelActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HelpersTest extends GameTestBase {

    /**
     * Makes intents with this action and exact URI resolve to a made-up handler app; until then
     * the package manager finds nothing for them.
     */
    private void handle(String uri, String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app.for." + uri.split(":")[0];
        info.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), info);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openUrlOpensFacebookAppOrLinkAndMailAndClipboard() {
        String fb = "https://www.facebook.com/profile.php?id=123";
        // With no handler registered, neither a plain word, a web URL nor a mail address starts
        // any activity.
        VelverelActivity.openURL("notification");
        VelverelActivity.openURL("https://example.com/");
        VelverelActivity.sendEmail("a@b.c", "s", "t");
        assertNull(nextStarted());

        // Once handled, the profile URL and the web URL each open as themselves.
        handle(fb, Intent.ACTION_VIEW);
        handle("https://example.com/", Intent.ACTION_VIEW);
        VelverelActivity.openURL(fb);
        assertEquals(fb, nextStarted().getDataString());
        VelverelActivity.openURL("https://example.com/");
        assertEquals("https://example.com/", nextStarted().getDataString());
        // When an app also answers the app-scheme page link built from the profile's id 123,
        // openURL prefers that link over the web URL.
        handle("fb://page/123", Intent.ACTION_VIEW);
        VelverelActivity.openURL(fb);
        assertEquals("fb://page/123", nextStarted().getDataString());

        handle("mailto:a@b.c", Intent.ACTION_SENDTO);
        VelverelActivity.sendEmail("a@b.c", "s", "t");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.c", mail.getDataString());
        assertEquals("s", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("t", mail.getStringExtra(Intent.EXTRA_TEXT));

        // idle runs any work the helper posted before the clipboard is read.
        VelverelActivity.pasteBoardString("copied");
        idle();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void networkStateByType() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives 0; the loop checks that mobile, wifi and ethernet map to 1, 2
        // and 3.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, VelverelActivity.checkNetworkState());
        int[][] types = {{ConnectivityManager.TYPE_MOBILE, 1}, {ConnectivityManager.TYPE_WIFI, 2},
                {ConnectivityManager.TYPE_ETHERNET, 3}};
        for (int[] t : types) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    t[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(t[1], VelverelActivity.checkNetworkState());
        }
    }

    @Test
    public void alertsShowAndReportTheChoiceToTheGame() {
        // Three labels fill the positive, negative and neutral buttons; the alert can't be
        // cancelled, and the negative button only closes it, so the game hears nothing.
        VelverelActivity.showAlert("T", "M", 9, "OK,No,Later", 3, "x");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(alert).getTitle());
        assertEquals("M", shadowOf(alert).getMessage());
        assertFalse(shadowOf(alert).isCancelable());
        assertEquals("Later", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ShadowVelverelActivity.CALLS.isEmpty());
        VelverelActivity.showAlert("T", "M", 9, "OK,No,Later", 3, "x");
        idle();
        // The positive button, the first label, reports callback 3, item 9 and the string x to the
        // game.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("x", await("sendEvent 3 9 "));

        // A list in the JSON shows items, and choosing index 1 reports 1 to alertCallback; with
        // msg it shows a message, and a button reports its DialogInterface constant,
        // BUTTON_POSITIVE here.
        VelverelActivity.showAlertJson("{\"title\":\"J\",\"buttons\":[\"A\",\"B\"],\"list\":[\"one\",\"two\"]}");
        idle();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("two", shadowOf(alert).getItems()[1]);
        shadowOf(alert).clickOnItem(1);
        assertEquals("", await("alertCallback 1"));
        VelverelActivity.showAlertJson("{\"title\":\"J\",\"buttons\":[\"A\"],\"msg\":\"hi\"}");
        idle();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hi", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("", await("alertCallback " + DialogInterface.BUTTON_POSITIVE));

        // Unparseable JSON shows no dialog, so the latest is still the previous alert.
        VelverelActivity.showAlertJson("{\"title\":\"broken\"");
        idle();
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Opens the Shop page with the given close URL and returns the dialog's WebView, the first
     * child of its content view.
     */
    private WebView showWebView(String closeUrl) {
        VelverelActivity.showWebView("Shop", "https://shop.example/", closeUrl);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Shop", shadowOf(dialog).getTitle());
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void webViewLoadsAndClosesAtCloseUrl() {
        WebView web = showWebView("https://shop.example/done");
        assertEquals("https://shop.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pages other than the close URL load in place; the close URL followed by a query closes
        // the dialog.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/item"));
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/done?ok=1"));
        assertFalse(dialog.isShowing());

        // With an empty close URL nothing closes the dialog, not even the earlier close URL.
        web = showWebView("");
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/done"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void permissionCallbacksAndDeviceIds() throws Exception {
        final List<String> heard = new ArrayList<String>();
        StaticUtil.ZbPermissionCallback callback = new StaticUtil.ZbPermissionCallback() {
            public void permissionSuccess(int code) { heard.add("ok " + code); }
            public void permissionFail(int code) { heard.add("fail " + code); }
        };
        // The request reaches the activity with READ_PHONE_STATE_CODE; results then go to the
        // callback, granted to permissionSuccess and denied or empty to permissionFail, each with
        // the result's request code.
        StaticUtil.requestPermission(activity, new String[] {Manifest.permission.READ_PHONE_STATE},
                StaticUtil.READ_PHONE_STATE_CODE, callback);
        assertEquals(StaticUtil.READ_PHONE_STATE_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        activity.onRequestPermissionsResult(10, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(10, perms, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(10, perms, new int[0]);
        assertEquals(List.of("ok 10", "fail 10", "fail 10"), heard);

        // For this ANDROID_ID, getDeviceId returns a generated id starting with UU and gives the
        // same one again; any other ANDROID_ID comes back unchanged.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String kept = StaticUtil.getDeviceId(activity);
        assertTrue(kept.startsWith("UU"));
        assertEquals(kept, StaticUtil.getDeviceId(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abcdef0123456789");
        assertEquals("abcdef0123456789", StaticUtil.getDeviceId(activity));

        // With prefs cleared, storage mounted and write permission granted, getUUID creates an id
        // and stores it both in a hidden file under Downloads and in the prefs; after the prefs
        // are cleared again it still returns that id, which it can get back from the file.
        SharedPreferences p = activity.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
        p.edit().clear().commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String uuid = StaticUtil.getUUID(activity);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                ".com.velverel.externals");
        assertEquals(uuid, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(uuid, p.getString("uuid", null));
        p.edit().clear().commit();
        assertEquals(uuid, StaticUtil.getUUID(activity));
    }

    @Test
    public void localNotificationsChainAndClear() throws Exception {
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences p = activity.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
        // Posting at 100 and then 200 leaves the alarm for later, the soonest; posting at 50 moves
        // the next alarm to soon. The stored list keeps the text after a tab, with latest in n0
        // and soon in n2.
        VelverelActivity.postNotification(100, "later");
        VelverelActivity.postNotification(200, "latest");
        assertEquals("later", shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent()
                .getStringExtra("content"));
        VelverelActivity.postNotification(50, "soon");
        assertTrue(p.getString("n0", "").endsWith("\tlatest"));
        assertTrue(p.getString("n2", "").endsWith("\tsoon"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("soon", fired.getStringExtra("content"));

        // Firing soon's alarm shows it under the app name with the notification icon, schedules
        // later as the next alarm with its title and num 1, and leaves a count n of 2.
        new LocalNotificationReceiver().onReceive(activity, fired);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(0);
        assertEquals("coz2c1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("soon", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.notify_icon, shown.getSmallIcon().getResId());
        Intent next = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("later", next.getStringExtra("content"));
        assertEquals("coz2c1", next.getStringExtra("title"));
        assertEquals(1, next.getIntExtra("num", 0));
        assertEquals(2, p.getInt("n", 0));

        // An intent with a class extra naming another activity adds no notification.
        new LocalNotificationReceiver().onReceive(activity, new Intent(next).putExtra("class", "other.Activity"));
        assertEquals(1, shadowOf(nm).size());

        // Clearing cancels the pending alarm, removes shown notifications and deletes the stored
        // count and list.
        VelverelActivity.clearLocalNotification();
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        assertEquals(0, shadowOf(nm).size());
        assertFalse(p.contains("n") || p.contains("n0"));
    }
}
