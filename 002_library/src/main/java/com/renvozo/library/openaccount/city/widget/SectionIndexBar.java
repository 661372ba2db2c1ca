/*
 * Draws a letter index strip at the right edge of a list, jumps the list to the section under the
 * finger, and shows the touched letter in a bubble centered in the view. The owning view has to
 * pass on its draw, touch and size-change calls: onSizeChanged places barRect, draw paints from
 * it, and onTouchEvent maps a touch y to a section and scrolls the ListView or ExpandableListView.
 * Sections come from the adapter when it implements SectionIndexer. A four-state cycle (hidden,
 * showing, visible, hiding) moves fadeProgress through a Handler that reposts itself every 10 ms
 * and invalidates the list on each step.
 */
package com.renvozo.library.openaccount.city.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.renvozo.library.openaccount.utils.ScreenUtil;

public class SectionIndexBar {
    /**
     * When true the list is an ExpandableListView and a section index is used as a group index.
     */
    private boolean expandable = false;
    private float bubblePadding;

    /**
     * Sections are read from the list's current adapter once, so the adapter must already be set
     * on the list. With density 2, barWidth becomes 32 px, padding 12 px and bubblePadding 10 px.
     * Passing true requires lv to be an ExpandableListView, since it is cast.
     */
    public SectionIndexBar(Context context, ListView lv, boolean expandable) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        listView = lv;

        if (expandable) {
            setAdapter(((ExpandableListView) listView).getExpandableListAdapter());
        } else {
            setAdapter(listView.getAdapter());
        }

        barWidth = 16 * density;
        padding = 6 * density;
        bubblePadding = 5 * density;
        this.expandable = expandable;
    }

    public void draw(Canvas canvas) {
        // draw a rounded rect bg
        Paint barPaint = new Paint();
        barPaint.setColor(getTextColor());
        // Alpha 0 makes the bar background fully transparent; only the letters show.
        barPaint.setAlpha(0x0);
        barPaint.setAntiAlias(true);
        canvas.drawRoundRect(barRect, 5 * density, 5 * density, barPaint);

        // draw current section bubble
        if (bubbleEnabled && sections != null && sections.length > 0 && selectedIndex >= 0) {
            Paint bubblePaint = new Paint();
            bubblePaint.setColor(Color.BLACK);
            bubblePaint.setAlpha(0x0);
            bubblePaint.setAntiAlias(true);
            bubblePaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

            Paint textPaint = new Paint();
            textPaint.setColor(getTextColor());
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(50 * scaledDensity);

            float textWidth = textPaint.measureText(sections[selectedIndex]);
            // The bubble is a square whose side is the letter height plus bubblePadding on each
            // side, centered in the whole view, not in the bar.
            float bubbleSize = bubblePadding * 2 + textPaint.descent() - textPaint.ascent();
            RectF bubbleRect = new RectF((viewWidth - bubbleSize) / 2, (viewHeight - bubbleSize) / 2, (viewWidth - bubbleSize) / 2 + bubbleSize, (viewHeight - bubbleSize) / 2 + bubbleSize);
            canvas.drawRoundRect(bubbleRect, 5 * density, 5 * density, bubblePaint);

            canvas.drawText(sections[selectedIndex], bubbleRect.left + (bubbleSize - textWidth) / 2 - 1,
                    bubbleRect.top + bubblePadding - textPaint.ascent() + 1, textPaint);
        }

        // draw section text
        Paint textPaint = new Paint();
        textPaint.setColor(getTextColor());
        textPaint.setAlpha(0xff);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(11 * scaledDensity);
        textPaint.setFakeBoldText(true);

        if (sections != null && sections.length > 0) {
            // Each section gets an equal slice of the bar height minus padding at top and bottom;
            // paddingTop centers the text height in its slice, and subtracting ascent turns that
            // top into a baseline.
            float sectionHeight = (barRect.height() - 2 * padding) / sections.length;
            float paddingTop = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2;
            for (int i = 0; i < sections.length; i++) {
                // Centers each letter in a box as wide as the text size; at scaledDensity 2 that
                // is 22 px, so a 14-px-wide letter sits 4 px right of the bar's left edge.
                float paddingLeft = (textPaint.getTextSize() - textPaint.measureText(sections[i])) / 2;
                canvas.drawText(sections[i], barRect.left + paddingLeft, barRect.top + padding + sectionHeight * i + paddingTop - textPaint.ascent(), textPaint);
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every event first sets VISIBLE, which cancels any pending fade, so the bar does not fade
        // under the finger.
        setState(STATE_VISIBLE);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (state != STATE_HIDDEN && isInsideBar(event.getX(), event.getY())) {
                    setState(STATE_VISIBLE);

                    touching = true;
                    // The section index is the group index when expandable; otherwise the indexer
                    // gives the section's first row.
                    selectedIndex = getSectionAt(event.getY());
                    // Returning true claims the gesture only when an indexer and a list exist;
                    // otherwise the list handles the touch.
                    if(null != sectionIndexer && null != listView){
                        if (expandable) {
                            ((ExpandableListView) listView).setSelectedGroup(selectedIndex);
                        } else {
                            listView.setSelection(sectionIndexer.getPositionForSection(selectedIndex));
                        }

                        return true;
                    }else return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    // Clearing selectedIndex removes the bubble at the next draw.
                    selectedIndex = -1;
                }
                // Because the event already set VISIBLE, this always starts HIDING, which waits 3
                // seconds before fading.
                if (state == STATE_VISIBLE)
                    setState(STATE_HIDING);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    // A move that leaves the bar returns false without clearing selectedIndex, so
                    // the bubble stays until release.
                    if (isInsideBar(event.getX(), event.getY())) {
                        selectedIndex = getSectionAt(event.getY());
                        if(null != sectionIndexer && null != listView){
                            if (expandable)
                                ((ExpandableListView) listView).setSelectedGroup(selectedIndex);
                            else
                                listView.setSelection(sectionIndexer.getPositionForSection(selectedIndex));
                            return true;
                        }else  return false;
                    }else{
                        return false;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * barRect is created only here, so this must run before draw or onTouchEvent. If
     * ScreenUtil.dip2px(context, 17) gives 34, 26 sections with padding 12 need 26*34+24 = 908 px;
     * a 1000-px-tall view gives top 46 and a centered bar flush with the right edge, while an
     * 800-px view gives a negative top and the bar spans the height inset by padding.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        if (sections != null && sections.length > 0) {
            float barHeight = ScreenUtil.dip2px(context, 17.0F) * sections.length + 2 * padding;
            float top = (viewHeight - barHeight) / 2;
            if(top > 0) {
                barRect = new RectF(w - barWidth, top, w, top + barHeight);
            }else{
                barRect = new RectF(w - padding - barWidth, padding, w - padding, h - padding);
            }
        }else{
            barRect = new RectF(w - padding - barWidth, padding, w - padding, h - padding);
        }

    }

    /**
     * From HIDING, re-entering the same state resets fadeProgress to 1 and restarts the 3-second
     * delay.
     */
    public void show() {
        if (state == STATE_HIDDEN)
            setState(STATE_SHOWING);
        else if (state == STATE_HIDING)
            setState(STATE_HIDING);
    }

    public void hide() {
        if (state == STATE_VISIBLE)
            setState(STATE_HIDING);
    }

    /**
     * getSections must return a String[] for the cast to succeed; an adapter that is not a
     * SectionIndexer leaves the previous sections in place.
     */
    public void setAdapter(ExpandableListAdapter adapter) {
        if (adapter instanceof SectionIndexer) {
            sectionIndexer = (SectionIndexer) adapter;
            sections = (String[]) sectionIndexer.getSections();
        }
    }

    public void setAdapter(Adapter adapter) {
        if (adapter instanceof SectionIndexer) {
            sectionIndexer = (SectionIndexer) adapter;
            sections = (String[]) sectionIndexer.getSections();
        }
    }

    private void setState(int state) {
        // Relies on the state constants running 0 to 3 in order.
        if (state < STATE_HIDDEN || state > STATE_HIDING)
            return;

        this.state = state;
        switch (this.state) {
            case STATE_HIDDEN:
                fadeHandler.removeMessages(0);
                break;
            case STATE_SHOWING:
                fadeProgress = 0;
                scheduleFade(0);
                break;
            case STATE_VISIBLE:
                fadeHandler.removeMessages(0);
                break;
            case STATE_HIDING:
                fadeProgress = 1.f;
                // Waits 3 seconds before the first fade-out step.
                scheduleFade(3000);
                break;
        }
    }

    private boolean isInsideBar(float x, float y) {
        // Any x right of the bar's left edge counts, so touches at the very screen edge still hit
        // the bar.
        return x >= barRect.left && y >= barRect.top && y <= barRect.top + barRect.height();
    }

    /**
     * With top 46, height 908, padding 12 and 26 sections each slice is 34 px, so y 158 gives
     * (158-58)/34 = 2.94, truncated to section 2; y above the inner top gives 0 and y at or below
     * the inner bottom gives the last section.
     */
    private int getSectionAt(float y) {
        if (null == sections || sections.length == 0) return 0;
        if (y < barRect.top + padding)
            return 0;
        if (y >= barRect.top + barRect.height() - padding)
            return sections.length - 1;
        return (int) ((y - barRect.top - padding) / ((barRect.height() - 2 * padding) / sections.length));
    }

    private void scheduleFade(long delay) {
        // Removing pending messages first keeps only one fade step queued.
        fadeHandler.removeMessages(0);
        fadeHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Created without an explicit Looper, so it binds to the constructing thread's looper, which
     * that thread must have.
     */
    private Handler fadeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (state) {
                case STATE_SHOWING:
                    // switch to visible state once progress passes 0.9
                    fadeProgress += (1 - fadeProgress) * .2;
                    if (fadeProgress > .9) {
                        fadeProgress = 1;
                        // The 10 ms message still posted below finds VISIBLE and moves straight to
                        // HIDING, starting the 3-second wait.
                        setState(STATE_VISIBLE);
                    }

                    listView.invalidate();
                    scheduleFade(10);
                    break;

                case STATE_VISIBLE:
                    setState(STATE_HIDING);
                    break;

                case STATE_HIDING:
                    // fade-out animation
                    fadeProgress -= fadeProgress * .2;
                    if (fadeProgress < .1) {
                        fadeProgress = 0;
                        setState(STATE_HIDDEN);
                    }

                    listView.invalidate();
                    scheduleFade(10);
                    break;
            }
        }
    };

    private Context context;
    private int viewWidth;
    private int viewHeight;
    private float density;
    private float scaledDensity;

    private ListView listView = null;

    private SectionIndexer sectionIndexer = null;
    private String[] sections = null;
    private RectF barRect;
    private boolean bubbleEnabled = true;

    /**
     * -1 means no section is selected and no bubble is drawn.
     */
    private int selectedIndex = -1;
    private int state = STATE_HIDDEN;
    private final static int STATE_HIDDEN = 0;
    private final static int STATE_SHOWING = 1;
    private final static int STATE_VISIBLE = 2;
    private final static int STATE_HIDING = 3;

    private int getTextColor() {
        return Color.parseColor("#333333");
    }

    private float barWidth;
    private float padding;
    private float fadeProgress;
    private boolean touching = false;
}
