/*
 * Shows the terms, privacy and about pages from localized HTML assets in a WebView, with three
 * tab-style buttons to switch between them. Each button sets page and calls loadPage, which
 * highlights the chosen button, resolves the asset path into urlString and loads it. After every
 * page load the WebView runs the page's replace script to insert the formatted app version. The
 * title, urlString and back-icon choice are public fields the caller sets before the view is
 * created.
 */
package com.solmeria.solmeria.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.view.FontButton;

public class LegacyFragment extends ActionbarFragment {
    private static final String TAG = LegacyFragment.class.getSimpleName();

    /**
     * Set by the caller before display: showBackIcon picks a back arrow over the menu icon, title
     * labels the action bar, and urlString is the first page loaded.
     */
    public boolean showBackIcon = false;
    public String title;
    public String urlString;

    private FontButton termsButton, privacyButton, aboutButton;
    /**
     * Defaults to Terms, matching the Terms button that onCreateView highlights.
     */
    private LegacyPage page = LegacyPage.Terms;
    private WebView webView;

    private enum LegacyPage {
        Terms,
        Privacy,
        About,
    }

    /**
     * All three buttons are restyled on every call, so only the chosen one shows as selected, and
     * urlString is overwritten with the localized asset path before loading.
     */
    private void loadPage() {

        if (page.equals(LegacyPage.Terms)) {
            CommonUtilities.changeButtonStatus(getResources(), termsButton, true, true, true, null);
            CommonUtilities.changeButtonStatus(getResources(), privacyButton, false, true, false, null);
            CommonUtilities.changeButtonStatus(getResources(), aboutButton, false, true, false, null);

            urlString = CommonUtilities.getAssetLocalizedPath(activity, "terms.html", "html");
        } else if (page.equals(LegacyPage.Privacy)) {
            CommonUtilities.changeButtonStatus(getResources(), termsButton, false, true, false, null);
            CommonUtilities.changeButtonStatus(getResources(), privacyButton, true, true, true, null);
            CommonUtilities.changeButtonStatus(getResources(), aboutButton, false, true, false, null);

            urlString = CommonUtilities.getAssetLocalizedPath(activity, "privacy.html", "html");
        } else if (page.equals(LegacyPage.About)) {
            CommonUtilities.changeButtonStatus(getResources(), termsButton, false, true, false, null);
            CommonUtilities.changeButtonStatus(getResources(), privacyButton, false, true, false, null);
            CommonUtilities.changeButtonStatus(getResources(), aboutButton, true, true, true, null);

            urlString = CommonUtilities.getAssetLocalizedPath(activity, "about.html", "html");
        } else {
            return;
        }

        // update document
        webView.loadUrl(urlString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_legacy, container, false);

        termsButton = (FontButton) rootView.findViewById(R.id.legacyTermsBtn);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = LegacyPage.Terms;
                loadPage();
            }
        });
        privacyButton = (FontButton) rootView.findViewById(R.id.legacyPrivacyBtn);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = LegacyPage.Privacy;
                loadPage();
            }
        });
        aboutButton = (FontButton) rootView.findViewById(R.id.legacyAboutBtn);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = LegacyPage.About;
                loadPage();
            }
        });

        webView = (WebView) rootView.findViewById(R.id.webView);
        // JavaScript is enabled because onPageFinished calls the page's replace function to fill
        // in the version text.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.loadUrl("javascript:replace('version', '"+String.format(getString(R.string.version), CommonUtilities.getAppVersionName(activity))+"')");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        // The first load uses urlString as the caller set it, not the Terms path that loadPage
        // would derive.
        webView.loadUrl(urlString);

        CommonUtilities.changeButtonStatus(getResources(), termsButton, true, true, true, null);
        CommonUtilities.changeButtonStatus(getResources(), privacyButton, false, true, false, null);
        CommonUtilities.changeButtonStatus(getResources(), aboutButton, false, true, false, null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mutate gives this drawable its own state, so the black tint does not change other uses
        // of the same resource.
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.menu_about_passive).mutate();
        drawable.setColorFilter(activity.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

        setActionbar(title, showBackIcon ? R.drawable.left_arrow_black : R.drawable.menu_black,drawable , this);
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        // The right action bar icon opens UsefulInfoFragment.
        replaceFragment(new UsefulInfoFragment());
    }
}
