package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' BitmapDescriptorFactory (see com.google.android.gms.maps.GoogleMap): images for markers. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
