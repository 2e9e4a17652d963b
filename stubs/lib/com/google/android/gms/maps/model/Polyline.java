/*
 * This line reads its options live, while the real one copies them when added.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for play-services-maps' Polyline (see com.google.android.gms.maps.GoogleMap): a line on the map, until removed. */
public final class Polyline {

    private final PolylineOptions options;
    private final List<Polyline> shownOn;
    private final Runnable redraw;

    public Polyline(PolylineOptions options, List<Polyline> shownOn, Runnable redraw) {
        this.options = options;
        this.shownOn = shownOn;
        this.redraw = redraw;
    }

    public final List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }

    public final float getWidth() {
        return options.width;
    }

    public final int getColor() {
        return options.color;
    }

    public final void remove() {
        shownOn.remove(this);
        redraw.run();
    }
}
