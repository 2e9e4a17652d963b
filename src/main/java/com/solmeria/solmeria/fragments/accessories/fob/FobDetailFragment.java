/*
 * Shows the remote control detail screen for one peripheral, found by its btcode. newInstance puts
 * the btcode in the arguments Bundle, and onCreate looks it up through sckFacade into
 * uiPeripheral. onCreateView inflates the layout only once and returns that same view on later
 * calls. onResume sets the action bar title and back arrow each time the screen comes back.
 */
package com.solmeria.solmeria.fragments.accessories.fob;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.ActionbarFragment;
import com.solmeria.solmeria.fragments.accessories.AccessoriesListFragment;

public class FobDetailFragment extends ActionbarFragment {

    private View remoteDetailView;

    public FobDetailFragment() {
    }

    /**
     * The btcode goes into the arguments so it survives when the system recreates the fragment;
     * onCreate reads it back under the same "EXTRA_BTCODE" key.
     */
    public static FobDetailFragment newInstance(String btcode) {
        Bundle args = new Bundle();

        FobDetailFragment fragment = new FobDetailFragment();

        args.putString("EXTRA_BTCODE", btcode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiPeripheral = sckFacade.getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (remoteDetailView != null) {
            // if we have a view saved... remove it from its parents;
            ViewGroup parent = (ViewGroup) remoteDetailView.getParent();
            // A view can have only one parent, and adding it to the new container while it is
            // still attached to the old one throws IllegalStateException.
            if (parent != null) {
                parent.removeView(remoteDetailView);
            }
            return remoteDetailView;
        }

        remoteDetailView = inflater.inflate(R.layout.fragment_remote_detail, container, false);

        return remoteDetailView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar(getString(R.string.remote_control), R.drawable.left_arrow_black, -1, this);
    }
}
