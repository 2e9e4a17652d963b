/*
 * Shows an action-bar screen whose layout holds a sequence list. onCreateView only inflates the
 * layout and looks up the list. Each onResume resets the action bar to its title and menu icon,
 * then calls the inherited reloadData.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solmeria.solmeria.R;

/**
 * Screen titled "SolmeriaSequences" with a menu icon in the action bar.
 */
public class SolmeriaSequenceFragment extends ActionbarFragment {

    private static final String TAG = "SolmeriaSequenceFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_solmeria_sequence, container, false);

        ListView listView = (ListView) view.findViewById(R.id.solmeriaSequenceListView);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar("SolmeriaSequences", R.drawable.menu_black, -1, this);
        // Called on every resume, not only on creation, so it runs again each time the screen
        // comes back.
        reloadData();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
