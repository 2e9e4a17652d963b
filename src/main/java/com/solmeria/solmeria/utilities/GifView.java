/*
 * setGifResource shows the resource as a plain drawable and also decodes it as a Movie. play()
 * starts a clock, and each onDraw while playing draws the frame for the elapsed time and
 * invalidates to draw again.
 */
package com.solmeria.solmeria.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an animated GIF from a resource. Until play() it shows the resource as a still image, as it
 * does throughout when the resource is not an animation.
 */
public class GifView extends AppCompatImageView {

    private Movie movie;
    private long playStart;
    private boolean playing;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGifResource(int resId) {
        playing = false;
        setImageResource(resId);
        InputStream stream = getResources().openRawResource(resId);
        try {
            movie = Movie.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        // The modulo in onDraw divides by the duration, so a decoded result with zero or negative
        // duration is dropped and the still image is kept.
        if (movie != null && movie.duration() <= 0) {
            movie = null;
        }
    }

    public void play() {
        playing = movie != null;
        playStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!playing) {
            super.onDraw(canvas);
            return;
        }
        // Elapsed time wraps at the duration so the animation loops: with a 1000 ms duration, 2350
        // ms after play() gives frame time 350.
        movie.setTime((int) ((SystemClock.uptimeMillis() - playStart) % movie.duration()));
        // The smaller ratio makes the whole frame fit, and the offsets, in scaled units, centre
        // it: a 100x50 GIF in a 300x300 view scales by 3 and is drawn at (0, 25), i.e. 75 px down.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, (getWidth() / scale - movie.width()) / 2, (getHeight() / scale - movie.height()) / 2);
        canvas.restore();
        invalidate();
    }
}
