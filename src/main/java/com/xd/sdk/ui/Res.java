/*
 * Resolves resource ids by name against the package of the game activity stored in XDCore, so
 * lookups need XDPlatform.init to have run first.
 */
package com.xd.sdk.ui;

import android.content.Context;

import com.xd.xdsdk.XDCore;

/**
 * Finds the SDK's resources by name in the app's package, so the SDK needs no R class.
 */
public class Res {

    public static int layout(String name) {
        return layout(XDCore.getInstance().getActivity(), name);
    }

    public static int layout(Context context, String name) {
        // getIdentifier returns 0 when no resource has that name.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int id(String name) {
        Context context = XDCore.getInstance().getActivity();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
