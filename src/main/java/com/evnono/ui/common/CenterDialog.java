/*
 * Builds the content in onCreate, so view is null until the dialog is first created or shown, and
 * subclasses must not touch it earlier.
 */
package com.evnono.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * Dialog without a title, in the middle of the screen, showing the layout getViewRsid() names.
 * Subclasses find their views in view after super.onCreate.
 */
public abstract class CenterDialog extends Dialog {

    protected View view;

    public CenterDialog(Context context) {
        super(context);
    }

    /**
     * @return the layout resource of the dialog's content
     */
    protected abstract int getViewRsid();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android throws if the content is
        // already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = LayoutInflater.from(getContext()).inflate(getViewRsid(), null);
        setContentView(view);
        // Applied to the window itself after the content is set, so the whole dialog sits
        // centered.
        getWindow().setGravity(Gravity.CENTER);
    }
}
