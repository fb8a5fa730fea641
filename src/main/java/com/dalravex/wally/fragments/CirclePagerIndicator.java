/*
 * The dot count and the current item are read from the pager at measure and draw time; nothing is
 * cached here. setViewPager stores the pager and adds a page listener that only invalidates, so a
 * page change redraws the dots without remeasuring. Each dot gets a slot four radii wide, and the
 * radius is 4dp.
 */
package com.dalravex.wally.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.dalravex.wally.R;

/**
 * One dot per page of a ViewPager, the current page's dot filled. It follows page changes,
 * including ones made in code.
 */
public class CirclePagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;

    public CirclePagerIndicator(Context context) {
        this(context, null);
    }

    public CirclePagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 4dp in pixels. At density 2 the radius is 8 px, the dots are 32 px apart and the view
        // asks for 32 px of height plus padding.
        radius = 4 * context.getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(radius / 2);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // The width depends on the new pager's page count, so layout has to be redone, not only
        // the drawing.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is at least one slot wide, so a pager with no pages still takes space. For
        // example, 3 pages at radius 8 need 96 px plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(1, getCount()) * radius * 4);
        int height = (int) (getPaddingTop() + getPaddingBottom() + radius * 4);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // dots side by side, centred
        float spacing = radius * 4;
        // Worked example: width 120, 3 dots, spacing 32. (120 − 96) / 2 + 16 = 28, so the centres
        // are at 28, 60 and 92.
        float startX = (getWidth() - count * spacing) / 2 + spacing / 2;
        float centerY = getHeight() / 2f;
        paint.setColor(ContextCompat.getColor(getContext(), R.color.orange));
        for (int i = 0; i < count; i++) {
            // The current page's dot is filled. The others are rings, drawn with a stroke half the
            // radius wide.
            paint.setStyle(i == viewPager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(startX + i * spacing, centerY, radius, paint);
        }
    }
}
