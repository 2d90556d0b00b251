/*
 * Results reach the game as framed strings in UnityPlayer.MESSAGES, of the form key:length:json,
 * and the tests compare that list whole. So setUp clears the list and the facade's static activity
 * before each test, then initializes with null so the facade takes UnityPlayer.currentActivity.
 * Permission and dialog answers arrive later, so those tests drain or advance the main looper
 * before checking. Alarms and notifications are read back through Robolectric's shadows, and the
 * shadows also play the store app, browser, network and telephony.
 */
package com.zaltatra.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;
import com.zaltatra.library.model.Response;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * Each job as the game calls it: through MainFacade, initialized with null on UnityPlayer's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFacadeTest {
    /**
     * These are the JSON the game gets for a yes or a no. Each is 18 characters long, which is
     * where the 18 in the expected frames comes from.
     */
    private static final String GRANTED = "{\"responseCode\":0}";
    private static final String REFUSED = "{\"responseCode\":1}";

    private Activity activity;
    private MainFacade facade;

    @Before
    public void setUp() throws Exception {
        // The facade keeps its activity in a static field set once; each test starts anew.
        Field mainActivity = MainFacade.class.getDeclaredField("mainActivity");
        // setAccessible lets the test write the field whatever its access. set(null, null) works
        // because the field is static.
        mainActivity.setAccessible(true);
        mainActivity.set(null, null);
        // MESSAGES is a static list shared by every test, so anything left over from an earlier
        // test would break the exact-list assertions.
        UnityPlayer.MESSAGES.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This must be set before initialize(null), because the facade then takes its activity
        // from here.
        UnityPlayer.currentActivity = activity;
        facade = new MainFacade();
        facade.initialize(null);
    }

    @Test
    public void initializeTakesUnityActivityOnce() {
        // setUp has already set the static activity, so this second initialize with a different
        // activity leaves it unchanged.
        new MainFacade().initialize(Robolectric.buildActivity(Activity.class).setup().get());
        assertSame(activity, MainFacade.getMainActivity());
    }

    @Test
    public void appTerminateFinishesAndKillsProcess() {
        facade.appTerminate();
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill of this process's PID instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void appReviewOpensStoreOrElseWeb() {
        facade.appReview("com.game");
        // Activity checking is still off here, so Robolectric records any started intent and the
        // store link comes first.
        assertEquals("market://details?id=com.game", nextStarted().getDataString());

        // No store app: only a browser resolves.
        String web = "http://play.google.com/store/apps/details?id=com.game";
        // The browser is registered for the web URL only, so the market URL resolves to nothing.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // From here on, startActivity throws ActivityNotFoundException for an intent that nothing
        // resolves, which stands for a phone with no store app. The facade then starts the web
        // link.
        shadowOf(activity.getApplication()).checkActivities(true);
        facade.appReview("com.game");
        assertEquals(web, nextStarted().getDataString());
    }

    @Test
    public void shareInfoSendsTextAndImage() {
        assertTrue(facade.shareInfo("{\"title\":\"T\",\"message\":\"M\",\"imagePath\":\"file:///a.png\"}"));
        Intent chooser = nextStarted();
        // The chooser wraps the send intent, and the title appears twice: as the chooser title and
        // as the subject.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("T", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Giving an image path makes the type image/png and attaches the path, parsed as a Uri, as
        // the stream.
        assertEquals("image/png", sent.getType());
        assertEquals("T", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("M", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///a.png"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareInfoWithoutImageOrWithBadJson() {
        // An empty imagePath counts as no image, so the type is text/plain and no stream is
        // attached.
        assertTrue(facade.shareInfo("{\"title\":\"T\",\"message\":\"M\",\"imagePath\":\"\"}"));
        Intent sent = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", sent.getType());
        assertFalse(sent.hasExtra(Intent.EXTRA_STREAM));

        // JSON that cannot be parsed returns false and starts nothing, which the null next-started
        // activity confirms.
        assertFalse(facade.shareInfo("{not json"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void countryCodeIsSimCountry() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kr");
        assertEquals("kr", facade.countryCode());
    }

    @Test
    public void networkStateByActiveType() {
        assertEquals(Constants.NETWORK_STATE_WIFI, stateOn(ConnectivityManager.TYPE_WIFI));
        assertEquals(Constants.NETWORK_STATE_MOBILE, stateOn(ConnectivityManager.TYPE_MOBILE));
        // Ethernet is connected but is neither Wi-Fi nor mobile, so it counts as not connected,
        // the same as having no active network below.
        assertEquals(Constants.NETWORK_STATE_NOT_CONNECTED, stateOn(ConnectivityManager.TYPE_ETHERNET));
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertEquals(Constants.NETWORK_STATE_NOT_CONNECTED, facade.networkState());
    }

    @Test
    public void networkSignalStrengthOfActiveNetwork() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A Wi-Fi RSSI of -50 dBm is expected to read as level 4, an LTE RSRP of -100 dBm as level
        // 2, and no active network as 0.
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        stateOn(ConnectivityManager.TYPE_WIFI);
        // The delta argument means the strength is compared as a floating-point value. A delta of
        // 0 demands an exact match.
        assertEquals(4, facade.networkSignalStrength(), 0);

        SignalStrength mobile = SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build())).build();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(mobile);
        // The level follows the active network type, so switching to mobile makes the facade read
        // the telephony signal instead of the Wi-Fi one.
        stateOn(ConnectivityManager.TYPE_MOBILE);
        assertEquals(2, facade.networkSignalStrength(), 0);

        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertEquals(0, facade.networkSignalStrength(), 0);
    }

    @Test
    public void sendNotificationPostsWhenAlarmFires() throws Exception {
        // The alarm time is read against this elapsed-realtime instant. A delay of 60 becomes 60 ×
        // 1000 = 60000 ms, so the JSON delay is in seconds.
        long now = SystemClock.elapsedRealtime();
        assertTrue(facade.sendNotification(notification(7, 60)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(now + 60000, alarm.getTriggerAtMs());
        // ELAPSED_REALTIME_WAKEUP counts from boot, the same base as elapsedRealtime above, and
        // wakes the device when the alarm fires.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

        // Sending the PendingIntent by hand plays the part of the alarm firing. Idling the main
        // looper then delivers the broadcast to NotificationReceiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications()).getNotification(7);
        // The channel and the three texts come straight from the JSON fields of the same names.
        assertEquals("news", posted.getChannelId());
        assertEquals("Title 7", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sub", posted.extras.getString(Notification.EXTRA_SUB_TEXT));

        // Malformed JSON returns false and schedules no alarm.
        assertFalse(facade.sendNotification("[1,"));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void cancelNotificationRemovesItAndPendingAlarm() throws Exception {
        // getNextScheduledAlarm takes each fired alarm off the list, so before the cancel only the
        // alarm for 9 is still pending, with 7 and 8 already posted.
        postThroughAlarm(7);
        postThroughAlarm(8);
        facade.sendNotification(notification(9, 60));

        // Cancelling 7 removes only that posted notification, yet it also leaves no alarm
        // scheduled, including the one for 9.
        facade.cancelNotification(7);
        assertNull(shadowOf(notifications()).getNotification(7));
        assertEquals(1, shadowOf(notifications()).size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelAllNotificationsRemovesAllAndPendingAlarm() throws Exception {
        postThroughAlarm(7);
        postThroughAlarm(8);
        facade.sendNotification(notification(9, 60));

        // Afterwards nothing is posted and no alarm remains, whatever IDs they had.
        facade.cancelAllNotifications();
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void grantPermissionsSendsFirstAnswer() {
        // The game passes the permissions as one colon-separated string.
        facade.grantPermissions("perm", "android.permission.CAMERA:android.permission.RECORD_AUDIO");
        // Only the first result counts. CAMERA granted with RECORD_AUDIO denied still gives
        // responseCode 0.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(Collections.singletonList("perm:18:" + GRANTED), UnityPlayer.MESSAGES);
    }

    @Test
    public void grantPermissionsRefusedEmptyOrSeparatorsOnly() {
        // The fragment removed itself after the first answer and is added again for the second.
        facade.grantPermissions("a", "android.permission.CAMERA");
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        facade.grantPermissions("b", "android.permission.CAMERA:android.permission.RECORD_AUDIO");
        // The first result is denied, so the answer is REFUSED even though the second is granted.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        // These two are answered at once with no system request: an empty list as GRANTED, and
        // separators alone as REFUSED.
        facade.grantPermissions("c", "");
        facade.grantPermissions("d", "::");
        assertEquals(Arrays.asList("a:18:" + GRANTED, "b:18:" + REFUSED, "c:18:" + GRANTED, "d:18:" + REFUSED), UnityPlayer.MESSAGES);
    }

    @Test
    public void hasPermissionOnlyWhenGranted() {
        // Only CAMERA is granted, so any other permission reads as not held.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        assertTrue(facade.hasPermission("android.permission.CAMERA"));
        assertFalse(facade.hasPermission("android.permission.RECORD_AUDIO"));
    }

    @Test
    public void unityMessageFramesAndSplitsAt1024() {
        // The frame's 32 is the character count of the JSON that Response.create(0, "x")
        // serializes to.
        MainFacade.unityMessage("k", Response.create(0, "x"));
        assertEquals(Collections.singletonList("k:32:{\"responseCode\":0,\"message\":\"x\"}"), UnityPlayer.MESSAGES);

        UnityPlayer.MESSAGES.clear();
        // The JSON is 29 + 2500 + 2 = 2531 characters and the frame is 5 + 4 + 1 + 2531 = 2541. It
        // therefore arrives as pieces of 1024, 1024 and 493, and the length prefix counts the
        // whole JSON rather than one piece.
        char[] text = new char[2500];
        Arrays.fill(text, 'y');
        MainFacade.unityMessage("long", Response.create(0, new String(text)));
        String json = "{\"responseCode\":0,\"message\":\"" + new String(text) + "\"}";
        String frame = "long:" + json.length() + ":" + json;
        assertEquals(Arrays.asList(frame.substring(0, 1024), frame.substring(1024, 2048), frame.substring(2048)), UnityPlayer.MESSAGES);
    }

    @Test
    public void alertDialogAfterThreeSecondsSendsOk() {
        AlertDialog dialog = showDialog("ok");
        assertTrue(dialog.isShowing());
        // performClick on OK queues the click handling. Idling runs it, which dismisses the dialog
        // and sends the answer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("ok:18:" + GRANTED), UnityPlayer.MESSAGES);
    }

    @Test
    public void alertDialogCancelOrBadJson() {
        // The Cancel button answers REFUSED.
        showDialog("no").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("no:18:" + REFUSED), UnityPlayer.MESSAGES);

        // The current dialog is kept so that a dialog shown for bad JSON would appear as a new
        // latest dialog.
        Dialog previous = ShadowDialog.getLatestDialog();
        facade.alertDialog("bad", "{oops");
        // Time moves past the 3 s at which a dialog would appear. No new dialog shows and no
        // message is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(previous, ShadowDialog.getLatestDialog());
        // The one message is still the earlier answer for "no".
        assertEquals(1, UnityPlayer.MESSAGES.size());
    }

    private AlertDialog showDialog(String key) {
        facade.alertDialog(key, "{\"title\":\"T\",\"contents\":\"C\",\"okBtnText\":\"OK\",\"cancelBtnText\":\"Cancel\"}");
        // At 2999 ms there is no dialog yet, and one more millisecond brings it, which pins the
        // delay at exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers the permission request that the fragment started, as the system dialog would. */
    private void answerPermissions(int... results) {
        // Idling first lets the fragment's request start, so it can be read back as a started
        // activity for result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The names are copied from the request so the answer matches what was asked. Each result
        // pairs with the name at the same index.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // receiveResult passes the answer back to whoever started this request, as the system
        // dialog's result would be.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // Idling again lets the answer travel on to UnityPlayer.MESSAGES.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notification(int id, int delay) {
        // The title carries the ID so the notifications can be told apart; for example, id 7 gives
        // "Title 7".
        return "{\"channelId\":\"news\",\"contentTitle\":\"Title " + id + "\",\"contentText\":\"Text\",\"contentSubText\":\"Sub\",\"notificationId\":" + id + ",\"delay\":" + delay + "}";
    }

    private void postThroughAlarm(int id) throws Exception {
        // With zero delay, the alarm is taken off the list and fired at once, then idling posts
        // the notification.
        facade.sendNotification(notification(id, 0));
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int stateOn(int type) {
        // Marks a connected network of the given type as the active one, then reads the facade's
        // state for it.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        return facade.networkState();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }
}
