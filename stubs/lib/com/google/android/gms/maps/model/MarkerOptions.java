/*
 * Collects a marker's settings; anchor drops u and v, which the real options keep.
 */
package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' MarkerOptions (see com.google.android.gms.maps.GoogleMap): a marker to add. */
public final class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;
    float rotation;

    public final MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public final MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public final MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public final MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public final MarkerOptions anchor(float u, float v) {
        return this;
    }
}
