/*
 * Wires the five buttons of InstallerSetAdminFragment's layout to its package-private click
 * methods, which is why this class must share the fragment's package. unbind detaches the
 * listeners again. No views are stored on the fragment; this object keeps them only so unbind can
 * remove the listeners.
 */
package com.solmeria.solmeria.fragments.installer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmeria.solmeria.R;

public class InstallerSetAdminFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind; a second unbind finds it null and throws.
     */
    private InstallerSetAdminFragment target;

    private View setMeAdminButtonView;
    private View setMeAdminOwnerButtonView;
    private View setAdminFromAddressButtonView;
    private View createNewAdminButtonView;
    private View setAdminLaterButtonView;

    @UiThread
    public InstallerSetAdminFragment_ViewBinding(final InstallerSetAdminFragment target, View source) {
        this.target = target;

        View view;
        // Any missing id throws during binding, so the layout must contain all five buttons.
        view = Utils.findRequiredView(source, R.id.installerSetMeAdminButton, "method 'setMeAdmin'");
        setMeAdminButtonView = view;
        // The debounced listener drops a rapid second tap, so a quick double tap opens only one
        // confirmation alert from setMeAdmin.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setMeAdmin();
            }
        });
        view = Utils.findRequiredView(source, R.id.installerSetMeAdminOwnerButton, "method 'setMeAdminOwner'");
        setMeAdminOwnerButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setMeAdminOwner();
            }
        });
        view = Utils.findRequiredView(source, R.id.installerSetAdminFromAddressButton, "method 'setAdminAddressBook'");
        setAdminFromAddressButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setAdminAddressBook();
            }
        });
        view = Utils.findRequiredView(source, R.id.installerCreateNewAdminButton, "method 'setAdminNewUser'");
        createNewAdminButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setAdminNewUser();
            }
        });
        // The skip button routes to setLater, whose outcome depends on which activity hosts the
        // fragment.
        view = Utils.findRequiredView(source, R.id.installerSetAdminLaterButton, "method 'setLater'");
        setAdminLaterButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setLater();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        InstallerSetAdminFragment target = this.target;
        // target is cleared first, so a repeated unbind fails here instead of calling
        // setOnClickListener on view fields that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only listeners are removed; the fragment has no bound fields to null, unlike the map
        // fragment's binding.
        setMeAdminButtonView.setOnClickListener(null);
        setMeAdminButtonView = null;
        setMeAdminOwnerButtonView.setOnClickListener(null);
        setMeAdminOwnerButtonView = null;
        setAdminFromAddressButtonView.setOnClickListener(null);
        setAdminFromAddressButtonView = null;
        createNewAdminButtonView.setOnClickListener(null);
        createNewAdminButtonView = null;
        setAdminLaterButtonView.setOnClickListener(null);
        setAdminLaterButtonView = null;
    }
}
