package com.renvozo.library.openaccount.widget.date.wheel;

/**
 * Told when a wheel starts moving and when it has settled on its new current item.
 */
public interface OnWheelChangedListener {
    void onScrollingStarted(OpenAccountWheelView wheel);

    /**
     * Called once the settle animation has ended, with the offset already back at zero.
     */
    void onScrollingFinished(OpenAccountWheelView wheel);
}
