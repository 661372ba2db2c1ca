/*
 * Holds the in and out animation ids for a message bar, set through the Builder and fixed once
 * built. CroutonManager reads both fields when a bar is shown and hidden.
 */
package com.renvozo.library.openaccount.widget.style;

/**
 * In and out animations of a message bar, as anim resource ids; 0 selects the built-in slide.
 */
public class Configuration {
    /**
     * Builder fields start at 0, so DEFAULT slides both ways.
     */
    public static final Configuration DEFAULT = new Builder().build();

    public final int inAnimation;
    public final int outAnimation;

    private Configuration(Builder builder) {
        this.inAnimation = builder.inAnimation;
        this.outAnimation = builder.outAnimation;
    }

    public static class Builder {
        private int inAnimation;
        private int outAnimation;

        public Builder setInAnimation(int inAnimation) {
            this.inAnimation = inAnimation;
            return this;
        }

        public Builder setOutAnimation(int outAnimation) {
            this.outAnimation = outAnimation;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
