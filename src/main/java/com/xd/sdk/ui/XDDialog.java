/*
 * Provides a Dialog that can also look up a child view by resource name, resolved through Res.id.
 */
package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog whose views are looked up by their resource name.
 */
public class XDDialog extends Dialog {

    public XDDialog(Context context) {
        super(context);
    }

    public View findViewById(String name) {
        return findViewById(Res.id(name));
    }
}
