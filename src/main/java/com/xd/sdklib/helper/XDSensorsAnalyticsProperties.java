package com.xd.sdklib.helper;

/**
 * Names of the analytics events and their properties.
 */
public class XDSensorsAnalyticsProperties {
    /** The login route picked on the login screen. */
    public static final String LT = "LoginType";
    /** Its route: wechat, qq, xd or guest. */
    public static final String LT_01 = "login_type";
}
