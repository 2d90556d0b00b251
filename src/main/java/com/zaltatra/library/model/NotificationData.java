package com.zaltatra.library.model;

/**
 * A local notification the game schedules, read by Gson from its JSON. The delay is in seconds.
 */
public class NotificationData {
    private String channelId;
    private String contentTitle;
    private String contentText;
    private String contentSubText;
    private int notificationId;
    private long delay;

    public String getChannelId() {
        return channelId;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentText() {
        return contentText;
    }

    public String getContentSubText() {
        return contentSubText;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public long getDelay() {
        return delay;
    }
}
