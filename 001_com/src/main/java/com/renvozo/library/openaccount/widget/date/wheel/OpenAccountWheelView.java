/*
 * A number wheel drawn directly on a View. currentItem is the row at the centre, and offset shifts
 * every row vertically during a drag or the settle animation. A drag adds the finger's movement to
 * offset, and followDrag steps currentItem whenever offset passes half a row, so the index changes
 * during the drag. On release, or after an animated setCurrentItem, settle animates offset back to
 * 0. With no adapter, the wheel draws only its two lines and ignores touches.
 */
package com.renvozo.library.openaccount.widget.date.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker showing five rows with the current item in the middle. Dragging moves it; a
 * cyclic wheel wraps round. Listeners hear when a move starts and when it settles.
 */
public class OpenAccountWheelView extends View {
    /**
     * Odd, so one row sits exactly in the middle; itemHeight divides the view's height by this
     * count.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final List<OnWheelChangedListener> listeners = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    /**
     * 36 dp; onMeasure uses it as the row size, and itemHeight falls back to it before layout
     * gives a height.
     */
    private final int defaultItemHeight;
    private NumericWheelAdapter adapter;
    private boolean cyclic;
    private int currentItem;
    /** Pixels the rows are drawn below their resting place. */
    private float offset;
    /**
     * True from the start of a move until the settle animation finishes, so onScrollingStarted is
     * sent only once per move.
     */
    private boolean scrolling;
    private float lastY;
    /**
     * The running settle animation, or null; onAnimationEnd compares against it to ignore
     * animations that were replaced or cancelled.
     */
    private ValueAnimator animator;

    public OpenAccountWheelView(Context context) {
        this(context, null);
    }

    public OpenAccountWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        defaultItemHeight = (int) (36 * density);
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(0xFF333333);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFDDDDDD);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void addScrollingListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // Jumps straight to the item, with no animation and no listener calls.
        setCurrentItem(index, false);
    }

    /** An index outside the items wraps round on a cyclic wheel and is ignored otherwise. */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        // e.g. on a cyclic wheel of 12 items, 12 becomes 0 and −1 becomes 11.
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = wrap(index);
        }
        // Choosing the item already at the centre does nothing, with no listener calls either.
        if (index == currentItem) {
            return;
        }
        if (!animated) {
            currentItem = index;
            offset = 0;
            invalidate();
            return;
        }
        // A cyclic wheel takes the shorter way round: with 12 items, going from 1 to 11 gives
        // shift 10, which is more than 6, so it becomes −2 and the wheel turns two rows the other
        // way.
        int shift = index - currentItem;
        if (cyclic && Math.abs(shift) > count / 2) {
            shift -= Integer.signum(shift) * count;
        }
        moveBy(shift);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int wrap(int index) {
        int count = itemsCount();
        // Adding count before the second modulo wraps negative indices too; −1 % 12 is −1, then 11
        // % 12 is 11. Every caller runs only when there is at least one item, so count is never 0
        // here.
        return ((index % count) + count) % count;
    }

    private int itemHeight() {
        // Integer division: a 185 px view gives 37 px rows. Before layout the height is 0, so the
        // default is used instead.
        int height = getHeight() / VISIBLE_ITEMS;
        return height > 0 ? height : defaultItemHeight;
    }

    private void moveBy(int shift) {
        int target = currentItem + shift;
        if (!cyclic) {
            // A plain wheel clamps at its ends; e.g. shift 5 from item 8 of 10 stops at 9.
            target = Math.max(0, Math.min(itemsCount() - 1, target));
        }
        // Offset keeps the rows where they were on screen while currentItem jumps to the target,
        // so settle animates that distance away; e.g. moving 2 rows with 36 px rows adds 72 px.
        offset += (target - currentItem) * itemHeight();
        currentItem = cyclic ? wrap(target) : target;
        settle();
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelChangedListener listener : listeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void stopAnimation() {
        // The field is cleared before cancel, because cancel triggers onAnimationEnd, whose
        // identity check then sees a mismatch and skips the finish handling.
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
    }

    /** Slides the rows back to rest, then tells the listeners the move is over. */
    private void settle() {
        // Notifies the start first; after a drag, scrolling is already true and this call does
        // nothing.
        startScrolling();
        stopAnimation();
        // Animates from wherever the rows are now, so a drag released mid-row slides the rest of
        // the way.
        final ValueAnimator settling = ValueAnimator.ofFloat(offset, 0);
        settling.setDuration(200);
        settling.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        settling.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A replaced or cancelled animation ends with animator pointing elsewhere or at
                // null, and must not reset the state or report a finish.
                if (animator != settling) {
                    return;
                }
                animator = null;
                offset = 0;
                scrolling = false;
                invalidate();
                for (OnWheelChangedListener listener : listeners) {
                    listener.onScrollingFinished(OpenAccountWheelView.this);
                }
            }
        });
        animator = settling;
        settling.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (itemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // A touch-down freezes any settle animation in place without a finish call.
                // scrolling stays true, so the next release settles and reports.
                stopAnimation();
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                startScrolling();
                // A downward movement increases offset, which brings earlier items towards the
                // middle.
                offset += event.getY() - lastY;
                lastY = event.getY();
                followDrag();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap with no movement and no interrupted animation neither settles nor
                // notifies.
                if (scrolling) {
                    settle();
                }
                break;
        }
        return true;
    }

    /** Makes the row nearest the middle the current item; a plain wheel stops at its ends. */
    private void followDrag() {
        int height = itemHeight();
        // e.g. with 36 px rows, offset 50 passes 18, so the current item steps back one and offset
        // becomes 14.
        while (offset > height / 2f && (cyclic || currentItem > 0)) {
            currentItem = cyclic ? wrap(currentItem - 1) : currentItem - 1;
            offset -= height;
        }
        while (offset < -height / 2f && (cyclic || currentItem < itemsCount() - 1)) {
            currentItem = cyclic ? wrap(currentItem + 1) : currentItem + 1;
            offset += height;
        }
        // At a plain wheel's end the loops stop early, so this caps the overshoot at one row
        // height.
        offset = Math.max(-height, Math.min(height, offset));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // By default the wheel wants to be two rows wide and five rows high; resolveSize lets the
        // parent's spec override that.
        setMeasuredDimension(resolveSize(defaultItemHeight * 2, widthMeasureSpec),
                resolveSize(defaultItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = itemHeight();
        float center = getHeight() / 2f;
        canvas.drawLine(0, center - height / 2f, getWidth(), center - height / 2f, linePaint);
        canvas.drawLine(0, center + height / 2f, getWidth(), center + height / 2f, linePaint);
        int count = itemsCount();
        // Draws one extra row above and below the five visible ones (i from −3 to 3), so rows
        // sliding in during a drag are drawn before they arrive.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1 && count > 0; i++) {
            int index = currentItem + i;
            // On a plain wheel, indices past either end get null from the adapter and are skipped.
            String text = adapter.getItem(cyclic ? wrap(index) : index);
            if (text == null) {
                continue;
            }
            float y = center + i * height + offset;
            // Subtracting half of descent plus ascent centres the text on y, since ascent is
            // negative.
            canvas.drawText(text, getWidth() / 2f, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
