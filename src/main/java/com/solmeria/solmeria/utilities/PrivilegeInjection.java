/*
 * Builds a stand-alone peripheral record for a given btcode and secret, marked installed and
 * enabled, and gives it one privilege whose role tag is passed in and whose only action is
 * "use_peripheral". The record goes into the facade's peripheral cache, and the secret is
 * registered as temporary for that btcode.
 */
package com.solmeria.solmeria.utilities;

import android.support.annotation.NonNull;

import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.solmeria.enums.PeripheralStatus;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Action;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;

/**
 * This class is intended to inject hardcoded values in the client app.
 */

public class PrivilegeInjection {
    /**
     * The role string becomes the privilege's group_tag; the two public methods below pass only
     * "guest" or "owner".
     */
    private static void createInjectedPeripheral(String role, @NonNull String btcode, @NonNull String secretCode) {
        Peripheral peripheral = new Peripheral(1);
        peripheral.btcode = btcode;
        peripheral.secret_code = secretCode;
        peripheral.status = PeripheralStatus.PeripheralStatusInstalled.getValue();
        peripheral.enabled = "1";

        Privilege privilege = new Privilege();
        privilege.group_tag = role;

        Action action = new Action();
        action.action = "use_peripheral";

        privilege.getActions().add(action);
        peripheral.getPrivileges().add(privilege);

        // The cache entry and the temporary secret both use the same btcode passed in.
        SCKFacade.getInstance().updatePeripheralCache(peripheral, false);
        SecretManager.getInstance().setTemporarySecretForBtcode(btcode, secretCode);
    }

    public static void injectGuest(@NonNull String btcode, @NonNull String secretCode) {
        createInjectedPeripheral("guest", btcode, secretCode);
    }

    public static void injectOwner(@NonNull String btcode, @NonNull String secretCode) {
        createInjectedPeripheral("owner", btcode, secretCode);
    }
}
