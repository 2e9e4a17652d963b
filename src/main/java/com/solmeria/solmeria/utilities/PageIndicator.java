/*
 * Draws a row of round dots for a pager and sizes itself from how many dots there are. setNumPages
 * keeps the real page count in totalPages and caps the drawn count, numPages, at maxPages.
 * setCurrPage maps a real page onto one of those dots. managePagerDots also tints two separate
 * ImageViews according to whether the page is at an end. Count and page changes go through
 * updatePageCount, which re-measures and then redraws through onDraw.
 */
package com.solmeria.solmeria.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.solmeria.solmeria.R;

public class PageIndicator  extends View {

    /**
     * Diameter of each dot in canvas pixels, read from an integer resource while the view is
     * constructed; it is both the measured height and each dot's width.
     */
    public int dotSize = getResources().getInteger(R.integer.dot_pager_size);
    /**
     * Horizontal gap between dots: with dotSize 20 and padding 15, dot i starts at x = 35 * i.
     */
    public int padding = 15;

    /**
     * dotSelectedColor fills the selected dot. Unselected dots are drawn light gray, and
     * dotNormalColor only seeds the paint in initPaint.
     */
    public int dotSelectedColor = Color.DKGRAY;
    public int dotNormalColor = Color.GRAY;

    /**
     * Caps the number of dots drawn. The cap is applied only inside setNumPages, so setMaxPages
     * must be called first to take effect. A null cap leaves the count uncapped.
     */
    private Integer maxPages = 5;
    private Paint paint;

    /**
     * Page last passed to the two-argument setCurrPage, which ignores a repeated request. It
     * starts at 0, so a first request for page 0 changes nothing.
     */
    private int lastRequestedPage;

    /**
     * numPages is the drawn dot count after the cap and totalPages the real page count; currPage
     * is the index of the lit dot, not the real page.
     */
    int numPages = 0;
    int currPage = 0;
    int totalPages = 0;

    public PageIndicator(Context context) {
        super(context);
        initPaint();
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Unless the parent fixes the width, adds up the dots and the gaps between them: 5 dots of 20
     * with padding 15 give 100 + 60 = 160, which is then trimmed to the parent's limit under
     * AT_MOST.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) { // We were told how big to be
            result = specSize;
        } else { // Measure the dots
            result = (getNumPages() * dotSize) + (padding * (getNumPages() - 1));
            if (specMode == MeasureSpec.AT_MOST) {  // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private final void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(dotNormalColor);
    }

    /**
     * Height is one dot diameter, replaced by an exact parent size or trimmed to an AT_MOST limit.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        result = dotSize;
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
        }
        return result;
    }

    private int getCurrPage() {
        return currPage;
    }

    private int getNumPages() {
        return numPages;
    }

    /**
     * dot1 is tinted gray on the first page and dot2 on the last page; on other pages both are
     * violet. The ends are judged against totalPages, not the capped dot count. A negative page
     * updates the tints but leaves the selection alone.
     */
    public void managePagerDots(int page, boolean auto, ImageView dot1, ImageView dot2) {

        // MULTIPLY multiplies the drawable's pixels by the color, so both filters tint the image
        // rather than replace it.
        PorterDuffColorFilter colorFilterGray = new PorterDuffColorFilter(getContext().getResources().getColor(R.color.disabled_gray),
                android.graphics.PorterDuff.Mode.MULTIPLY);

        PorterDuffColorFilter colorFilterViolet = new PorterDuffColorFilter(getContext().getResources().getColor(R.color.violet),
                android.graphics.PorterDuff.Mode.MULTIPLY);

        PorterDuffColorFilter colorFilterToSet;


        // Page 0 is tested first, so with a single page (totalPages 1) dot1 turns gray and dot2
        // violet.
        if(page == 0) {
            dot1.setColorFilter(colorFilterGray);
            colorFilterToSet = colorFilterViolet;
        } else if(page == (totalPages - 1)) {
            dot1.setColorFilter(colorFilterViolet);
            colorFilterToSet = colorFilterGray;
        } else {
            dot1.setColorFilter(colorFilterViolet);
            colorFilterToSet = colorFilterViolet;
        }
        dot2.setColorFilter(colorFilterToSet);

        if(page >= 0) {
            setCurrPage(page, auto);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int pages = getNumPages();
        int currPage = getCurrPage();

        int x1 = 0;
        int x2 = dotSize;

        // Centers the dots vertically: in a 40-high view with dotSize 20, each dot spans y 10 to
        // 30.
        int y1 = (this.getHeight() / 2) - (dotSize / 2);
        int y2 = y1 + dotSize;

        for (int i = 0; i < pages; i++) {
            if (i == currPage) {
                paint.setColor(dotSelectedColor);
            } else {
                paint.setColor(Color.LTGRAY);
            }
            canvas.drawOval(new RectF(x1, y1, x2, y2), paint);
            x1 += dotSize + padding;
            x2 += dotSize + padding;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Returns the nearest valid index for an out-of-range page without storing it. With 5 dots, a
     * request for 7 returns 4 and currPage stays as it was. Only an in-range page is stored and
     * triggers a relayout, and lastRequestedPage is never touched here.
     */
    public int setCurrPage(int currPage) {
        if (currPage < 0) {
            return 0;
        }
        if (currPage > numPages - 1) {
            return numPages - 1;
        }
        this.currPage = currPage;
        updatePageCount();
        return this.currPage;
    }
    /**
     * Maps a real page in 0..totalPages-1 onto one of the capped dots, so the first and last pages
     * light the end dots and middle pages light an inner one. The result depends on the previous
     * currPage and on auto, so the same page can land on different dots.
     */
    public int setCurrPage(int currPage, boolean auto) {

        if(currPage != lastRequestedPage) {

            // When the count is capped, the branches below can override these two range guards.
            if(currPage < 0) {
                this.currPage = 0;
            }
            if(currPage > totalPages) {
                this.currPage = (numPages - 1);
            }

            // Mapping is needed only when pages outnumber dots; otherwise the page is used
            // directly as the dot index, unchecked.
            if(totalPages > numPages) {
                if(currPage == (totalPages - 1)) {
                    this.currPage = (numPages -1);
                } else if(currPage == 0) {
                    this.currPage = 0;
                } else {

                    // Manual change with 10 pages and 5 dots: a page below 7 lights dot 1. Page 8
                    // gives 4 - (9 % 8) = 3 and page 7 gives 4 - (9 % 7) = 2. If dot 3 was already
                    // lit, dot 2 is chosen instead. currPage is never 0 here, so the modulo cannot
                    // divide by zero.
                    if(!auto) {

                        if(this.currPage != 3) {
                            if (currPage < (totalPages - 3)) {
                                this.currPage = 1;
                            } else {
                                this.currPage = (numPages - 1) - ((totalPages - 1) % currPage);
                            }
                        } else {
                            this.currPage = 2;
                        }

                    } else {

                        // With auto set, a page from 3 up to totalPages-2 lights dot numPages-2
                        // (dot 3 with 5 dots), while pages 1 and 2 keep their own index. If dot 1
                        // was lit, dot 2 is chosen.
                        if(this.currPage != 1) {
                            if (currPage > 2 && currPage < (totalPages - 1)) {
                                this.currPage = (numPages - 2);
                            } else {
                                this.currPage = currPage;
                            }
                        } else {
                            this.currPage = 2;
                        }
                    }
                }
            } else {
                this.currPage = currPage;
            }

            // Recorded only after a real change, followed by a relayout and redraw.
            lastRequestedPage = currPage;
            updatePageCount();
        }

        return this.currPage;
    }

    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }

    /**
     * Keeps the uncapped count in totalPages for setCurrPage's end checks: setNumPages(8) with a
     * cap of 5 gives totalPages 8 and numPages 5.
     */
    public void setNumPages(int numPages) {
        this.numPages = numPages;
        this.totalPages = numPages;
        if (maxPages != null) {
            if(this.numPages > maxPages) {
                this.numPages = maxPages;
            }
        }
        updatePageCount();
    }

    /**
     * Redraws only; when the dot count changes, use updatePageCount instead, since the measured
     * width depends on it.
     */
    public void update() {
        invalidate();
    }

    public void updatePageCount() {
        requestLayout();
        invalidate();
    }
}
