/*
 * Contract for entry-phone handling. It checks an incoming Intent to decide on showing an alert,
 * confirms a request by btcode and privilege id or denies it by privilege id, shows and hides
 * progress and response alerts, and builds a timer task for a peripheral and privilege. The
 * constants are Intent extra keys and the accept and deny action strings.
 */
package com.solmeria.sclaksdk.managers;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;

import java.util.TimerTask;

public interface IEntryPhoneManager
{
    String EXTRA_BTCODE = "btcode";
    String EXTRA_ENTRYPHONE = "entryphone";
    String EXTRA_PRIVILEGE_ID_KEY = "privilege_id";
    String EXTRA_PERIPHERAL_NAME_KEY = "peripheral_id";
    String EXTRA_USER_NAME_KEY = "user_name";
    String EXTRA_USER_SURNAME_KEY = "user_surname";

    String INTENT_ACTION_ACCEPT_ENTRYPHONE = "accept_entryphone";
    String INTENT_ACTION_DENY_ENTRYPHONE = "deny_entryphone";

    void checkIfShowEntryPhoneAlert(AppCompatActivity c, Intent intent);

    void confirmedEntryphone(@NonNull String btcode, @NonNull String privilege_id);

    void deniedEntryphone(@NonNull String privilege_id);

    /**
     * The listener may be null; when present it receives one of the IEntryPhoneManagerListener
     * status codes.
     */
    void showEntryphoneProgressAlert(@NonNull AppCompatActivity c, @NonNull Peripheral peripheral, @NonNull Privilege receivedPrivilege, @Nullable IEntryPhoneManagerListener listener);

    void showEntryphoneResponseAlert(@NonNull AppCompatActivity act, @NonNull Privilege privilege, String userName, String userSurname, String peripheralName);

    void hideEntryphoneProgressAlert();

    TimerTask createOpenSolmeriaTimerAction(Peripheral peripheral, Privilege privilege);
}
