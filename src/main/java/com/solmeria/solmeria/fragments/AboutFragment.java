/*
 * Shows a web page in a WebView, sets the action bar title and icons, and fills the app version
 * into the page after it loads. The caller must set urlString, title and showBackIcon before the
 * fragment is displayed, since onCreateView and onResume read them. The right action bar button
 * replaces this fragment with UsefulInfoFragment.
 */
package com.solmeria.solmeria.fragments;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.CommonUtilities;

public class AboutFragment extends ActionbarFragment {

    // FIELDS -------------------------------------------------------------- //
    private static final String TAG = "AboutFragment";
    public String urlString;
    public String title;
    public boolean showBackIcon = false;

    // METHODS ------------------------------------------------------------- //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the replace call made in onPageFinished to run in the page.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String version = String.format(activity.getString(R.string.version), CommonUtilities.getAppVersionName(activity));

                // Calls a replace function that the page must define, passing the formatted
                // version string inside single quotes; this runs after every page load, followed
                // links included.
                view.loadUrl("javascript:replace('version', '" + version + "')");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        webView.loadUrl(urlString);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get the drawable
        // Ensure to mutate the drawable unless you want to apply the color to all instances of the drawable
        Drawable myIcon = ContextCompat.getDrawable(activity, R.drawable.menu_about_passive).mutate();
        // SRC_ATOP paints the icon's visible pixels black and keeps its transparent areas.
        myIcon.setColorFilter(activity.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

        // showBackIcon picks the back arrow instead of the menu icon.
        setActionbar(title, (showBackIcon) ? R.drawable.left_arrow_black : R.drawable.menu_black, myIcon, this);
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();

        replaceFragment(new UsefulInfoFragment());
    }

}
