/*
 * Values shared across the plugin: the separator and Unity receiver used to frame messages, the
 * chunk size for those messages, the codes networkState returns and the codes carried in each
 * Response.
 */
package com.zaltatra.library;

public abstract class Constants {

    /**
     * Separates permission names in the list given to grantPermissions, and the fields of every
     * message unityMessage builds.
     */
    public static final String SPLIT_PREFIX = ":";
    public static final String UNITY_OBJECT = "ZaltaTraPlugin";
    public static final String UNITY_EVENT_METHOD = "OnEvent";

    /**
     * Longest string handed to a single UnitySendMessage call; unityMessage cuts longer messages
     * into pieces of this length.
     */
    public static final int LIMIT_PARAM_LENGTH = 1024;
    public static final int MAX_CONTENT_SIZE = 100;

    /**
     * Values returned by networkState; any connection that is neither Wi-Fi nor mobile also maps
     * to 0.
     */
    public static final int NETWORK_STATE_NOT_CONNECTED = 0;
    public static final int NETWORK_STATE_WIFI = 1;
    public static final int NETWORK_STATE_MOBILE = 2;

    public enum Callback {
        onGrantPermissions,
        onGrantPermissionsFail,
    }

    public static class ResponseCode {
        public static final int SUCCESS = 0;
        public static final int USER_CANCELD = 1;

        public static final int ILLEGAL_ARGUMENT_EXCEPTION = -1000;
        public static final int JSON_PARSE_EXCEPTION = -1001;
        public static final int NULL_REFERENCE_EXCEPTION = -1002;
    }

}
