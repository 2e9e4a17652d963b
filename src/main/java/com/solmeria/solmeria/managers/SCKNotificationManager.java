/*
 * Picks the small notification icon by platform level, using the silhouette drawable from Lollipop
 * onward and the launcher icon before it; NOTIFICATION_ID is a fixed id.
 */
package com.solmeria.solmeria.managers;

import android.os.Build;

import com.solmeria.solmeria.R;

public class SCKNotificationManager {

    private static final String logTag = SCKNotificationManager.class.getSimpleName();

    public static final int NOTIFICATION_ID = 2;

    public int getNotificationIcon() {

        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_solmeria_silhouette : R.drawable.ic_app_launcher;
    }
}
