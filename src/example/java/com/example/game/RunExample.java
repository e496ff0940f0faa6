/*
 * Drives the login flow end to end inside one JUnit test. The SDK's posts go to an AccountServer,
 * the game activity is built, and the login screen it starts is built from the captured intent.
 * After listing each login button's visibility, the test ticks the legal box, taps the guest
 * button and pumps the main looper until the screen finishes.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDStartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import stubs.AccountServer;

/**
 * Runs the example game under Robolectric (the Android host here) against the account stand-in:
 * prints which login buttons the screen that login() opens shows, then logs in as a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // Robolectric's clock starts near 0, which a device never shows: the SDK's tap checks need it on.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        AccountServer server = new AccountServer();
        // This is set before the game is built, because XDHTTPService reads the property on every
        // post and swaps the account service origin for the server's.
        System.setProperty(XDHTTPService.API_ORIGIN_PROPERTY, server.origin());
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The guest login sends ANDROID_ID as its device id, so it gets a fixed value here.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // Robolectric only records the intent that login() started, so the screen is built from
        // that intent here.
        XDStartView screen = Robolectric.buildActivity(XDStartView.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        for (String id : new String[]{"weixin", "qq", "youke", "xd"}) {
            View button = screen.findViewById(Res.id(id));
            // A null lookup counts as hidden, and so does a view that is not shown.
            System.out.println("login button " + id + ": " + (button != null && button.isShown() ? "shown" : "hidden"));
        }
        ((CheckBox) screen.findViewById(Res.id("legal_check"))).setChecked(true);
        screen.findViewById(Res.id("youke")).performClick();
        // A successful login finishes the screen through XDLoginService.onLoginSuccess. The loop
        // gives up after 400 rounds of 25 ms, about 10 s.
        for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is stopped once the wait ends, whether or not the login finished.
        server.stop();
    }
}
