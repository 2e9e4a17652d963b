package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps' LatLng (see com.google.android.gms.maps.GoogleMap): a point in degrees. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /** The latitude is clamped to -90..90 and the longitude wrapped into -180..180, as the real one does. */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = -180 <= longitude && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && Double.doubleToLongBits(latitude) == Double.doubleToLongBits(((LatLng) o).latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(((LatLng) o).longitude);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }
}
