/*
 * Draws one dot for each page of an attached ViewPager and repaints whenever a page is selected.
 * Each onDraw reads the page count and the current item from the pager, so only the pager and the
 * radius are stored.
 */
package hk.torratix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, centred in the view; the current page's dot is
 * filled, the others are rings.
 */
public class CirclePageIndicator extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 3dp to pixels; at density 2 this is 6px. The ring stroke below is 1dp.
        radius = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.GRAY);
        fillPaint.setColor(Color.DKGRAY);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Redraws on selection so that the filled dot follows the current page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager or no adapter, nothing beyond the plain view is drawn.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // Centres are three radii apart, which leaves a gap of one radius between dots. With width
        // 100, radius 6 and 3 pages, the step is 18 and the dots sit at x 32, 50 and 68. A count
        // of 0 draws nothing.
        float step = 3 * radius;
        float x = getWidth() / 2f - step * (count - 1) / 2;
        float y = getHeight() / 2f;
        for (int page = 0; page < count; page++, x += step) {
            canvas.drawCircle(x, y, radius, page == viewPager.getCurrentItem() ? fillPaint : ringPaint);
        }
    }
}
