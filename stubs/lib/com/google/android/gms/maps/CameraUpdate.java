package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in for play-services-maps' CameraUpdate (see GoogleMap): a change of the camera, made by CameraUpdateFactory. */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition from);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
