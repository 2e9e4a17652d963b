package com.solmeria.solmeria.managers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.InstallationPost;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;

/**
 * The type Installation manager.
 */
public class InstallationManager {

    /**
     * Created lazily by getInstance(); only one instance is kept for the process.
     */
    private static InstallationManager instance;

    private InstallationPost installation;

    private static final String logTag = InstallationManager.class.getSimpleName();

    private InstallationManager() {
        // getInstance() never reaches this with instance set, so this only trips if the
        // constructor is invoked some other way.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static InstallationManager getInstance() {
        if (instance == null) {
            instance = new InstallationManager();
        }
        return instance;
    }

    /**
     * Adds the btcode of an installed peripheral, if not already present.
     *
     * @param btcode the btcode
     * @return the installation manager
     */
    public InstallationManager addInstalledPeripheralBtcode(@NonNull String btcode) {
        Log.i(logTag, "addInstalledPeripheralBtcode: " + btcode);

        // Each builder method creates the post on demand, so calls can be chained in any order
        // without calling buildNew() first.
        if (installation == null)
            installation = new InstallationPost();

        if (installation.btcodes == null)
            installation.btcodes = new ArrayList<>();

        // Duplicates are dropped: adding the same btcode twice leaves a single entry, and
        // insertion order is kept.
        if (!installation.btcodes.contains(btcode))
            installation.btcodes.add(btcode);

        return this;
    }

    /**
     * Starts a new installation.
     *
     * @return the installation manager
     */
    public InstallationManager buildNew() {
        Log.i(logTag, "buildNew");
        // Replaces the post, discarding btcodes, admin and installer data collected so far.
        installation = new InstallationPost();
        return this;
    }

    /**
     * Gets installation.
     *
     * @return the installation
     */
    public InstallationPost getInstallation() {
        return installation;
    }

    /**
     * Posts the installation and shows an alert on failure.
     *
     * @param activity the activity
     */
    public void post(@NonNull final Activity activity) {
        // Sends whatever has been built, which is null if no builder method ran since startup.
        // Only failure is reported to the user; success is silent.
        InstallationPost.postInstallationCallback(installation, new ResponseCallback<ResponseObject>() {
            @Override
            public void requestCallback(boolean success, ResponseObject object) {
                if (!success) {
                    AlertUtils.sendServerResponseAlert(object, activity.getString(R.string.title_installation), activity);
                }
            }
        });
    }

    /**
     * Sets admin.
     *
     * @param admin_id    the admin id
     * @param admin_email the admin email
     * @param admin_phone the admin phone
     * @return the installation manager
     */
    public InstallationManager setAdmin(@Nullable String admin_id, @Nullable String admin_email, @Nullable String admin_phone) {
        Log.i(logTag, "setAdmin: " + admin_id + " " + admin_email + " " + admin_phone);

        if (installation == null)
            installation = new InstallationPost();

        // Null arguments overwrite earlier values instead of keeping them.
        installation.admin_id = admin_id;
        installation.admin_email = admin_email;
        installation.admin_phone = admin_phone;
        return this;
    }

    /**
     * Sets installer.
     *
     * @param installer_id    the installer id
     * @param installer_email the installer email
     * @return the installation manager
     */
    public InstallationManager setInstaller(@Nullable String installer_id, @Nullable String installer_email) {
        Log.i(logTag, "setInstaller: " + installer_id + " " + installer_email);

        if (installation == null)
            installation = new InstallationPost();

        installation.installer_id = installer_id;
        installation.installer_email = installer_email;

        return this;
    }

}
