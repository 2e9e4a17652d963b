/*
 * Builds the request object for an opening: the command, the access-log type, the target
 * peripheral, the Android context, and the flags for disconnecting afterwards and for background
 * mode. Instances come only from the static build overloads. These differ in how many fields they
 * fill and in the defaults they give the rest.
 */
package com.solmeria.passepartout.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;

/**
 * If you want to open a specific solmeria you will have to contrusct an internal
 * model that extend this one to pass all the needed information for the opening request.
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class SCKPeripheralUsage extends PPLPeripheralUsage {

    /**
     * Internal usage, do not set manually.
     */
    public Context context;

    /**
     * Internal usage, do not set manually.
     */
    public AppCompatActivity activity = null;

    /**
     * Internal usage, do not set manually.
     */
    public SCKAccessLogType usageType;

    /**
     * Internal usage, do not set manually.
     */
    public boolean disconnect;

    /**
     * Internal usage, do not set manually.
     */
    public boolean backgroundMode;

    /**
     * Internal usage, do not set manually.
     */
    public String tag = null;

    // The peripheral the request targets; every build overload sets it.
    public Peripheral peripheral;

    // No build overload sets this, so it stays null until it is assigned directly.
    public PPLDiscoveredPeripheral discoveredPeripheral;

    // Every build overload leaves this null, as it does tag.
    public Privilege privilege = null;

    // Private so that requests are created only through the build methods.
    private SCKPeripheralUsage() {
    }

    // Fills every field a caller usually chooses, including the optional activity; tag, privilege
    // and discoveredPeripheral stay null.
    public static SCKPeripheralUsage build(@NonNull Context context,
                                           @Nullable AppCompatActivity activity,
                                           @NonNull SolmeriaCommand command,
                                           @NonNull SCKAccessLogType usageType,
                                           @NonNull Peripheral peripheral,
                                           boolean disconnect, boolean backgroundMode) {
        SCKPeripheralUsage request = new SCKPeripheralUsage();
        request.context = context;
        request.activity = activity;
        request.command = command;
        request.usageType = usageType;
        request.peripheral = peripheral;
        request.disconnect = disconnect;
        request.backgroundMode = backgroundMode;
        return request;
    }

    // Sets only context and peripheral, so command and usageType stay null and both flags stay
    // false.
    public static SCKPeripheralUsage build(@NonNull Context context,
                                           @NonNull Peripheral peripheral) {
        SCKPeripheralUsage request = new SCKPeripheralUsage();
        request.context = context;
        request.peripheral = peripheral;
        return request;
    }

    // Derives the access-log type from the command and fixes disconnect to true and backgroundMode
    // to false; activity stays null.
    public static SCKPeripheralUsage build(@NonNull Context context,
                                           @NonNull Peripheral peripheral,
                                           @NonNull SolmeriaCommand command) {
        SCKPeripheralUsage request = new SCKPeripheralUsage();
        request.context = context;
        request.command = command;
        SCKAccessLogType type;
        // The three close commands are logged as Close; any other command is logged as Access.
        switch (command) {
            case SolmeriaCommandCloseAuto:
            case SolmeriaCommandCloseFull:
            case SolmeriaCommandClose1Time: {
                type = SCKAccessLogType.Close;
                break;
            }
            default: {
                type = SCKAccessLogType.Access;
                break;
            }
        }
        request.usageType = type;
        request.peripheral = peripheral;
        request.disconnect = true;
        request.backgroundMode = false;
        return request;
    }

    // Works like the command-based overload, but the caller gives the log type and the disconnect
    // flag; backgroundMode is still fixed to false.
    public static SCKPeripheralUsage build(@NonNull Context context,
                                           @NonNull Peripheral peripheral,
                                           @NonNull SolmeriaCommand command,
                                           @NonNull SCKAccessLogType usageType,
                                           boolean disconnect) {
        SCKPeripheralUsage request = new SCKPeripheralUsage();
        request.context = context;
        request.command = command;
        request.usageType = usageType;
        request.peripheral = peripheral;
        request.disconnect = disconnect;
        request.backgroundMode = false;
        return request;
    }

}
