package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for play-services-maps' Marker (see com.google.android.gms.maps.GoogleMap): a marker on the map, until removed. */
public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> shownOn;
    private final Runnable redraw;

    public Marker(MarkerOptions options, List<Marker> shownOn, Runnable redraw) {
        this.options = options;
        this.shownOn = shownOn;
        this.redraw = redraw;
    }

    public final LatLng getPosition() {
        return options.position;
    }

    public final void remove() {
        shownOn.remove(this);
        redraw.run();
    }
}
