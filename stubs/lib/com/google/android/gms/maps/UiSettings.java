package com.google.android.gms.maps;

/** Stand-in for play-services-maps' UiSettings (see GoogleMap): the stand-in's surface draws no controls and takes no gestures. */
public final class UiSettings {

    UiSettings() {
    }

    public final void setZoomControlsEnabled(boolean enabled) {
    }

    public final void setCompassEnabled(boolean enabled) {
    }

    public final void setMyLocationButtonEnabled(boolean enabled) {
    }

    public final void setScrollGesturesEnabled(boolean enabled) {
    }
}
