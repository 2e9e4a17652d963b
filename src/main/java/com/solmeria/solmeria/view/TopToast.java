/*
 * Shows a long-duration toast with a custom layout, pinned across the top of the screen just below
 * the action bar height. One Toast is created in the constructor and reused by every show call.
 * Each call inflates a fresh layout, sets its text and color, and replaces the toast's view. hide
 * cancels the toast and hides the most recently shown message view.
 */
package com.solmeria.solmeria.view;

import android.app.Activity;
import android.content.res.TypedArray;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solmeria.solmeria.R;

public class TopToast {

    private Activity activity;

    private TextView messageView;

    private Toast toast;

    public TopToast(@NonNull final Activity activity) {
        this.activity = activity;

        toast = new Toast(this.activity);
    }

    public void hide() {
        if (toast != null) toast.cancel();
        if (messageView != null) messageView.setVisibility(View.GONE);
    }

    public void show(@NonNull final String message) {

        // Defaults the text color to the white color resource.
        show(message, R.color.white);
    }

    public void show(@NonNull final String message,
                     @ColorRes int color) {

        // Returns without showing anything when there is no activity or the inflated layout lacks
        // the text view.
        if (activity == null) return;

        LayoutInflater li = activity.getLayoutInflater();
        View layout = li.inflate(R.layout.top_toast, null);

        messageView = (TextView) layout.findViewById(R.id.top_toast);

        if (messageView == null) return;

        // set color and text
        messageView.setTextColor(ContextCompat.getColor(activity, color));
        messageView.setText(message);

        // some padding
        int actionBarHeight = 0;
        TypedArray tv = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Resolves the theme's action bar size in pixels, or 0 if the theme does not set it. The
        // value then has 12 subtracted, so a 168 px bar places the toast 156 px from the top.
        actionBarHeight = (int) tv.getDimension(0, 0);
        actionBarHeight -= 12; // remove padding
        tv.recycle();

        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL | Gravity.RELATIVE_LAYOUT_DIRECTION, 0, actionBarHeight);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
