package com.google.android.gms.maps;

/** Stand-in for play-services-maps' OnMapReadyCallback (see GoogleMap): told when a MapFragment's map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
