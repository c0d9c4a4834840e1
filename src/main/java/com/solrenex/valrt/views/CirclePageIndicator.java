/*
 * Draws one circle per page of the pager's adapter: the current page as a filled dot and the
 * others as rings of the same colour. setViewPager registers the view as the pager's page-change
 * listener and reads the current item once. After that, only onPageSelected moves currentPage and
 * requests a redraw. onMeasure and onDraw both derive their geometry from getPageCount() and
 * radius, so the size and the layout change together when the page count changes.
 */
package com.solrenex.valrt.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.solrenex.valrt.R;

/**
 * Row of dots under a ViewPager: one dot per page of its adapter, the current page's dot filled,
 * the others drawn as rings.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    public int currentPage;
    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float radius;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 dp in pixels, and the ring stroke is a third of it; for example, density
        // 2 gives an 8 px radius and a stroke of about 2.67 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.violet_color));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(getResources().getColor(R.color.violet_color));
    }

    /**
     * Follows the given pager from its current page on; the pager's adapter must be set first.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Without this registration, onPageSelected would never be called and the filled dot would
        // stay on the page that was current here.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    /** Number of dots: the pages of the pager's adapter. */
    public int getPageCount() {
        // Returns zero when there is no pager or no adapter yet, so measuring or drawing before
        // setViewPager gives an empty row instead of failing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot gets a slot 4 radii wide, and the height of 3 radii leaves half a radius above
        // and below the dot's diameter; for example, 3 pages at radius 8 ask for 96 x 24 px plus
        // padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + getPageCount() * radius * 4);
        int height = (int) (getPaddingTop() + getPaddingBottom() + radius * 3);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // The dots are centred in the view, 4 radii apart.
        float left = (getWidth() - count * radius * 4) / 2 + radius * 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // When currentPage matches no index, every dot is drawn as a ring.
            canvas.drawCircle(left + i * radius * 4, y, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The filled dot jumps only when a page is selected, because onPageScrolled does nothing
        // and there is no motion while the user drags.
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
