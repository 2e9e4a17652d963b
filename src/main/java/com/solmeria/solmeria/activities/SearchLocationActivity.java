/*
 * Lets the user type or edit an address and hands it back to the caller. The field starts with the
 * address passed in, if there is one. Both the keyboard's search action and the search button go
 * through returnAddress, which sends the trimmed text back and closes the screen.
 */
package com.solmeria.solmeria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.installer.InstallerMapFragment;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;

/**
 * Address entry for the installer map. It starts from the address in ADDRESS_EXTRA_KEY and returns
 * the searched one in SEARCHED_ADDRESS_KEY with RESULT_OK; InstallerMapFragment then looks up its
 * coordinates. Back returns RESULT_CANCELED.
 */
public class SearchLocationActivity extends ActionbarActivity {

    /**
     * Key of the address extra in the result intent; the caller reads the address back with this
     * constant.
     */
    public static final String SEARCHED_ADDRESS_KEY = "SEARCHED_ADDRESS_KEY";

    private FontEditText addressEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_location);
        super.onCreate(savedInstanceState);
        setActionbar(getString(R.string.search), R.drawable.left_arrow_black, -1);

        addressEditText = (FontEditText) findViewById(R.id.searchLocationEditText);
        String address = getIntent().getStringExtra(InstallerMapFragment.ADDRESS_EXTRA_KEY);
        // Without the extra, the field starts empty.
        if (address != null) addressEditText.setText(address);
        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits; any other action returns false, so
                // the text view's default handling still runs.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                returnAddress();
                return true;
            }
        });

        FontButton searchButton = (FontButton) findViewById(R.id.searchLocationButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnAddress();
            }
        });
    }

    /**
     * An empty address returns nothing and keeps the screen open.
     */
    private void returnAddress() {
        // Trimming makes whitespace-only input count as empty, and sends "  Via Roma 1 " back as
        // "Via Roma 1".
        String address = addressEditText.getText().toString().trim();
        if (TextUtils.isEmpty(address)) return;
        setResult(RESULT_OK, new Intent().putExtra(SEARCHED_ADDRESS_KEY, address));
        finish();
    }
}
