/*
 * Looks up a resource id from its name, type and package.
 */
package com.solmeria.passepartout.utils;

import android.content.res.Resources;

public class CommonUtilities {
    private static final String tag = CommonUtilities.class.getSimpleName();

    public static int getResourceId(Resources res, String pVariableName, String pResourcename, String
            pPackagename) {
        int lResourceId;
        try {
            // getIdentifier returns 0 when no such resource exists; -1 comes back only if the
            // lookup throws.
            lResourceId = res.getIdentifier(pVariableName, pResourcename, pPackagename);
        } catch (Exception e) {
            LogHelperLib.e(tag, "cannot get resource name " + pResourcename, e);
            lResourceId = -1;
        }
        return lResourceId;
    }

}
