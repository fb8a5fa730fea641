/*
 * Drives a RangeSeekBar over 0 to 100, with a gap of 6 between its thumbs, through made-up touch
 * drags on a layout 1000 pixels wide. Each change callback records the bar's isDragging at that
 * moment. newBar lays the bar out so that touch coordinates map to values, x turns a value into a
 * screen coordinate, and drag sends a down, two moves and an up. The tests expect that setters
 * don't notify and are clamped, that a drag notifies while moving and once after release, and that
 * the thumbs keep the gap and reach the exact ends.
 */
package com.dalravex.wally.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RangeSeekBarTest {

    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<Boolean> draggingAtCall = new ArrayList<>();

    private RangeSeekBar<Integer> newBar() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(0, 100, 6, RuntimeEnvironment.getApplication());
        // The first test counts on a callback from each move event, not only from the release.
        bar.setNotifyWhileDragging(true);
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                draggingAtCall.add(bar.isDragging());
            }
        });
        // The width is forced to exactly 1000 px and the height is left unspecified so the bar
        // picks its own. Without measure and layout, getWidth is 0 and x() would put every value
        // on roughly the same point.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 1000, bar.getMeasuredHeight());
        return bar;
    }

    /** Screen x of a value: the line runs from one thumb radius to width minus one radius. */
    private static float x(RangeSeekBar<Integer> bar, int value) {
        float radius = 12 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // Example at density 1: the radius is 12, so value 40 gives 12 + 0.4 × (1000 − 24) =
        // 402.4.
        return radius + value / 100f * (bar.getWidth() - 2 * radius);
    }

    private static void drag(RangeSeekBar<Integer> bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // The midpoint move adds a second callback while dragging, so one full drag gives three
        // callbacks: two moves and the release.
        bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void settingValuesIsSilentAndAReleaseNotifiesOnceWhenNoLongerDragging() {
        RangeSeekBar<Integer> bar = newBar();

        bar.setSelectedMinValue(20);
        // 150 is above the absolute maximum and is expected to clamp to 100, with no callback.
        bar.setSelectedMaxValue(150);
        assertTrue(draggingAtCall.isEmpty());
        assertEquals(20, (int) bar.getSelectedMinValue());
        assertEquals(100, (int) bar.getSelectedMaxValue());

        drag(bar, x(bar, 20), x(bar, 40));
        assertEquals(3, draggingAtCall.size());
        assertTrue(draggingAtCall.get(0));
        assertTrue(draggingAtCall.get(1));
        // By the time the release callback runs, isDragging must already be false.
        assertFalse(draggingAtCall.get(2));
        assertFalse(bar.isDragging());
        assertEquals(40, (int) bar.getSelectedMinValue());
    }

    @Test
    public void draggingKeepsTheMinimumGapAndReachesTheExactEnds() {
        RangeSeekBar<Integer> bar = newBar();
        bar.setSelectedMinValue(50);
        bar.setSelectedMaxValue(60);

        // past the left end gives exactly the absolute minimum ("OFF")
        drag(bar, x(bar, 50), -100);
        assertEquals(0, (int) bar.getSelectedMinValue());

        // the max thumb stops 6 above the min thumb
        drag(bar, x(bar, 60), x(bar, 2));
        // Dragging toward 2 stops at the minimum value 0 plus the gap of 6.
        assertEquals(6, (int) bar.getSelectedMaxValue());

        // a touch away from both thumbs changes nothing
        draggingAtCall.clear();
        // At 90 the touch is far from both thumbs, which sit at 0 and 6, so neither thumb is
        // picked.
        drag(bar, x(bar, 90), x(bar, 95));
        assertTrue(draggingAtCall.isEmpty());
        assertEquals(6, (int) bar.getSelectedMaxValue());
    }
}
