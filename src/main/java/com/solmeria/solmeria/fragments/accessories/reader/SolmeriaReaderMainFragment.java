/*
 * Shows the reader accessory's main screen, with three parts: a settings section that opens tag
 * pairing, a section that opens BadgesFragment for writing tags, and an unpair button. newInstance
 * stores the peripheral and accessory directly and also saves their btcodes as arguments, so
 * onCreate can look both up again through the facade if the fragment is recreated. onViewCreated
 * reads the app settings, then fills in section titles and descriptions. Unpairing sends a PUT
 * carrying the accessory's paired btcodes minus this peripheral. On success it refreshes the
 * peripheral from the server and shows an alert whose button pops back to the accessories list.
 */
package com.solmeria.solmeria.fragments.accessories.reader;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.solmeria.passepartout.enums.SCKPeripheralType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.PairedPeripheralBtCodes;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoriesListFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoryPairingFragment;
import com.solmeria.solmeria.fragments.accessories.keypad.KeypadMainFragment;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SolmeriaReaderMainFragment extends ActionbarFragment {
    /**
     * Takes KeypadMainFragment's simple name, so this screen's log lines carry that tag.
     */
    private static final String TAG = KeypadMainFragment.class.getSimpleName();
    /**
     * Replaced after a successful unpair by the peripheral freshly fetched from the server.
     */
    public Peripheral peripheral;
    private Unbinder unbinder;
    @BindView(R.id.readerSettings)
    LinearLayout readerSettings;
    @BindView(R.id.unpairButton)
    FontButton unpairButton;
    @BindView(R.id.readerSettingsHeader)
    LinearLayout readerSettingsHeader;
    @BindView(R.id.writeTagsHeader)
    LinearLayout writeTagsHeader;
    @BindView(R.id.writeTagsSection)
    LinearLayout writeTagsSection;
    @BindView(R.id.pairSettingsHeader)
    LinearLayout pairSettingsHeader;
    private Accessory accessory;
    /**
     * Read in onViewCreated before populateSections, which needs it for the proximity check.
     */
    private AppSettings appSettings;

    /**
     * Each section layout reuses the same child ids (sectionTitleTextView, descriptionTextView,
     * arrowImageView), so every lookup is scoped to its section rather than the whole layout.
     * Requires appSettings to be set.
     */
    private void populateSections() {
        // 1. Reader Settings header
        FontTextView header = readerSettingsHeader.findViewById(R.id.sectionTitleTextView);
        header.setText(getString(R.string.settings));

        FontTextView description = readerSettings.findViewById(R.id.descriptionTextView);
        ImageView arrow = readerSettings.findViewById(R.id.arrowImageView);
        String settingsText = getString(R.string.solmeria_reader_settings_description);
        int visibility = View.VISIBLE;

        // when proximity is off, explain it and hide the arrow
        if (!appSettings.isUseProximity()) {
            // Example: with proximity off, the description becomes the settings text, a blank
            // line, then the disabled notice, and the arrow is hidden. The section stays
            // clickable.
            settingsText += "\n\n" + getString(R.string.proximity_disabled);
            visibility = View.GONE;
        }
        arrow.setVisibility(visibility);
        description.setText(settingsText);

        // 2. Tags header
        FontTextView tagsHeader = writeTagsHeader.findViewById(R.id.sectionTitleTextView);
        tagsHeader.setText(getString(R.string.config_tags_header));

        // 3. Tags description
        FontTextView tagsDescription = writeTagsSection.findViewById(R.id.descriptionTextView);
        tagsDescription.setText(R.string.config_tags_description);

        // 4. Pair header
        FontTextView pairHeader = pairSettingsHeader.findViewById(R.id.sectionTitleTextView);
        // toUpperCase with no argument uses the default locale.
        pairHeader.setText(getString(R.string.unpair).toUpperCase());
    }

    /**
     * Both objects are set as fields for immediate use. Only their btcodes go into the arguments,
     * which survive recreation.
     */
    public static SolmeriaReaderMainFragment newInstance(@NonNull Peripheral peripheral, @NonNull Accessory accessory) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_BTCODE", peripheral.btcode);
        bundle.putString("EXTRA_ACCESSORY_BTCODE", accessory.btcode);

        SolmeriaReaderMainFragment fragment = new SolmeriaReaderMainFragment();
        fragment.setArguments(bundle);
        fragment.peripheral = peripheral;
        fragment.accessory = accessory;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments bundle from newInstance. A missing btcode leaves the field as
        // newInstance set it, or null after recreation.
        String btcode = getArguments().getString("EXTRA_BTCODE");
        if (null != btcode) {
            // Replaces the object passed to newInstance with the facade's peripheral for that
            // btcode.
            this.peripheral = sckFacade.getPeripheralWithBtcode(btcode);
        }

        String accessoryCode = getArguments().getString("EXTRA_ACCESSORY_BTCODE");
        if (null != accessoryCode) {
            this.accessory = sckFacade.getAccessoryWithBtcode(accessoryCode);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reader_main, container, false);

        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action bar title is the literal prefix followed by the localized reader name.
        setActionbar("SOLMERIA " + getString(R.string.solmeria_reader), R.drawable.left_arrow_black, -1, this);

        this.appSettings = SettingsUtilities.getInstance().getAppSettings();
        this.populateSections();
    }

    @OnClick(R.id.readerSettings)
    public void readerSettingsAction() {
        replaceFragment(AccessoryPairingFragment.newInstance(peripheral, SCKPeripheralType.SolmeriaTag,
                                                             false, false));
    }

    @OnClick(R.id.unpairButton)
    public void unpairAction() {
        LogHelperApp.i(TAG, "unpairAction");

        final CustomProgressDialog progressDialog = CustomProgressDialog.init(this.getActivity(), getString(R.string.unpair));
        progressDialog.show();

        // Uses the accessory held statically on AccessoriesActivity, not this fragment's field.
        // A copy of its list drops this peripheral; the list itself changes only once the server
        // confirms. A null list sends an empty list.
        ArrayList<String> btcodes = AccessoriesActivity.accessory.paired_peripherals_btcodes;
        if (btcodes == null)
            btcodes = new ArrayList<>();
        else {
            btcodes = new ArrayList<>(btcodes);
            // remove(Object) drops only the first matching entry. Example: [A, B, A] minus A sends
            // [B, A].
            btcodes.remove(peripheral.btcode);
        }

        PairedPeripheralBtCodes peripheralBtCodesRequest =
                new PairedPeripheralBtCodes(btcodes, "1");

        // The path embeds the accessory id, so id 42 gives /accessories/42/pair.
        String pairRequestPath = String.format("/accessories/%s/pair", AccessoriesActivity.accessory.id);
        HashMap<String, String> parameters = peripheralBtCodesRequest.toHashMap();
        SCKFacade.getInstance().gsonCallback(pairRequestPath,
                                    Request.Method.PUT,
                                    parameters,
                                    ResponseObject.class,
                                    new ResponseCallback<ResponseObject>() {
                                        @Override
                                        public void requestCallback(boolean success, ResponseObject response) {
                                            handleUnpairResponse(success, response);
                                        }

                                        private void handleUnpairResponse(boolean success, ResponseObject response) {
                                            if (success) {
                                                if (AccessoriesActivity.accessory.paired_peripherals_btcodes != null)
                                                    AccessoriesActivity.accessory.paired_peripherals_btcodes.remove(peripheral.btcode);
                                                // The peripheral is re-fetched after unpairing, and
                                                // the success alert appears whether or not that
                                                // fetch succeeds.
                                                sckFacade.getPeripheralCallback(peripheral.btcode, new ResponseCallback<Peripheral>() {
                                                    @Override
                                                    public void requestCallback(boolean success, Peripheral response) {
                                                        handlePeripheralResponse(success, response);
                                                    }

                                                    private void handlePeripheralResponse(boolean success, Peripheral peripheral) {
                                                        // update the current peripheral
                                                        if (success && peripheral != null) {
                                                            SolmeriaReaderMainFragment.this.peripheral = peripheral;
                                                        }

                                                        AlertUtils.dismissDialog(progressDialog);
                                                        // The alert needs getString and the activity, which
                                                        // a detached fragment cannot use, so it is skipped
                                                        // if the fragment was removed meanwhile. The dialog
                                                        // is dismissed in either case.
                                                        if (isAdded()) AlertUtils.sendAlert(getString(R.string.solmeria_reader), getString(R.string.alert_unpair_message_success), activity,
                                                                             new View.OnClickListener() {
                                                                                 @Override
                                                                                 public void onClick(View v) {
                                                                                     // Pops the back stack to the entry named after
                                                                                     // AccessoriesListFragment, leaving this screen.
                                                                                     activity.popFragmentBackStack(AccessoriesListFragment.class.getName());
                                                                                 }
                                                                             });
                                                    }
                                                });
                                            }
                                            else {
                                                AlertUtils.dismissDialog(progressDialog);
                                                // On failure the shared btcode list is left
                                                // unchanged and only the error alert is shown.
                                                if (isAdded()) AlertUtils.sendServerResponseAlert(response, getString(R.string.alert_generic_error_title), activity);
                                            }
                                        }

                                    });
    }

    @OnClick(R.id.writeTagsSection)
    public void writeTagsAction() {
        replaceFragment(BadgesFragment.newInstance());
    }
}
