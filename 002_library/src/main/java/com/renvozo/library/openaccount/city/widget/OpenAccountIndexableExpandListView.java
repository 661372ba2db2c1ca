/*
 * Lays an index bar over an expandable list. Each setAdapter call builds a new SectionIndexBar,
 * and while one exists the view passes it size changes, draws it over the rows and offers it every
 * touch first. A touch the bar consumes never reaches the list's own scrolling or clicks. After
 * disableIndexBar, later adapters get no bar.
 */
package com.renvozo.library.openaccount.city.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list with a SectionIndexBar over its right edge, made when an adapter is set; the
 * letters come from the adapter's SectionIndexer.
 */
public class OpenAccountIndexableExpandListView extends ExpandableListView {
    private SectionIndexBar indexBar;
    private boolean indexBarEnabled = true;

    public OpenAccountIndexableExpandListView(Context context) {
        super(context);
    }

    public OpenAccountIndexableExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (indexBarEnabled) {
            indexBar = new SectionIndexBar(getContext(), this, true);
            // An already laid-out list gets no further onSizeChanged for this new bar, so it is
            // handed the current size here. At zero width it waits for the first layout pass.
            if (getWidth() > 0) {
                indexBar.onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            }
        }
    }

    public void disableIndexBar() {
        indexBarEnabled = false;
        // With the bar gone, the next draw leaves it out and touches go straight to the list.
        indexBar = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indexBar != null) {
            indexBar.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the bar sits above the rows.
        super.dispatchDraw(canvas);
        if (indexBar != null) {
            indexBar.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (indexBar != null && indexBar.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
