/*
 * Alerts a host implements for a peripheral usage. One gets a yes-click listener when there is no
 * proximity, and the other asks the user to move nearer.
 */
package com.solmeria.sclaksdk.managers;

import android.support.annotation.NonNull;

import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public interface PeripheralUsageManagerDelegate {

    void showNoProximityAlertCallback(@NonNull SCKPeripheralUsage peripheralUsage, @NonNull final AlertUtils.OnYesClickListener callback);

    void showProximityGetNearerAlert(@NonNull SCKPeripheralUsage peripheralUsage);

}
