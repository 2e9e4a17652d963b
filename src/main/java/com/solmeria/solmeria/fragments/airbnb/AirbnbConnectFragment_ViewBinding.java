/*
 * Finds the fragment's connect button and text view in the inflated layout, assigns them to its
 * fields, and clears them again on unbind. Utils.findRequiredViewAsType fails the constructor if
 * either view is missing or of the wrong type. unbind drops the fragment reference before clearing
 * the fields, so a second call finds null and throws IllegalStateException.
 */
package com.solmeria.solmeria.fragments.airbnb;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

public class AirbnbConnectFragment_ViewBinding implements Unbinder
{
    private AirbnbConnectFragment fragment;

    @UiThread
    public AirbnbConnectFragment_ViewBinding(AirbnbConnectFragment fragment, View view)
    {
        this.fragment = fragment;
        fragment.connectButton = Utils.findRequiredViewAsType(view, R.id.connectButton, "field 'connectButton'", Button.class);
        fragment.findMoreEditText = Utils.findRequiredViewAsType(view, R.id.findMoreEditText, "field 'findMoreEditText'", TextView.class);
    }


    @Override
    @CallSuper
    public void unbind()
    {
        AirbnbConnectFragment target = this.fragment;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.fragment = null;

        target.connectButton = null;
        target.findMoreEditText = null;
    }
}
