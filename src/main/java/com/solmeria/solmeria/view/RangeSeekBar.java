package com.solmeria.solmeria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.LogHelperApp;

import java.math.BigDecimal;

/**
 * A two-thumb range selector over [absoluteMinValue, absoluteMaxValue]. Both thumbs are stored as
 * fractions in 0..1 and converted back to T only when read. Thumb positions snap to
 * normalizedStep, and a selection narrower than minIntervalNormalized is refused.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    private static final String LOG_TAG = RangeSeekBar.class.getName();

    public static final int DEFAULT_COLOR = Color.argb(0xFF, 0x7B, 0x24, 0x92);

    /**
     * These mirror MotionEvent's pointer-index mask and shift and its pointer-up action code (6).
     * 255 marks "no pointer tracked".
     */
    public static final int ACTION_POINTER_INDEX_MASK  = 0x0000ff00,
            ACTION_POINTER_INDEX_SHIFT = 8,
            ACTION_POINTER_UP          = 0x6,
            INVALID_POINTER_ID         = 255;

    public int mScaledTouchSlop;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap thumbNormalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
    private final Bitmap thumbPressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);

    /**
     * Field initializers run in declaration order, so the bitmaps above must be decoded before
     * this width is read.
     */
    private final float thumbWidth = this.thumbNormalBitmap.getWidth();
    private float heightPx = this.height;
    /**
     * The highlighted band is inset by one thumb width on each side.
     */
    private final float thumbOffset = this.thumbWidth;
    private final float marginLeft = 0;
    private final float marginRight = 0;
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private Thumb pressedThumb = null;
    private Thumb secondPressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> rangeChangeListener;
    private Thumb lastTouchedThumb = null;
    private int backgroundColor = Color.TRANSPARENT;
    private int activePointerId = INVALID_POINTER_ID;
    private int secondPointerId = INVALID_POINTER_ID;
    private float touchX;
    private boolean isDragging;

    public enum DayType {

        Standard,
        Checkin,
        Checkout,
        CheckinCheckoutMiddle
    }

    private DayType dayType = DayType.Standard;

    private double normalizedStep;
    private double minIntervalNormalized;
    float lastLeftPx;
    float lastRightPx;
    double lastNormalizedMax;
    double lastNormalizedMin;

    /**
     * Hold a reference to the absolute min value of the seek bar.
     */
    private final T absoluteMinValue;

    /**
     * Hold a reference to the absolute max value of the seek bar.
     */
    private final T absoluteMaxValue;

    /**
     * Hold a reference to the absolute max double value of the seek bar.
     */
    private final double absoluteMaxDouble;

    /**
     * Hold a reference to the absolute min double value of the seek bar.
     */
    private final double absoluteMinDouble;

    /**
     * Hold a reference to the value type class so we don't have to do the 'instanceof' check everytime.
     */
    private final ValueType valueType;

    private float height;

    /**
     * the value type of the seekbar.
     */
    private enum ValueType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Determine the correct type for a number.
         *
         * @param number the number object to check.
         * @param <E> a generic number.
         * @return the resulting type.
         * @throws IllegalArgumentException if the number type is unknown.
         */
        public static <E extends Number> ValueType forNumber(final E number) {

            // Only these seven boxed types are accepted. Any other Number subclass reaches the
            // exception below.
            if (number instanceof Long) {
                return LONG;
            }

            if (number instanceof Double) {
                return DOUBLE;
            }

            if (number instanceof Integer) {
                return INTEGER;
            }

            if (number instanceof Float) {
                return FLOAT;
            }

            if (number instanceof Short) {
                return SHORT;
            }

            if (number instanceof Byte) {
                return BYTE;
            }

            if (number instanceof BigDecimal) {
                return BIG_DECIMAL;
            }

            throw new IllegalArgumentException("Number class '" + number.getClass().getName() + "' is not supported");
        }

        /**
         * Convert a 'double' to a number of the current type.
         * Warning: Large numbers will loose precision when they're converted.
         *
         * @param value the original double value.
         * @return a number representing the double in the current type.
         * @throws InstantiationError if the current type is unknown.
         */
        public Number toNumber(final double value) {
            // INTEGER rounds to the nearest whole number, while LONG, SHORT and BYTE truncate toward
            // zero. For example, 2.7 gives 3 as an Integer and 2 as a Long. SHORT and BYTE narrow
            // through int, so values outside their range wrap.
            switch (this) {
                case LONG:
                    return (long) value;
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) Math.round(value);
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    return new BigDecimal(value);
            }

            // This is reached only if a constant is added without a matching case.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    /**
     * Thumb constants (min and max).
     */
    private static enum Thumb {
        MIN, MAX
    }

    /**
     * Instantiates a new range seek bar.
     *
     * @param context the context
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, T step, Context context, float height) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMinDouble = absoluteMinValue.doubleValue();
        absoluteMaxDouble = absoluteMaxValue.doubleValue();
        // The type is taken from the minimum alone, so the maximum is expected to be of the same
        // class.
        valueType = ValueType.forNumber(absoluteMinValue);
        this.height=height;
        heightPx = this.height;
        normalizedStep=valueToNormalized((T) valueType.toNumber((absoluteMinDouble+step.doubleValue())));
        // valueToNormalized(absoluteMaxValue) is 1 for any non-empty range, so the minimum
        // interval is 1/24 of the range. For 0..1440 that is 60 units. For a zero-width range it
        // is 0.
        minIntervalNormalized = valueToNormalized(absoluteMaxValue)/24;
        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }

    /**
     * Clamps to [0, 1]. Before layout the width is 0, and every coordinate maps to 0. For example,
     * x=100 on a 400 px view gives 0.25.
     */
    private double pixelToNormalized(float screenCoord) {
        float padding=0f;
        float rangeScreen = (getWidth() - padding) - padding;
        if (rangeScreen <= 0.0f) {
            return 0;
        }
        return Math.min(1.0, Math.max(0.0, (screenCoord - padding) / rangeScreen));
    }

    /**
     * Converts a value in the space of absolute minimum and maximum to a normalized value.
     *
     * @param value value to convert.
     * @return normalized value.
     */
    private double valueToNormalized(T value) {
        // A zero-width range maps everything to 0 instead of dividing by zero.
        if (0.0 == absoluteMaxDouble - absoluteMinDouble) {
            return 0.0;
        }
        return (value.doubleValue() - absoluteMinDouble) / (absoluteMaxDouble - absoluteMinDouble);
    }

    /**
     * Converts a normalized value to a Number object in the value space of absolute minimum and maximum.
     *
     * @param normalized normalized normalized value.
     * @return Number object.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // For example, 0.25 on a range of 0..1440 gives 360, then passes through the type
        // conversion above.
        double value = absoluteMinDouble + normalized * (absoluteMaxDouble - absoluteMinDouble);
        return (T) valueType.toNumber(value);
    }

    /**
     * Handles the {@link MotionEvent#ACTION_POINTER_UP} event of the {@link MotionEvent}
     *
     * @param ev the current motion event.
     */
    private void onPointerUp(final MotionEvent ev) {

        // extract the index of the pointer that left the touch sensor
        final int pointerIndex    = (ev.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
        final int currentPointerId = ev.getPointerId(pointerIndex);
        if (currentPointerId == activePointerId) {
            // choose new active pointer and adjust accordingly
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            touchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Converts a normalized value into a pixel position on the screen.
     *
     * @param normalized the normalized value.
     * @return screen coordinate.
     */
    private float normalizedToPixel(final double normalized) {
        float padding = 0f;
        return (float) (padding + normalized * (getWidth() - padding - padding));
    }

    /**
     * Decides which thumb is touched by the given x coordinate.
     *
     * @param touchX the x coordinate of the touch gesture.

     * @return The pressed thumb.
     */
    private Thumb thumbAtPixel(final float touchX) {
        final double touchNormalizedX = pixelToNormalized(touchX);

        if (dayType.equals(DayType.Checkin)) {
            return Thumb.MIN;
        }
        else if (dayType.equals(DayType.Checkout)) {
            return Thumb.MAX;
        }
        return (Math.abs(touchNormalizedX - normalizedMin) < Math.abs(touchNormalizedX - normalizedMax))? Thumb.MIN : Thumb.MAX;
    }

    /**
     * Tracks touch events and moves the pressed thumbs accordingly.
     *
     * @param event Event to handle.
     */
    private void trackTouchEvent(final MotionEvent event) {
        final int    pointerIndex       = event.findPointerIndex(activePointerId);
            final float x              = event.getX(pointerIndex);
            float       x2             = 0;

            if (null != secondPressedThumb) {
                final int pointerIndex2 = event.findPointerIndex(secondPointerId);
                x2 = event.getX(pointerIndex2);
            }
        LogHelperApp.d(LOG_TAG, "trackTouchEvent second/ first pressedThumb = " + pressedThumb + " " + secondPressedThumb);
        if (Thumb.MIN.equals(pressedThumb)) {
                setNormalizedMinValue(snapToStep(pixelToNormalized(x)));
                if (null != secondPressedThumb) {
                    setNormalizedMaxValue(snapToStep(pixelToNormalized(x2)));
                }
            }
        else if (Thumb.MAX.equals(pressedThumb)) {
                setNormalizedMaxValue(snapToStep(pixelToNormalized(x)));
                if (null != secondPressedThumb) {
                    setNormalizedMinValue(snapToStep(pixelToNormalized(x2)));
                }
            }
    }

    /**
     * Returns the nearer multiple of normalizedStep, with the upper candidate capped at 1, and a
     * tie goes up. With step 1/24, 0.1 lies between 0.0833 and 0.125 and snaps to 0.0833.
     */
    private double snapToStep(double value) {
        int floor = (int)Math.floor(value/normalizedStep);
        double lowerStep = normalizedStep*floor;
        double upperStep = Math.min(normalizedStep*(floor+1),1);
        if (value - lowerStep < upperStep - value) {
            return lowerStep;
        }
        else {
            return upperStep;
        }
    }

    /**
     * Gets the minimum pixel drag distance before starting a drag.
     */
    private void initTouchSlop() {
        mScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Prevents the parent from intercepting the following touch events.
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * This method is called when a drag starts.
     */
    void startDrag() {
        isDragging = true;
    }

    /**
     * This method is called when a drag stops.
     */
    void stopDrag() {
        isDragging = false;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public DayType getDayType() {
        return dayType;
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    public boolean isNotifyWhileDragging() {
        return notifyWhileDragging;
    }

    /**
     * Draws the full background, then the selected band.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float padding = 0f;
        RectF scrubber = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        canvas.drawRect(scrubber, paint);
        double intervalNormalized = normalizedMax-normalizedMin;

        RectF highlighted;
        // A non-zero interval under the minimum is undone here. The previous band is redrawn and
        // normalizedMin/Max revert to their last drawn values, so drawing also changes the
        // selection. Reusing scrubber is possible because the background has already been painted.
        if (intervalNormalized < minIntervalNormalized && intervalNormalized != 0) {
            LogHelperApp.d(LOG_TAG, "interval minor than 1h, skip");
            highlighted = scrubber;
            highlighted.left = lastLeftPx;
            highlighted.right = lastRightPx;
            normalizedMin = lastNormalizedMin;
            normalizedMax = lastNormalizedMax;
        }
        else {
            highlighted = new RectF(normalizedToPixel(normalizedMin) + thumbOffset,
                    padding,
                    normalizedToPixel(normalizedMax) - thumbOffset,
                    getHeight() - padding);
        }
        paint.setColor(DEFAULT_COLOR);
        canvas.drawRect(highlighted, paint);

        // remember the last drawn selection, restored when the interval gets too small
        lastLeftPx = highlighted.left;
        lastRightPx = highlighted.right;
        lastNormalizedMax = normalizedMax;
        lastNormalizedMin = normalizedMin;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width falls back to 200 when unconstrained. Height always comes from the constructor,
        // and heightMeasureSpec is not used.
        int width = 200;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) this.height;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // This must mirror onSaveInstanceState: a Bundle with keys SUPER, MIN and MAX. Only the
        // two normalized positions are restored, and dayType is not.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Disabled bars and CheckinCheckoutMiddle days do not react to touch.
        if (!isEnabled() || dayType.equals(DayType.CheckinCheckoutMiddle)) {
        return false;

    }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The last pointer in the event becomes the active one.
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                LogHelperApp.d(LOG_TAG, "ActionDown active pointer id = " + activePointerId);
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                touchX      = ev.getX(pointerIndex);
                // pressedThumb is cleared on ACTION_UP and ACTION_CANCEL, so a new gesture
                // chooses a thumb again.
                if (pressedThumb == null) {
                    pressedThumb = thumbAtPixel(touchX);
                }

                if (null != pressedThumb) {
                    setPressed(true);
                    invalidate();
                    startDrag();
                    trackTouchEvent(ev);
                } else {
                    return super.onTouchEvent(ev);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (null != pressedThumb) {

                    if (isDragging) {
                        LogHelperApp.d(LOG_TAG, "ActionMove mIsDragging active pointer id = " + activePointerId);
                        trackTouchEvent(ev);
                    } else {
                        LogHelperApp.d(LOG_TAG, "ActionMove active pointer id = " + activePointerId);
                        // Scroll to follow the motion event
                        final int pointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(pointerIndex);

                        // Dragging starts only once the finger moves beyond the system touch slop.
                        // After that, the parent is stopped from intercepting, so a scrolling
                        // container cannot take over the gesture.
                        if (Math.abs(x - touchX) > mScaledTouchSlop) {
                            setPressed(true);
                            invalidate();
                            startDrag();
                            trackTouchEvent(ev);
                            disallowParentIntercept();
                        }
                    }
                    // Move notifications happen only when opted in. ACTION_UP always notifies.
                    if (notifyWhileDragging && rangeChangeListener != null) {
                        rangeChangeListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    trackTouchEvent(ev);
                    stopDrag();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold should
                    // be interpreted as a tap-seek to that location.
                    startDrag();
                    trackTouchEvent(ev);
                    stopDrag();
                }
                    // This is cleared so the next ACTION_DOWN chooses a thumb again.
                    pressedThumb = null;
                invalidate();
                if (rangeChangeListener != null) {
                    rangeChangeListener.onRangeSeekBarValuesChanged(this,
                            getSelectedMinValue(),
                            getSelectedMaxValue());
                }
                return true;

            // A second finger claims a thumb only on Standard days. touchX is overwritten with its
            // position.
            case MotionEvent.ACTION_POINTER_DOWN: {
                // extract the index of the pointer that just touched the sensor
                final int index = ev.getPointerCount() - 1;

                touchX=ev.getX(index);
                secondPointerId = ev.getPointerId(index);
                LogHelperApp.d(LOG_TAG, "ActionPointerDown active pointer id = " + secondPointerId);
                if (null == secondPressedThumb && dayType.equals(DayType.Standard)) {
                    secondPressedThumb = thumbAtPixel(touchX); // thumb moved by the second pointer
                }
                invalidate(); // update two thumbs
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    stopDrag();
                    setPressed(false);
                }
                pressedThumb = null;
                secondPressedThumb = null;
                invalidate();
                return true;

            // The action was masked with ACTION_MASK, so a pointer-up from any finger arrives as
            // 6. The second thumb is released before the primary pointer is reassigned.
            case ACTION_POINTER_UP: {
                secondPressedThumb = null;
                onPointerUp(ev);
                invalidate();
                return true;
            }

            default:
                return true;
        }
        // Only ACTION_DOWN and ACTION_POINTER_DOWN reach this point.
        disallowParentIntercept();
        return true;
    }



    public void setDayType(DayType dayType) {
        this.dayType = dayType;
    }

    /**
     * A value that would leave less than the minimum interval above normalizedMin is ignored,
     * unless it is exactly 0. Otherwise it is clamped to [normalizedMin, 1]. For example, with min
     * 0.5 and interval ≈0.0417, 0.52 is ignored and 0.6 is kept.
     */
    public void setNormalizedMaxValue(double value) {
        double intervalNormalized = value-normalizedMin;
        if (intervalNormalized < minIntervalNormalized && value != 0) {
            LogHelperApp.d(LOG_TAG,"skip max");
            return;
        }
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    /**
     * This is the mirror of setNormalizedMaxValue. An accepted value is clamped to [0,
     * normalizedMax].
     */
    public void setNormalizedMinValue(double value) {
        double intervalNormalized = normalizedMax-value;
        if (intervalNormalized < minIntervalNormalized && value != 0) {
            LogHelperApp.d(LOG_TAG,"skip min");
            return;
        }
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(final OnRangeSeekBarChangeListener<T> listener) {
        rangeChangeListener = listener;
    }

    /**
     * Sets the currently selected maximum value. The widget will be redrawn to reflect this value.
     *
     * @param value new selected maximum value
     */
    public void setSelectedMaxValue(T value) {
        // With a zero-width range the maximum is pinned to 1 and step snapping is skipped.
        if (0.0 == absoluteMaxDouble - absoluteMinDouble) {
            setNormalizedMaxValue(1d);
        } else {

            setNormalizedMaxValue(snapToStep(valueToNormalized(value)));
        }
    }

    /**
     * Sets the currently selected minimum value. The widget will be redrawn to reflect this value.
     *
     * @param value new selected minimum value
     */
    public void setSelectedMinValue(T value) {
        // With a zero-width range the minimum is pinned to 0 and step snapping is skipped.
        if (0.0 == absoluteMaxDouble - absoluteMinDouble) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(snapToStep(valueToNormalized(value)));
        }
    }




    public static interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
