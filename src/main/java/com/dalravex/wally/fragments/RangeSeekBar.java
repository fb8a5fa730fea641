/*
 * The selected values are kept as T. valueToScreen maps them to pixels, and screenToValue maps
 * pixels back, across the width less one thumb radius at each end. A touch-down picks a thumb
 * within 1.5 radii of the touch. trackTouchEvent then moves only that thumb, bounded by the
 * absolute ends and kept minRangePrim from the other thumb. valueOf turns the double back into T.
 * onDraw reads these same fields, so every change is followed by invalidate.
 */
package com.dalravex.wally.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dalravex.wally.R;

/**
 * Slider with two thumbs that select a range between an absolute minimum and maximum. T is Integer
 * or Double. While a thumb is dragged the thumbs stay at least minRange apart.
 * <p>
 * Setting the selected values only redraws: it never calls the listener. A drag calls the listener
 * on each move when notify-while-dragging is on, with isDragging() true, and once more when the
 * thumb is let go, with isDragging() false.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    private enum Thumb {
        MIN, MAX
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    /**
     * The bounds and the minimum gap are kept as doubles so that all the position arithmetic works
     * the same for Integer and Double.
     */
    private final double absoluteMinValuePrim;
    private final double absoluteMaxValuePrim;
    private final double minRangePrim;

    private T selectedMinValue;
    private T selectedMaxValue;

    /**
     * Non-null only while a thumb is held. It chooses which thumb trackTouchEvent moves and which
     * one onDraw draws larger and darker.
     */
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private boolean isDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, T minRange, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMinValuePrim = absoluteMinValue.doubleValue();
        absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
        minRangePrim = minRange.doubleValue();
        // A new bar starts with the whole absolute range selected.
        selectedMinValue = absoluteMinValue;
        selectedMaxValue = absoluteMaxValue;

        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    public boolean isDragging() {
        return isDragging;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getSelectedMinValue() {
        return selectedMinValue;
    }

    public T getSelectedMaxValue() {
        return selectedMaxValue;
    }

    /**
     * Values outside the absolute range are set to the nearest end.
     */
    public void setSelectedMinValue(T value) {
        selectedMinValue = clamp(value);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMaxValue = clamp(value);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                // A touch beside both thumbs moves nothing.
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                isDragging = true;
                trackTouchEvent(event);
                if (getParent() != null) {
                    // Holding a thumb keeps a scrolling parent from taking over the gesture and
                    // stealing the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event);
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    // On a cancel the position of the final event is not applied. The listener is
                    // still called, with the last tracked values.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        trackTouchEvent(event);
                    }
                    isDragging = false;
                    pressedThumb = null;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
        }
        // Returning true keeps the rest of a gesture on a thumb coming to this view.
        return true;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue);
        }
    }

    private void trackTouchEvent(MotionEvent event) {
        double value = screenToValue(event.getX());
        if (Thumb.MIN.equals(pressedThumb)) {
            // Worked example: bounds 0..100, minRange 10, max thumb at 50. A drag to 70 gives
            // min(70, 40) = 40, then max(0, 40) = 40, so the min thumb stops 10 below the max
            // thumb.
            value = Math.max(absoluteMinValuePrim, Math.min(value, selectedMaxValue.doubleValue() - minRangePrim));
            selectedMinValue = valueOf(value);
        } else if (Thumb.MAX.equals(pressedThumb)) {
            // This mirrors the min case: the thumb stays at least minRangePrim above the min thumb
            // and never goes past the absolute maximum.
            value = Math.min(absoluteMaxValuePrim, Math.max(value, selectedMinValue.doubleValue() + minRangePrim));
            selectedMaxValue = valueOf(value);
        }
    }

    /**
     * The thumb under the touch. When both are, the one that can move toward the middle.
     */
    private Thumb evalPressedThumb(float touchX) {
        boolean minThumbPressed = Math.abs(touchX - valueToScreen(selectedMinValue.doubleValue())) <= thumbRadius * 1.5f;
        boolean maxThumbPressed = Math.abs(touchX - valueToScreen(selectedMaxValue.doubleValue())) <= thumbRadius * 1.5f;
        if (minThumbPressed && maxThumbPressed) {
            // Worked example: both thumbs at the right end of a 400 px bar and a touch at 390. 390
            // / 400 > 0.5 picks MIN, the thumb that can move left. Near the left end MAX is
            // picked.
            return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
        } else if (minThumbPressed) {
            return Thumb.MIN;
        } else if (maxThumbPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    private float valueToScreen(double value) {
        double range = absoluteMaxValuePrim - absoluteMinValuePrim;
        // A zero range maps every value to the left end instead of dividing by zero.
        double normalized = range == 0 ? 0 : (value - absoluteMinValuePrim) / range;
        // Worked example: bounds 0..100, width 424, radius 12. The value 50 maps to 12 + 0.5 × 400
        // = 212.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    /**
     * The ends give exactly the absolute values, which the callers read as "no limit".
     */
    private double screenToValue(float screenX) {
        float width = getWidth() - 2 * thumbRadius;
        // Worked example: width 424, radius 12. x = 112 gives (112 − 12) / 400 = 0.25, which is 25
        // on a 0..100 bar. Any x at or before 12 gives exactly 0.
        double normalized = width <= 0 ? 0 : (screenX - thumbRadius) / width;
        if (normalized <= 0) {
            return absoluteMinValuePrim;
        } else if (normalized >= 1) {
            return absoluteMaxValuePrim;
        }
        return absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    private T clamp(T value) {
        // An out-of-range value is replaced by the absolute bound object itself, so selecting past
        // an end compares equal to that bound.
        if (value.doubleValue() < absoluteMinValuePrim) {
            return absoluteMinValue;
        } else if (value.doubleValue() > absoluteMaxValuePrim) {
            return absoluteMaxValue;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private T valueOf(double value) {
        if (absoluteMinValue instanceof Integer) {
            // Integer bars round to the nearest whole number, so 24.6 becomes 25.
            return (T) Integer.valueOf((int) Math.round(value));
        }
        return (T) Double.valueOf(value);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar asks for 16 thumb radii. Under AT_MOST or EXACTLY it takes
        // the whole width offered.
        int width = (int) (thumbRadius * 16);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (thumbRadius * 3);
        // The height is three thumb radii, 36 px at radius 12, unless an exact height is given.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() * 0.5f;
        float minX = valueToScreen(selectedMinValue.doubleValue());
        float maxX = valueToScreen(selectedMaxValue.doubleValue());

        // the whole line, then the selected part
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.gray_light));
        // The track is inset by one thumb radius at each end, so thumbs at the extremes are drawn
        // fully inside the view.
        canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.orange));
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        drawThumb(canvas, minX, centerY, Thumb.MIN.equals(pressedThumb));
        drawThumb(canvas, maxX, centerY, Thumb.MAX.equals(pressedThumb));
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setColor(ContextCompat.getColor(getContext(), pressed ? R.color.orange_dark : R.color.orange));
        // The held thumb is drawn at full radius; an idle one at 0.8 of it.
        canvas.drawCircle(x, y, pressed ? thumbRadius : thumbRadius * 0.8f, paint);
    }

    /**
     * Called with the selected values when a thumb moves (see the class comment for when).
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
