/*
 * Shows short message bars. makeText builds a styled TextView for a target group, and show adds
 * it, runs the in animation and schedules hide on a main-looper handler. hide runs the out
 * animation and removes the view once that animation's duration has passed. A static list of bars
 * on screen is shared by every instance. It tells hide whether a bar still needs hiding and lets
 * clearForActivity drop an activity's bars at once.
 */
package com.renvozo.library.openaccount.widget.toast;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.library.openaccount.widget.style.Configuration;
import com.renvozo.library.openaccount.widget.style.Style;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One message bar: a styled text view slid in at the top of a view group and hidden after DURATION ms.
 */
public class CroutonManager {
    private static final int DURATION = 3000;
    /**
     * Bound to the main looper, so the delayed hide and removal run on the UI thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Holds each bar from show until hide or clearForActivity takes it out. Being static, it spans
     * activities.
     */
    private static final List<CroutonManager> SHOWING = new ArrayList<>();

    private final Activity activity;
    private final ViewGroup group;
    private final TextView view;
    private final Configuration configuration;
    /**
     * One task object per bar, so removeCallbacks can cancel exactly this bar's pending hide.
     */
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private CroutonManager(Activity activity, CharSequence text, Style style, ViewGroup group) {
        this.activity = activity;
        this.group = group;
        this.configuration = style.getConfiguration();
        this.view = new TextView(activity);
        this.view.setText(text);
        // The Style gives both the look of the new TextView and the animation ids kept in
        // configuration.
        style.applyTo(view);
    }

    /** A null group puts the bar over the activity's content. */
    public static CroutonManager makeText(Activity activity, CharSequence text, Style style, ViewGroup group) {
        return new CroutonManager(activity, text, style,
                group != null ? group : (ViewGroup) activity.findViewById(android.R.id.content));
    }

    public void show() {
        // Overlaying groups take the bar on top; others get it as their first child.
        if (group instanceof FrameLayout || group instanceof RelativeLayout) {
            group.addView(view);
        } else {
            group.addView(view, 0);
        }
        SHOWING.add(this);
        view.startAnimation(animation(configuration.inAnimation, true));
        // The 3000 ms count starts with the in animation. With the default 300 ms slide the bar is
        // fully in for 2700 ms, then slides out over 300 ms.
        HANDLER.postDelayed(hideTask, DURATION);
    }

    private void hide() {
        // A bar already taken out by clearForActivity is not in the list, so its hide stops here
        // instead of animating a removed view.
        if (!SHOWING.remove(this)) {
            return;
        }
        Animation out = animation(configuration.outAnimation, false);
        view.startAnimation(out);
        // Removal waits for the out animation's duration (300 ms for the built-in slide); removing
        // at once would cut the animation off.
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                group.removeView(view);
            }
        }, out.getDuration());
    }

    private Animation animation(int animId, boolean in) {
        if (animId != 0) {
            return AnimationUtils.loadAnimation(activity, animId);
        }
        // The built-in slide moves by the view's own height: in goes from -1 (one height above its
        // place) to 0, and out goes from 0 to -1.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, in ? -1 : 0, Animation.RELATIVE_TO_SELF, in ? 0 : -1);
        slide.setDuration(300);
        return slide;
    }

    /** Removes at once every bar shown for the activity. */
    public static void clearForActivity(Activity activity) {
        // The explicit iterator allows removal during the walk; a for-each loop would throw
        // ConcurrentModificationException.
        for (Iterator<CroutonManager> it = SHOWING.iterator(); it.hasNext(); ) {
            CroutonManager bar = it.next();
            if (bar.activity == activity) {
                it.remove();
                // Cancelling the hide and clearing the animation first means neither a later hide
                // nor a running slide acts on the removed view.
                HANDLER.removeCallbacks(bar.hideTask);
                bar.view.clearAnimation();
                bar.group.removeView(bar.view);
            }
        }
    }
}
