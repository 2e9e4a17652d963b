/*
 * Builds a two-entry form for Bluetooth settings: a connection-retry switch and a number field for
 * the scanner's stop wait time. Both start from values saved in Prefs, with defaults of false and
 * 1000. One listener takes every change and uses the element's tag to pick an apply method. Each
 * apply method updates the live Bluetooth component and also saves the value under the key read
 * when the form is built. onCreateView must run before onViewCreated, because the form is attached
 * to the RecyclerView found there.
 */
package com.solmeria.solmeria.fragments.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;

import java.util.ArrayList;
import java.util.List;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.listener.OnFormElementValueChangedListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementSwitch;
import me.riddhimanadib.formmaster.model.FormElementTextNumber;

public class SettingsBluetoothFragment extends ActionbarFragment {

    /**
     * Found in onCreateView and used only as the host list that FormBuilder fills in
     * onViewCreated.
     */
    private RecyclerView recyclerView;
    private FormBuilder formBuilder;

    /**
     * Sets the wait time on the scanner singleton right away and saves it under
     * "bleScannerStopWaitTime", the key read back when the form is built, so reopening the screen
     * shows the saved value.
     */
    private void applyScanStopWaitTime(int waitTime) {
        SCKBluetoothScannerManager.getInstance().setStopScanWaitTime(waitTime);
        Prefs.getInstance().saveIntToPrefs("bleScannerStopWaitTime", waitTime);
    }

    /**
     * Changes the retry flag on the live options of the activity's central manager and saves it
     * under "bleRetryEnabled", the key read when the form is built; the two key strings must stay
     * identical.
     */
    private void applyRetryEnabled(Boolean enabled) {
        PPLCentralManager.getInstanceForApplication(activity).getOptions().enableRetry = enabled;
        Prefs.getInstance().saveBoolToPrefs("bleRetryEnabled", enabled);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_bluetooth, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setActionbar(getString(R.string.settings), R.drawable.left_arrow_black, -1, this);

        formBuilder = new FormBuilder(activity, recyclerView, new OnFormElementValueChangedListener() {
            @Override
            public void onValueChanged(BaseFormElement formElement) {
                // Tags 1 and 2 must match the setTag values given to the switch and the number
                // field below; any other tag is ignored.
                if (1 == formElement.getTag()) {
                    FormElementSwitch fes = (FormElementSwitch) formElement;
                    // The switch reports its value as one of its two texts, so "5 auto retries"
                    // equals the positive text and gives true, and "no auto retries" gives false.
                    boolean wasPositiveTextChosen = fes.getValue().equals(fes.getPositiveText());
                    applyRetryEnabled(wasPositiveTextChosen);
                } else if (2 == formElement.getTag()) {
                    FormElementTextNumber fetn = (FormElementTextNumber) formElement;
                    int result;
                    try {
                        // For example, "1500" is parsed and 1500 is applied, while "" or a partly
                        // typed "15a" throws and leaves the previous wait time unchanged.
                        result = Integer.valueOf(fetn.getValue());
                    } catch (NumberFormatException e) {
                        // empty or incomplete input: keep the current wait time
                        return;
                    }
                    applyScanStopWaitTime(result);
                }
            }
        });

        // With nothing saved yet this is false, so the switch opens on "no auto retries".
        boolean bleRetryEnabled = Prefs.getInstance().getBoolFromPrefs("bleRetryEnabled", false);
        // The value must be written exactly as one of the two switch texts, because the listener
        // compares against the positive text.
        FormElementSwitch retrySwitch = FormElementSwitch.createInstance()
                .setTag(1)
                .setTitle("BLE Connection Retry")
                .setSwitchTexts("5 auto retries", "no auto retries")
                .setValue(bleRetryEnabled ? "5 auto retries" : "no auto retries");

        // Defaults to 1000 when no wait time was saved, and that value is shown as the field's
        // starting text.
        int bleScannerStopScanWaitTime = Prefs.getInstance().getIntFromPrefs("bleScannerStopWaitTime", 1000);
        FormElementTextNumber waitTimeField = FormElementTextNumber.createInstance()
                .setTag(2)
                .setTitle("BLE Scanner --> wait time --> BLE connect")
                .setHint("Wait time (ms)")
                .setValue(String.valueOf(bleScannerStopScanWaitTime));

        List<BaseFormElement> elements = new ArrayList<>();
        elements.add(retrySwitch);
        elements.add(waitTimeField);

        // Elements appear in list order, so the retry switch is shown above the wait time field.
        formBuilder.addFormElements(elements);
    }
}
