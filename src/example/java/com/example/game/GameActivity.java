/*
 * Sets up a minimal game screen that hooks itself to the SDK in onCreate: it passes itself, its
 * app id and a callback to XDPlatform.init, then calls login(). The order matters, because login()
 * reads the activity that init stored in XDCore. Every callback method only prints its event name
 * and any text it receives.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDPlatform;

/**
 * A game's part: init with its app id and a callback that prints each result, then login().
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init reports init success into this callback before it returns, so onInitSucceed prints
        // before login() starts.
        XDPlatform.getInstance().init(this, "example-app", new XDCallback() {
            public void onInitSucceed() { System.out.println("onInitSucceed"); }
            public void onInitFailed(String exception) { System.out.println("onInitFailed " + exception); }
            public void onLoginSucceed(String result) { System.out.println("onLoginSucceed " + result); }
            public void onLoginFailed(String errorInfo) { System.out.println("onLoginFailed " + errorInfo); }
            public void onLoginCanceled() { System.out.println("onLoginCanceled"); }
            public void onGuestBindSucceed(String result) { System.out.println("onGuestBindSucceed " + result); }
            public void onLogoutSucceed() { System.out.println("onLogoutSucceed"); }
            public void onPayCompleted() { System.out.println("onPayCompleted"); }
            public void onPayFailed(String errorInfo) { System.out.println("onPayFailed " + errorInfo); }
            public void onPayCanceled() { System.out.println("onPayCanceled"); }
        });
        // This either rechecks a stored WeChat or QQ credential with the account service or starts
        // the SDK's login screen from this activity.
        XDPlatform.getInstance().login();
    }
}
