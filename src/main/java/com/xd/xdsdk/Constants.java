/*
 * Integer result codes for SDK actions: initialization, login, logout, platform pages,
 * anti-addiction query, real-name registration, account switching, payment, guest login and guest
 * binding. Each value is distinct, running from 0 to 24, so codes can be compared directly or used
 * in a switch.
 */
package com.xd.xdsdk;

public class Constants {
    /**
     * Initialization outcomes.
     */
    public static final int XD_ACTION_RET_INIT_SUCCESS = 0;
    public static final int XD_ACTION_RET_INIT_FAIL = 1;
    /**
     * Login outcomes, including timeout, no-login-needed and cancel.
     */
    public static final int XD_ACTION_RET_LOGIN_SUCCESS = 2;
    public static final int XD_ACTION_RET_LOGIN_TIMEOUT = 3;
    public static final int XD_ACTION_RET_LOGIN_NO_NEED = 4;
    public static final int XD_ACTION_RET_LOGIN_CANCEL = 5;
    public static final int XD_ACTION_RET_LOGIN_FAIL = 6;
    /**
     * Logout outcomes, followed by the platform page and account-related codes.
     */
    public static final int XD_ACTION_RET_LOGOUT_SUCCESS = 7;
    public static final int XD_ACTION_RET_LOGOUT_FAIL = 8;
    public static final int XD_ACTION_RET_PLATFORM_ENTER = 9;
    public static final int XD_ACTION_RET_PLATFORM_BACK = 10;
    public static final int XD_ACTION_RET_PAUSE_PAGE = 11;
    public static final int XD_ACTION_RET_EXIT_PAGE = 12;
    public static final int XD_ACTION_RET_ANTIADDICTIONQUERY = 13;
    public static final int XD_ACTION_RET_REALNAMEREGISTER = 14;
    public static final int XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS = 15;
    public static final int XD_ACTION_RET_ACCOUNTSWITCH_FAIL = 16;
    /**
     * Payment outcomes, including network errors and incomplete product information.
     */
    public static final int XD_PAYRESULT_SUCCESS = 17;
    public static final int XD_PAYRESULT_FAIL = 18;
    public static final int XD_PAYRESULT_CANCEL = 19;
    public static final int XD_PAYRESULT_NETWORK_ERROR = 20;
    public static final int XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE = 21;
    /**
     * The next free value is 25.
     */
    public static final int XD_PLATFORM_ERROR_ORDER_SERIAL_SUBMITTED = 22;

    /**
     * 游客登录
     */
    public static final int XD_ACTION_RET_LOGIN_GUESTMODE = 23;

    /**
     * 游客绑定
     */
    public static final int XD_ACTION_GUEST_BIND_SUCCESS = 24;
}
