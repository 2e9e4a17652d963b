/*
 * Developer settings screen with one row showing the current API domain. Tapping the row opens a
 * list of fixed server addresses. Choosing one stores it on the facade and in preferences and
 * resets the Firebase instance ID on a background thread. It then refreshes the row and, when the
 * domain changed and an old registration ID was stored, reports that ID to the server through
 * updateDeviceCallback. ButterKnife binds the views in onCreateView and unbinds them in
 * onDestroyView.
 */
package com.solmeria.solmeria.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Device;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.view.FontTextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeveloperOptionsFragment extends ActionbarFragment {

    private static final String logTag = "DeveloperOptionsFragment";

    /**
     * Holds the bindings from onCreateView so onDestroyView can release them.
     */
    private Unbinder unbinder;


    @BindView(R.id.serverHeaderSection)
    LinearLayout serverHeaderSection;
    @BindView(R.id.serverComponent)
    LinearLayout serverComponent;

    /**
     * The dialog lists these in array order, and the tapped index selects the entry.
     */
    private CharSequence[] serverUrls = {
            "https://api.lockvendor.example",
            "https://api-test.lockvendor.example",
            "https://api-intgr.lockvendor.example",
            "https://tunnel.lockvendor.example",
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_developer_options, container, false);
        // Binding must happen before reloadData, which reads the bound layouts.
        unbinder = ButterKnife.bind(this, view);

        reloadData();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unbinding before super clears the view references and the click listener.
        unbinder.unbind();
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();

        setActionbar("Developer Options", R.drawable.left_arrow_black, -1, this);

    }

    @Override
    public void reloadData() {

        ((FontTextView)serverHeaderSection.findViewById(R.id.sectionTitleTextView)).setText("SERVER");

        ((FontTextView)serverComponent.findViewById(R.id.settingsTitleTextView)).setText("URL");
        ((FontTextView)serverComponent.findViewById(R.id.settingsDescriptionTextView)).setText(sckFacade.getApiDomain());
        ((ImageButton)serverComponent.findViewById(R.id.settingsArrowImageButton)).setVisibility(View.VISIBLE);

    }

    @OnClick(R.id.serverComponent)
    public void showServerOptions() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Choose a server");
        builder.setItems(serverUrls, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final String selectedUrl = serverUrls[which].toString();

                String oldRegistrationId = null;
                // The old ID is read only when the selected address differs from the current
                // custom domain or none is set, so re-picking the same address skips the device
                // update.
                if (sckFacade.customApiDomain == null || !sckFacade.customApiDomain.equals(selectedUrl)) {
                    oldRegistrationId = Prefs.getInstance().getStringFromPrefs("fcm_registration_id", "");
                }

                sckFacade.customApiDomain = selectedUrl;
                Prefs.getInstance().saveStringToPrefs("CUSTOM_API_URL", selectedUrl);

                // A new single-thread executor is made for each selection. shutdown still lets the
                // submitted task run, after which the thread ends.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Removes the stored registration ID, deletes the instance ID and
                            // requests a new token. Failures are only logged.
                            Prefs.getInstance().removeFromPrefs(new String[]{"fcm_registration_id"});
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                            FirebaseInstanceId.getInstance().getToken();
                        } catch (Exception e) {
                            Log.e(logTag, "Exception", e);
                        }
                    }
                });
                executor.shutdown();

                reloadData();

                // Runs right away, not after the background reset, and uses the ID read before it.
                if (!TextUtils.isEmpty(oldRegistrationId)) {
                    SCKFacade.getInstance().updateDeviceCallback(oldRegistrationId, true, new ResponseCallback() {
                        @Override
                        public void requestCallback(boolean success, Object response) {
                            handleDeviceResponse(success, (Device)response);
                        }

                        protected void handleDeviceResponse(boolean success, Device response) {
                            if (!success)
                                LogHelperApp.e(logTag, "error registering device to server for push notifications");
                        }
                    });
                }

            }
        });

        builder.show();
    }

}
