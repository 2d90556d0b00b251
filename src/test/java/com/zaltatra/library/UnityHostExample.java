/*
 * Plays one game session against a single activity and prints each result: the network state, a
 * share chooser, a notification posted five seconds after its alarm is set, a camera permission
 * and a dialog OK. The answers that arrive later are driven by hand through the main looper and
 * activity results. The last line prints every framed message the game received, in order.
 */
package com.zaltatra.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * An example, not a test: it plays the Unity game's part, with Robolectric as Android, and prints
 * what the game gets back. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        MainFacade facade = new MainFacade();
        facade.initialize(null);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        System.out.println("networkState() = " + facade.networkState());

        System.out.println("shareInfo(...) = " + facade.shareInfo("{\"title\":\"My score\",\"message\":\"I scored 1200!\",\"imagePath\":\"file:///sdcard/score.png\"}"));
        System.out.println("  started " + shadowOf(activity).getNextStartedActivity());

        // With auto-scheduling on, Robolectric fires an alarm when the looper's clock reaches its
        // time, so no PendingIntent needs to be sent by hand. The setting is static.
        ShadowAlarmManager.setAutoSchedule(true);
        System.out.println("sendNotification(...) = " + facade.sendNotification("{\"channelId\":\"rewards\",\"contentTitle\":\"Daily reward\","
                + "\"contentText\":\"Your chest is ready\",\"contentSubText\":\"Come back\",\"notificationId\":1,\"delay\":5}"));
        // The JSON delay of 5 means five seconds, so this much clock time makes the alarm fire and
        // NotificationReceiver post notification 1.
        looper.idleFor(Duration.ofSeconds(5));
        Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("  5 s later NotificationReceiver posted #1 on channel " + posted.getChannelId() + ": "
                + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT));

        System.out.println("grantPermissions(\"camera\", \"android.permission.CAMERA\"), the user allows it");
        facade.grantPermissions("camera", "android.permission.CAMERA");
        // Idling lets the permission request start before its intent is read.
        looper.idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers as the system dialog would, granting CAMERA, which makes the facade send GRANTED
        // under the key "camera".
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{"android.permission.CAMERA"})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        looper.idle();

        System.out.println("alertDialog(\"quit\", ...), 3 s later the user presses OK");
        facade.alertDialog("quit", "{\"title\":\"Quit\",\"contents\":\"Leave the game?\",\"okBtnText\":\"Yes\",\"cancelBtnText\":\"No\"}");
        // The dialog appears only after three seconds of main-looper time, so this wait must come
        // before reading the latest dialog.
        looper.idleFor(Duration.ofSeconds(3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        looper.idle();

        // The permission and dialog answers appear in the order they arrived, each framed as
        // key:length:json.
        System.out.println("Unity received, in order: " + UnityPlayer.MESSAGES);
    }
}
