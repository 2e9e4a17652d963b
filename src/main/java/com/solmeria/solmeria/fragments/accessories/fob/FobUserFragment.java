/*
 * Shows the remote user of the current accessory and lets the user change it. Each resume loads
 * the Privilege for AccessoriesActivity.accessory.user_id. It copies the name, surname, email and
 * phone into a new AccessoriesActivity.remoteUser shared across the activity, and fills the four
 * edit fields found in onCreateView. The name field reads You when the privilege belongs to the
 * signed-in user. The button opens OverPanelActivity with two choices and a cancel title, and the
 * activity gets the result under RequestCode.SetRemoteUser.
 */
package com.solmeria.solmeria.fragments.accessories.fob;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.activities.OverPanelActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.models.Email;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;

public class FobUserFragment extends ActionbarFragment {

    private View contentView;

    private FontButton remoteUserButton;

    public static FobUserFragment newInstance() {
        FobUserFragment fragment = new FobUserFragment();
        // No arguments are needed; the screen reads everything from AccessoriesActivity at resume
        // time.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public FobUserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (contentView != null) {
            // if we have a view saved... remove it from its parents;
            ViewGroup parent = (ViewGroup) contentView.getParent();
            // The kept view must be detached from its previous container before it can be returned
            // and attached again.
            if (parent != null)
                parent.removeView(contentView);

            return contentView;
        }

        contentView = inflater.inflate(R.layout.fragment_remote_user, container, false);

        remoteUserButton = (FontButton) contentView.findViewById(R.id.remoteUserButton);

        RelativeLayout personalData = (RelativeLayout)contentView.findViewById(R.id.profileDetailsComponent);
        // Each row reuses the id editFieldText, so the search starts from that row's own container
        // to reach the right field.
        nameEditText = ((FontEditText)personalData.findViewById(R.id.nameTextView).findViewById(R.id.editFieldText));
        surnameEditText = ((FontEditText)personalData.findViewById(R.id.surnameTextView).findViewById(R.id.editFieldText));
        emailEditText = ((FontEditText)personalData.findViewById(R.id.emailTextView).findViewById(R.id.editFieldText));
        phoneEditText = ((FontEditText)personalData.findViewById(R.id.phoneTextView).findViewById(R.id.editFieldText));

        return contentView;
    }

    /**
     * Set in onCreateView and written by the privilege callback in onResume, which the fragment
     * lifecycle runs after the view exists.
     */
    FontEditText nameEditText;
    FontEditText surnameEditText;
    FontEditText emailEditText;
    FontEditText phoneEditText;

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.remote_control), R.drawable.left_arrow_black, -1, this);
        // The dialog is kept in a final local so the callback can close it whatever the result.
        final ProgressDialog loadingDialog = CustomProgressDialog.init(activity, activity.getString(R.string.loading));
        loadingDialog.show();


        Privilege.getPrivilegeCallback(getContext(), Integer.valueOf(AccessoriesActivity.accessory.user_id), new ResponseCallback() {
            @Override
            public void requestCallback(boolean result, Object object) {
                handlePrivilegeResponse(result, (Privilege) object);
            }

            public void handlePrivilegeResponse(boolean result, Privilege privilege) {
                AlertUtils.dismissDialog(loadingDialog);
                if (result) {

                    //avoiding a dependency to another user object.
                    AccessoriesActivity.remoteUser = new User();
                    AccessoriesActivity.remoteUser.name = privilege.user_name;
                    AccessoriesActivity.remoteUser.surname = privilege.user_surname;
                    // The list is new and holds only the privilege's email at index 0.
                    AccessoriesActivity.remoteUser.emails = new ArrayList<Email>();
                    AccessoriesActivity.remoteUser.emails.add(0, new Email (privilege.user_email));
                    AccessoriesActivity.remoteUser.phone_number = privilege.user_phone_number;
                    remoteUserButton.setText(AccessoriesActivity.remoteUser != null ? R.string.accessory_edit_remote_user : R.string.set_remote_user);
                    if (AccessoriesActivity.remoteUser == null) {
                        nameEditText.setText("No user set");
                    } else{
                        User current = sckFacade.getUser();

                        // sckFacade.getUser() must be non-null. For the signed-in user the name
                        // field is set to You; the other fields show the remote user either way.
                        if (privilege.user_id.equals(current.id)){
                            nameEditText.setText("You");
                        } else{
                            nameEditText.setText(AccessoriesActivity.remoteUser.name);
                        }
                        surnameEditText.setText(AccessoriesActivity.remoteUser.surname);
                        emailEditText.setText(AccessoriesActivity.remoteUser.getPrimaryEmail());
                        phoneEditText.setText(AccessoriesActivity.remoteUser.phone_number);

                        // The label depends on whether the accessory has a user_id at all.
                        remoteUserButton.setText(AccessoriesActivity.accessory.user_id != null ? R.string.accessory_edit_remote_user : R.string.set_remote_user);
                        remoteUserButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The intent is started through the activity, so the chosen option
                                // goes to the activity's onActivityResult under the SetRemoteUser
                                // ordinal, not to this fragment. The titles go in as a String
                                // array under "buttonTitles".
                                Intent intent = new Intent(activity, OverPanelActivity.class);
                                ArrayList<String> buttonTitles = new ArrayList<>();
                                buttonTitles.add("Choose user");
                                buttonTitles.add("Set me");
                                intent.putExtra("buttonTitles", buttonTitles.toArray(new String[buttonTitles.size()]));
                                intent.putExtra("cancelTitle", getString(R.string.cancel));
                                activity.startActivityForResult(intent, RequestCode.SetRemoteUser.ordinal());
                            }
                        });
                    }
                } else {
                    // On failure the alert is built from the privilege response object, titled
                    // with the user string.
                    AlertUtils.sendServerResponseAlert(privilege, activity.getString(R.string.user), activity, null);
                }
            }
        });
    }
}
