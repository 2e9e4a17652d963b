/*
 * Collects a line's settings; geodesic is ignored, while the real options keep it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for play-services-maps' PolylineOptions (see com.google.android.gms.maps.GoogleMap): a line to add. */
public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    float width = 10;
    int color = 0xff000000;

    public final PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public final PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public final PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public final PolylineOptions geodesic(boolean geodesic) {
        return this;
    }

    public final List<LatLng> getPoints() {
        return points;
    }
}
