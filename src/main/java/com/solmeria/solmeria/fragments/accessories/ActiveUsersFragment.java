/*
 * Lists the users who hold privileges the current user has sent with status "2", leaving out the
 * current user, and lets one be picked to take over the current accessory. The list is fetched
 * only once, when the view is first inflated, because later onCreateView calls return the cached
 * view. Tapping a row sends a PUT for the accessory held in AccessoriesActivity.accessory, and the
 * success alert's button goes back.
 */
package com.solmeria.solmeria.fragments.accessories;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.AccessoriesActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Accessories;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.Privileges;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.adapters.ActiveUsersAdapter;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class ActiveUsersFragment extends ActionbarFragment {

    private View rootView;
    /**
     * Filled in the fetch callback; list positions index straight into it in selectItemAtIndex.
     */
    private ArrayList<Privilege> privileges = new ArrayList<>();
    private ActiveUsersAdapter adapter;
    private ListView listView;
    private FontTextView noUserText;

    public ActiveUsersFragment() {
    }

    public static ActiveUsersFragment newInstance() {
        Bundle args = new Bundle();
        ActiveUsersFragment fragment = new ActiveUsersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        // reuse the already created view
        if (rootView != null) {
            // A cached view can have only one parent, so it is detached before being returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_active_users, container, false);
        listView = (ListView) rootView.findViewById(R.id.activeUsersListView);
        noUserText = (FontTextView)rootView.findViewById(R.id.noUserText);

        HashMap<String, String> params = new HashMap<>();
        // Asks the server only for sent privileges with status "2".
        params.put("status", "2");
        sckFacade.gsonCallback("/privileges/sent", Request.Method.GET, params, Privileges.class, new ResponseCallback<Privileges>() {
            @Override
            public void requestCallback(boolean success, Privileges privileges) {
                // The callback parameter privileges shadows the field, so the field is reached
                // through ActiveUsersFragment.this.
                if(success){
                    User me = sckFacade.getUser();
                    for (Privilege p: privileges.list ){
                        // A case-insensitive id comparison drops the privilege whose user_id is
                        // the current user.
                        if (!me.id.equalsIgnoreCase(p.user_id)) ActiveUsersFragment.this.privileges.add(p);
                    }
                    // The empty-state text shows only when nothing is left after filtering.
                    noUserText.setVisibility(ActiveUsersFragment.this.privileges.size() == 0 ? View.VISIBLE : View.GONE);
                    adapter = new ActiveUsersAdapter(activity, R.layout.component_user_list_item_swipe2, ActiveUsersFragment.this.privileges);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectItemAtIndex(position);
                        }
                    });
                } else {
                    AlertUtils.sendServerResponseAlert(privileges,
                            WordUtils.capitalize(getString(R.string.remote_control)),
                            ActiveUsersFragment.this.activity,
                            null);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.remote_control), R.drawable.left_arrow_black, -1, this);
    }

    /**
     * Sends the selected privilege's id field as user_id in a PUT to /accessories/{id}, where id
     * comes from the activity's current accessory.
     */
    public void selectItemAtIndex(int index){
        final ProgressDialog progressDialog = CustomProgressDialog.init(activity, activity.getString(R.string.updating));
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", privileges.get(index).id);
        SCKFacade.getInstance().gsonCallback("/accessories/" + AccessoriesActivity.accessory.id, Request.Method.PUT, params, Accessories.class, new ResponseCallback<Accessories>() {
            @Override
            public void requestCallback(boolean success, Accessories object) {
                AlertUtils.dismissDialog(progressDialog);
                    // On failure the dialog is dismissed and an alert is shown.
                    if(success){
                        // On success, tapping the alert button triggers the activity's back press
                        // and leaves this screen.
                        AlertUtils.sendAlert(WordUtils.capitalize(activity.getString(R.string.remote_control)), "Remote User updated", activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onBackPressed();
                            }
                        });
                    } else {
                        AlertUtils.sendAlert(WordUtils.capitalize(activity.getString(R.string.remote_control)), "Remote User not updated", activity, null);
                    }
            }
        });
    }
}
