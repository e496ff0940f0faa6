/*
 * Callback for SDK outcomes. Failures get an error string, and login and guest-bind successes get
 * a result string.
 */
package com.xd.xdsdk;

/**
 * This is a callback interface.
 */
public interface XDCallback {
    /**
     * Initialization completion callback 
     */
    void onInitSucceed();

    void onInitFailed(String exception);

    void onLoginSucceed(String result);

    void onLoginFailed(String errorInfo);

    void onLoginCanceled();

    void onGuestBindSucceed(String  result);

    void onLogoutSucceed();

    void onPayCompleted();

    void onPayFailed(String errorInfo);

    void onPayCanceled();
}
