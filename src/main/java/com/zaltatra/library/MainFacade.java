/*
 * Serves as the native side of a Unity plugin, called from Unity to close the app, open the store
 * page, share content, read SIM country and network state, schedule and cancel notifications, ask
 * for runtime permissions and show alert dialogs. initialize must run first, because every other
 * method reads the static activity and the static Gson instance it stores. Replies that arrive
 * asynchronously (permission results, dialog buttons) go back through the static unityMessage,
 * which frames each reply with the caller's request key. Permission prompts are run by attaching
 * the single RuntimePermissionFragment held here to the activity's fragment manager.
 */
package com.zaltatra.library;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.zaltatra.library.model.AlertDialogData;
import com.zaltatra.library.model.NotificationData;
import com.zaltatra.library.model.Response;
import com.zaltatra.library.model.ShareData;
import com.unity3d.player.UnityPlayer;

public final class MainFacade {
    // Singleton Instance
    private static Activity mainActivity;

    /**
     * Static, so code without a MainFacade reference, such as the dialog listeners, can still
     * reach the activity.
     */
    public static Activity getMainActivity() {
        return mainActivity;
    }

    // Main 연결을 위해 Member Field
    private RuntimePermissionFragment runtimePermissionFragment;

    private IInAppBillingService inAppBillingService;
    private ServiceConnection serviceConnection;

    private static Gson GSON;

    /**
     * Only the first call, on any instance, sets the static activity and Gson. The permission
     * fragment is stored only on the instance that made that first call. Passing null falls back
     * to Unity's current activity.
     */
    public void initialize(Activity activity) {
        Log.d(getClass().getSimpleName(), "Initialize");

        // 싱글톤 형식이기 때문에 최초 생성시에만 설정한다.
        if (mainActivity == null) {
            mainActivity = activity == null ? UnityPlayer.currentActivity : activity;
            GSON = new Gson();

            // Runtime Permission을 위해 Fragment 초기화
            runtimePermissionFragment = new RuntimePermissionFragment();
            getMainActivity().onAttachFragment(runtimePermissionFragment);
        }
    }

    public void appTerminate() {
        Log.d(getClass().getSimpleName(), "appTerminate");

        // On Lollipop and later the task is finished and removed from recents. Earlier versions
        // relaunch the activity with CLEAR_TOP and then finish it, which clears the activities
        // above it. In both cases the process is then killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getMainActivity().finishAndRemoveTask();
        } else {
            Intent intent = new Intent(getMainActivity(), getMainActivity().getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getMainActivity().startActivity(intent);
            getMainActivity().finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Tries the store app's market URI first; if no activity can handle that scheme, startActivity
     * throws ActivityNotFoundException and the web page for the same id is opened instead.
     */
    public void appReview(String bundleId) {
        Log.d(getClass().getSimpleName(), "appReview: " + bundleId);

        try {
            getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundleId)));
        } catch (ActivityNotFoundException anfe) {
            getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + bundleId)));
        }
    }

    /**
     * Returns false only when the JSON cannot be parsed. Otherwise it starts a chooser with the
     * title as both subject and chooser heading. The intent shares plain text, or a PNG stream
     * when imagePath is not empty; for example, an empty imagePath shares only the subject and
     * message.
     */
    public boolean shareInfo(String param) {
        Log.d(getClass().getSimpleName(), "shareInfo: " + param);

        ShareData data;
        try {
            data = GSON.fromJson(param, ShareData.class);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "json parse exception : " + e.getMessage());

            return false;
        }
        String title = data.getTitle();
        String message = data.getMessage();
        String imageUrl = data.getImagePath();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (!imageUrl.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
            shareIntent.setType("image/png");
        }
        mainActivity.startActivity(Intent.createChooser(shareIntent, title));

        return true;
    }

    /**
     * Reads the country from the SIM, not from the network or the locale.
     */
    public String countryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) mainActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getSimCountryIso();

        Log.d(getClass().getSimpleName(), "getCountryCode() : " + countryCode);

        return countryCode;
    }

    /**
     * Only Wi-Fi and mobile data are told apart; any other active type, or no active network, is
     * reported as NETWORK_STATE_NOT_CONNECTED after logging.
     */
    public int networkState() {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // connected to wifi
                Log.d(getClass().getSimpleName(), "Connected to WIFI");

                return Constants.NETWORK_STATE_WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // connected to the mobile provider's data plan
                Log.d(getClass().getSimpleName(), "Connected to MOBILE_DATA");

                return Constants.NETWORK_STATE_MOBILE;
            } else {
                Log.d(getClass().getSimpleName(), "Connected type : " + activeNetwork.getType());
            }
        } else {
            Log.d(getClass().getSimpleName(), "Not connected");
        }

        return Constants.NETWORK_STATE_NOT_CONNECTED;
    }

    /**
     * On Android's level scale, 0 to 4: on Wi-Fi the connection's RSSI over five levels, on mobile
     * data the SignalStrength level. Not connected, or any other type, is 0.
     */
    public double networkSignalStrength() {
        Log.d(getClass().getSimpleName(), "networkSignalStrength");

        switch (networkState()) {
            case Constants.NETWORK_STATE_WIFI:
                WifiManager wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The RSSI is bucketed into 5 levels, so the result runs from 0 to 4, the same
                // range as the mobile level.
                return WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
            case Constants.NETWORK_STATE_MOBILE:
                TelephonyManager telephonyManager = (TelephonyManager) mainActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getSignalStrength().getLevel();
            default:
                return 0;
        }
    }

    /**
     * Builds the notification now, but only posts it after delay seconds. It puts the built
     * notification and its id into a broadcast to NotificationReceiver and arms an alarm for that
     * broadcast. Tapping the notification reopens the activity's class. Returns false only on a
     * JSON parse error.
     */
    public boolean sendNotification(String param) {
        Log.d(getClass().getSimpleName(), "sendNotification: " + param);

        NotificationData data;
        try {
            data = GSON.fromJson(param, NotificationData.class);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "json parse exception : " + e.getMessage());

            return false;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(getMainActivity(), 0, new Intent(getMainActivity().getApplicationContext(), getMainActivity().getClass()), PendingIntent.FLAG_UPDATE_CURRENT);

        // Build a new notification according to the current selections
        String channelID = data.getChannelId();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getMainActivity(), channelID)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(data.getContentTitle())
                .setContentText(data.getContentText())
                .setSubText(data.getContentSubText())
                .setColor(Color.rgb(0xEA, 0x31, 0x2B))
                .setLargeIcon(BitmapFactory.decodeResource(mainActivity.getBaseContext().getResources(), R.drawable.notification_large_icon))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) getMainActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // If API level 26 or higher, create the NotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelID,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(channel);
        }

        // Every call uses request code 0 and the same receiver component, so every call yields the
        // same PendingIntent (extras are not part of the match). FLAG_UPDATE_CURRENT then replaces
        // its extras with this notification. Setting an alarm for an equal PendingIntent replaces
        // the one already pending, so only the latest scheduled notification stays queued.
        Intent notificationIntent = new Intent(getMainActivity().getApplicationContext(), NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, data.getNotificationId());
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, mBuilder.build());
        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(getMainActivity().getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay is in seconds and the alarm clock counts milliseconds since boot; for example,
        // delay 5 fires 5000 ms after now. The WAKEUP type also fires while the device sleeps.
        long futureInMillis = SystemClock.elapsedRealtime() + data.getDelay() * 1000;
        AlarmManager alarmManager = (AlarmManager) getMainActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, notificationPendingIntent);

        return true;
    }

    /**
     * Samsung devices always get the regular icon. Other makers get the white variant from
     * Lollipop on and the regular icon on earlier versions.
     */
    private int getNotificationIcon() {
        String buildManufacturer = Build.MANUFACTURER;
        Log.d(getClass().getSimpleName(), "BuildManufacturer : " + buildManufacturer);

        if (buildManufacturer.toLowerCase().equals("samsung")) {
            Log.d(getClass().getSimpleName(), "This Phone Manufacturer is Samsumg");
            return R.drawable.notification_icon;
        } else {
            Log.d(getClass().getSimpleName(), "This Phone Manufacturer is not Samsumg");
            boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
            return useWhiteIcon ? R.drawable.notification_icon_white : R.drawable.notification_icon;
        }
    }

    /**
     * Rebuilds an intent equal to the one sendNotification schedules (same component, request code
     * 0), so the pending alarm is matched and cancelled whatever notification it carries. A
     * failure is only logged.
     */
    private void cancelNotificationAlarm() {
        AlarmManager alarmManager = (AlarmManager) getMainActivity().getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(getMainActivity().getApplicationContext(), NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getMainActivity().getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "AlarmManager update was not canceled. " + e.toString());
        }
    }

    /**
     * Removes a notification already shown with this id and also cancels the one pending alarm,
     * even when that alarm was scheduled for a different id.
     */
    public void cancelNotification(int notificationId) {
        Log.d(getClass().getSimpleName(), "cancelNotification: " + notificationId);

        NotificationManager notificationManager = (NotificationManager) getMainActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        cancelNotificationAlarm();
    }

    public void cancelAllNotifications() {
        Log.d(getClass().getSimpleName(), "cancelAllNotifications");

        NotificationManager notificationManager = (NotificationManager) getMainActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        cancelNotificationAlarm();
    }

    /**
     * Below API 23, or with an empty list, permissions count as granted and SUCCESS is sent at
     * once. Otherwise the colon-separated names are handed to the fragment, which asks for them
     * when it resumes after being added. The reply to requestKey then comes from the fragment.
     */
    public void grantPermissions(String requestKey, String listString) {
        Log.d(getClass().getSimpleName(), "grantPermissions: " + listString);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || TextUtils.isEmpty(listString)) {
            unityMessage(requestKey, Response.create(Constants.ResponseCode.SUCCESS));
            return;
        }

        String[] permissions = listString.split(Constants.SPLIT_PREFIX);
        // split drops trailing empty strings, so input made only of separators, such as "::",
        // gives an empty array and is answered with USER_CANCELD.
        if (permissions.length <= 0) {
            unityMessage(requestKey, Response.create(Constants.ResponseCode.USER_CANCELD));
            return;
        }

        this.runtimePermissionFragment.setGrantPermissions(requestKey, permissions);
        FragmentTransaction transaction = mainActivity.getFragmentManager().beginTransaction(); // 여기서는 'getFragmentManager()'을 'getSupportFragmentManager()'로 바꾸면 안됨
        // Container id 0 adds the fragment without a view. It exists only to receive the
        // permission callbacks and removes itself afterwards.
        transaction.add(0, this.runtimePermissionFragment);
        transaction.commit();
    }

    public boolean hasPermission(String permission) {
        Log.d(getClass().getSimpleName(), "hasPermission: " + permission);

        // Before API 23 permissions are granted at install time, so every permission is reported
        // as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return mainActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Frames the reply as requestKey, separator, JSON length, separator, JSON. For example, a
     * 10-character JSON under key "k1" becomes "k1:10:" followed by the JSON. Strings longer than
     * the limit are sent in consecutive 1024-character pieces with the remainder last; a
     * 2500-character message goes as 1024, 1024 and 452. The embedded length lets the Unity side
     * tell when the pieces of a reply are complete.
     */
    public static void unityMessage(String requestKey, Response response) {
        String json = GSON.toJson(response);
        json = new StringBuilder(requestKey)
                .append(Constants.SPLIT_PREFIX)
                .append(json.length())
                .append(Constants.SPLIT_PREFIX)
                .append(json).toString();

        if (json.length() > Constants.LIMIT_PARAM_LENGTH) {
            while (json.length() > Constants.LIMIT_PARAM_LENGTH) {
                UnityPlayer.UnitySendMessage(Constants.UNITY_OBJECT, Constants.UNITY_EVENT_METHOD, json.substring(0, Constants.LIMIT_PARAM_LENGTH));
                json = json.substring(Constants.LIMIT_PARAM_LENGTH);
            }
            UnityPlayer.UnitySendMessage(Constants.UNITY_OBJECT, Constants.UNITY_EVENT_METHOD, json);
        } else {
            UnityPlayer.UnitySendMessage(Constants.UNITY_OBJECT, Constants.UNITY_EVENT_METHOD, json);
        }

    }

    /**
     * Shows the dialog 3000 ms later on the main thread. The title is set only when it is
     * non-empty. The dialog can be dismissed with back or outside taps only when a cancel label is
     * given. The positive button replies SUCCESS and the negative one USER_CANCELD to callbackKey.
     * If the JSON cannot be parsed, nothing is shown and no reply is sent.
     */
    public void alertDialog(final String callbackKey, String param) {
        final AlertDialogData alertDialogData;
        try {
            alertDialogData = GSON.fromJson(param, AlertDialogData.class);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "json parse exception : " + e.getMessage());
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainFacade.getMainActivity());
                if (!"".equals(alertDialogData.getTitle())) { builder.setTitle(alertDialogData.getTitle()); }
                builder.setMessage(alertDialogData.getContents())
                        .setCancelable(!"".equals(alertDialogData.getCancelBtnText()))
                        .setPositiveButton(alertDialogData.getOkBtnText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                MainFacade.unityMessage(callbackKey, Response.create(Constants.ResponseCode.SUCCESS));
                            }
                        })
                        .setNegativeButton(alertDialogData.getCancelBtnText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                MainFacade.unityMessage(callbackKey, Response.create(Constants.ResponseCode.USER_CANCELD));
                            }
                        });
                builder.create().show();
            }
        }, 3000);
    }
}
