/*
 * Lays out one SurfaceView child and drives a CameraSource with its holder. start() opens the
 * camera at once, and surfaceCreated starts it again so the preview appears once the surface
 * exists. Each start requests a layout pass, since onLayout needs the preview size, which is known
 * only after the camera opens. stop() keeps the source for a later start; release() drops it.
 */
package com.solmeria.solmeria.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview, filling the view at the preview's aspect ratio. The camera opens as
 * soon as start() is called and shows its preview once the surface is ready.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        // Covers a start() made before the surface existed, when CameraSource.start opened the
        // camera but skipped the preview.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (cameraSource != null) {
                        cameraSource.start(holder);
                        requestLayout();
                    }
                } catch (IOException e) {
                    // A failure here is only logged, and the view stays empty.
                    Log.e(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        addView(surfaceView);
    }

    /** Starts the given source in place of any earlier one; IOException when it has no camera. */
    public void start(CameraSource cameraSource) throws IOException {
        // A different source, or null, releases the old one first, freeing its camera and
        // detector; the same source again is only restarted.
        if (this.cameraSource != null && this.cameraSource != cameraSource) {
            release();
        }
        this.cameraSource = cameraSource;
        if (cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            requestLayout();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        Camera.Size size = cameraSource != null ? cameraSource.getPreviewSize() : null;
        int childWidth = width;
        int childHeight = height;
        // With no preview size yet, the child fills the view.
        if (size != null && size.width > 0 && size.height > 0) {
            // In portrait the preview's sides swap. Scale it to cover the view, centred.
            boolean portrait = height > width;
            float previewWidth = portrait ? size.height : size.width;
            float previewHeight = portrait ? size.width : size.height;
            // Cover scale: a 1024x768 preview in a 1080x1920 portrait view becomes 768x1024, and
            // the scale is max(1.41, 1.875) = 1.875. That gives a 1440x1920 child at x = -180,
            // which crops both sides equally.
            float scale = Math.max(width / previewWidth, height / previewHeight);
            childWidth = (int) (previewWidth * scale);
            childHeight = (int) (previewHeight * scale);
        }
        int x = (width - childWidth) / 2;
        int y = (height - childHeight) / 2;
        surfaceView.layout(x, y, x + childWidth, y + childHeight);
    }
}
