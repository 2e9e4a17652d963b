package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for play-services-maps' GoogleMap, whose renderer runs in Google Play services, which a device may not
 * have (stubs/lib/com/google/android/gms/maps/** stand in for the library: MapFragment, this map, the camera
 * classes and the model classes). The map keeps the markers, lines and camera that it is given and draws them on
 * a plain surface (MapFragment's view), without tiles: the camera's target in the middle, Web Mercator at its zoom.
 * The camera moves at once; the load callback and the camera-idle listener are told on the main looper, as the
 * real map tells them when it has drawn and when the camera has stopped. What it shows is readable in markers,
 * polylines and getCameraPosition().
 */
public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** The markers and lines on the map, in the order they were added. */
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraIdleListener idleListener;
    View surface;

    GoogleMap() {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            main.post(callback::onMapLoaded);
        }
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.change.apply(camera);
        redraw();
        main.post(() -> {
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        });
    }

    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            main.post(callback::onFinish);
        }
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines, this::redraw);
        polylines.add(line);
        redraw();
        return line;
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
        redraw();
    }

    private void redraw() {
        if (surface != null) {
            surface.postInvalidate();
        }
    }

    /** The surface's drawing: a plain ground, the lines, and a dot for each marker. */
    void draw(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.rgb(236, 234, 228));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                float[] a = toScreen(points.get(i - 1), width, height);
                float[] b = toScreen(points.get(i), width, height);
                canvas.drawLine(a[0], a[1], b[0], b[1], paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(200, 40, 40));
        for (Marker marker : markers) {
            float[] p = toScreen(marker.getPosition(), width, height);
            canvas.drawCircle(p[0], p[1], 12, paint);
        }
    }

    private float[] toScreen(LatLng point, int width, int height) {
        double scale = 256 * Math.pow(2, camera.zoom);
        return new float[]{(float) (width / 2.0 + (x(point.longitude) - x(camera.target.longitude)) * scale),
                (float) (height / 2.0 + (y(point.latitude) - y(camera.target.latitude)) * scale)};
    }

    /** Web Mercator, 0..1 over the world. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
