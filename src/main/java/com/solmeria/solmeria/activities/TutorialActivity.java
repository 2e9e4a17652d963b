package com.solmeria.solmeria.activities;

import android.os.Bundle;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.fragments.ResetPasswordFragment;
import com.solmeria.solmeria.fragments.tutorial.TutorialFragment;
import com.solmeria.solmeria.view.SCKMapFrameLayout;

/**
 * Shown when no one is logged in: TutorialFragment's pages, read from the tutorial JSON in the
 * assets, end on the login, register and installer entries. Fragments go to content_tutorial_frame
 * (getFrameToReplace), and the register and login fragments keep their values on this
 * BaseRegisterActivity.
 */
public class TutorialActivity extends BaseRegisterActivity implements SCKMapFrameLayout.UpdateMapAfterUserInteraction {

    public InstallerActivity.OnMapDragListener mapDragListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tutorial);
        super.onCreate(savedInstanceState);

        // The tutorial is the root: back from it finishes the activity.
        TutorialFragment tutorialFragment = new TutorialFragment();
        tutorialFragment.setShowLogin(true);
        setCurrFragment(tutorialFragment);
        replaceFragment(R.id.content_tutorial_frame, tutorialFragment, TutorialFragment.class.getName(), false, false);

        // A forgot-password link (ExternalDataManager) opens the reset-password screen with its email and code.
        if (getIntent().hasExtra(ResetPasswordFragment.CODE_EXTRA)) {
            ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
            resetPasswordFragment.setArguments(getIntent().getExtras());
            replaceFragment(resetPasswordFragment);
        }
    }

    @Override
    public void touchDown() {
        if (mapDragListener != null)
            mapDragListener.mapTouched();
    }

    @Override
    public void touchUp() {
        if (mapDragListener != null)
            mapDragListener.mapReleased();
    }
}
