package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for play-services-maps' CameraUpdateFactory (see GoogleMap): camera changes to a point and zoom, to a zoom,
 * or to the widest zoom (at most 21) at which bounds fit a view of the given size less the padding, on the Web
 * Mercator projection of 256-pixel tiles that the real map uses.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(from -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(from -> new CameraPosition(from.target, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(from -> {
            int w = width - 2 * padding;
            int h = height - 2 * padding;
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("View size is too small after padding is applied.");
            }
            double dx = GoogleMap.x(bounds.northeast.longitude) - GoogleMap.x(bounds.southwest.longitude);
            double dy = GoogleMap.y(bounds.southwest.latitude) - GoogleMap.y(bounds.northeast.latitude);
            double zoom = 21;
            if (dx > 0) {
                zoom = Math.min(zoom, Math.log(w / (256 * dx)) / Math.log(2));
            }
            if (dy > 0) {
                zoom = Math.min(zoom, Math.log(h / (256 * dy)) / Math.log(2));
            }
            return new CameraPosition(bounds.getCenter(), (float) Math.max(0, zoom));
        });
    }
}
