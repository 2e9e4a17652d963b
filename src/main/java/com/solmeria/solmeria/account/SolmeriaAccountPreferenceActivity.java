/*
 * Preference screen built from header resources, with a Done button added as the list footer only
 * when headers were loaded. Prefs1Fragment fills in default values from advanced_preferences.
 */
package com.solmeria.solmeria.account;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.solmeria.solmeria.R;

import java.util.List;

public class SolmeriaAccountPreferenceActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hasHeaders()) {
            Button button = new Button(this);
            button.setText(getString(R.string.btn_done));
            setListFooter(button);
        }
    }

    public static class Prefs1Fragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With readAgain set to false, the defaults are written only if this has not been done
            // before, so values the user has already changed are kept.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.advanced_preferences, false);
        }
    }
}
