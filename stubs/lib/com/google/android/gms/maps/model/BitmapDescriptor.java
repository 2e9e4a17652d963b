package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' BitmapDescriptor (see com.google.android.gms.maps.GoogleMap): a marker's image, by its resource id. */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
