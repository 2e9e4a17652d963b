package com.solmeria.solmeria.controllers;

import android.support.annotation.NonNull;

import com.solmeria.solmeria.facade.models.Privilege;

/**
 * A concrete class whose callbacks do nothing by default. Override only the ones that are needed.
 */
public class IGeneralResultListener {
    /**
     * callback executed when a privilege has been successfully updated
     *
     * @param updatedPrivilege the updated privilege
     */
    public void onUpdateSuccess(@NonNull Privilege updatedPrivilege, boolean willSendAppInvitation) {
    }

    public void onSaveSuccess(@NonNull Privilege privilege, boolean willSendAppInvitation) {
    }

    public void onError() {
    }
}
