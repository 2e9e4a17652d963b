/*
 * Entry point for links: it shows a placeholder layout and, on each resume, relaunches
 * SplashActivity in a cleared new task with the incoming intent's URI.
 */
package com.solmeria.solmeria.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.LogHelperApp;

public class BrowsableActivity extends AppCompatActivity {

    private final String splashClassName = SplashActivity.class.getName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browsable);

        // Logs under SplashActivity's class name, so these entries appear with the splash logs.
        LogHelperApp.d(splashClassName, "onCreate");
    }

    @Override
    protected void onResume() {

        super.onResume();

        LogHelperApp.d(splashClassName, "onResume");

        Uri data = getIntent().getData();
        // Forwards the URI unchanged; the clear-task flag makes the splash screen the only
        // activity left.
        startActivity(new Intent(this, SplashActivity.class).setData(data).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

}
