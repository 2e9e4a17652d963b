/*
 * Shows the remote-button detail screen: onCreate looks up uiPeripheral through the facade by the
 * btcode argument, the layout is inflated once and then reused, and onResume sets an action bar
 * with back and plus icons.
 */
package com.solmeria.solmeria.fragments.accessories;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.ActionbarFragment;

public class FobButtonDetailFragment extends ActionbarFragment {

    private View rootView;

    /**
     * @return Return a new instance of this fragment
     */
    public static FobButtonDetailFragment newInstance(String btcode) {
        Bundle args = new Bundle();
        FobButtonDetailFragment fragment = new FobButtonDetailFragment();
        args.putString("EXTRA_BTCODE", btcode);
        fragment.setArguments(args);
        return fragment;
    }

    public FobButtonDetailFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance, because getArguments() is not null-checked
        // here.
        uiPeripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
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

        rootView = inflater.inflate(R.layout.fragment_remote_button_detail, container, false);


        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.remote_buttons), R.drawable.left_arrow_black, R.drawable.plus_black, this);
    }
}
