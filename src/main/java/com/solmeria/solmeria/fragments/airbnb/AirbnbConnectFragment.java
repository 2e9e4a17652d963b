/*
 * Shows a connect screen with two tappable views. The button opens an OAuth2 authorization URL and
 * the text opens an information page, each through an ACTION_VIEW intent handled by whichever
 * installed app claims the URI. Views are bound in onCreateView, click listeners are attached in
 * onViewCreated once binding has filled the fields, and the bindings are released in
 * onDestroyView.
 */
package com.solmeria.solmeria.fragments.airbnb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.ActionbarFragment;

import java.util.Locale;

public class AirbnbConnectFragment extends ActionbarFragment
{
    @BindView(R.id.connectButton)
    Button connectButton;
    @BindView(R.id.findMoreEditText)
    TextView findMoreEditText;
    private Unbinder unbinder;



    public void connectAction(View view)
    {
        // The URL carries a client id, the redirect URI the authorization server returns to, and a
        // comma-separated scope list whose names all end in _read. All three format arguments are
        // strings, so the default locale does not change the result.
        String url = String.format(Locale.getDefault(), "https://www.airbnb.com/oauth2/auth?client_id=%s&redirect_uri=%s&scope=%s",
                "YOUR_AIRBNB_CLIENT_ID",
                "https://app.lockvendor.example/airbnb.php",
                "basic_profile_read,basic_listing_read,basic_reservation_read,guest_anonymized_email_read");

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // If no installed app can handle the URI, startActivity throws ActivityNotFoundException,
        // and nothing here catches it.
        startActivity(intent);
    }


    public void findOutMoreAction(View view)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://airbnb.lockvendor.example"));
        startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_airbnb_connect, container, false);
        // The Unbinder is kept so onDestroyView can clear the bound fields; onViewCreated runs
        // after this and needs connectButton and findMoreEditText to be set.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }


    @Override
    public void onDestroyView()
    {
        // A second unbind on the same binding throws IllegalStateException, so this must run once
        // per created view.
        unbinder.unbind();
        super.onDestroyView();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        setActionbar("", R.drawable.menu_black, -1, this);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        connectButton.setBackgroundResource(R.drawable.button_shape_rounded_airbnb);
        connectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                connectAction(v);
            }
        });

        findMoreEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findOutMoreAction(v);
            }
        });
    }
}
