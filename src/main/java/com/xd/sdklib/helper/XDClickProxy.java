/*
 * Wraps a click listener with a per-instance debounce based on the uptime clock.
 */
package com.xd.sdklib.helper;

import android.os.SystemClock;
import android.view.View;

/**
 * Hands a click on to its listener, unless it comes within MIN_INTERVAL ms of the last click that
 * it handed on.
 */
public class XDClickProxy implements View.OnClickListener {

    private static final long MIN_INTERVAL = 1000;

    private final View.OnClickListener listener;
    private long lastClick;

    public XDClickProxy(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // lastClick moves only on clicks that pass, so taps at 5000, 5600 and 6100 ms pass the
        // first and the last. Because lastClick starts at 0, any tap before 1000 ms of uptime is
        // dropped.
        if (now - lastClick < MIN_INTERVAL) {
            return;
        }
        lastClick = now;
        listener.onClick(v);
    }
}
