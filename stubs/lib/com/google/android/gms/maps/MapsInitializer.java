package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for play-services-maps' MapsInitializer (see GoogleMap): nothing to set up, so it always succeeds. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** 0, ConnectionResult.SUCCESS. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
