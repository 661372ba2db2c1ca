/*
 * Describes a fixed look for a message bar TextView and applies part of it in applyTo. Values
 * start from the Builder defaults; the Builder has setters for configuration, background colour
 * resource and value, text size and padding, and build copies every field into a new Style.
 * applyTo reads only the size, background, text colour value, text size, padding and gravity; the
 * remaining fields are carried through and shown by toString. RED, GREEN and BLUE are ready-made
 * styles that differ only in background colour value.
 */
package com.renvozo.library.openaccount.widget.style;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the appearance settings created by {@link Builder}.
 *
 */
public class Style {
    /**
     * Each preset sets a non-white background colour value, so applyTo paints that colour and
     * ignores the colour resource; all other settings are the Builder defaults.
     */
    public static final Style RED = new Style.Builder().setBackgroundColorValue(0xFFFF4444).build();
    public static final Style GREEN = new Style.Builder().setBackgroundColorValue(0xFF99CC00).build();
    public static final Style BLUE = new Style.Builder().setBackgroundColorValue(0xFF33B5E5).build();

    /**
     * Comes from the Builder, Configuration.DEFAULT unless set, and is exposed by
     * getConfiguration; nothing in this class reads it.
     */
    final com.renvozo.library.openaccount.widget.style.Configuration configuration;
    final int backgroundColorResourceId;
    final int backgroundDrawableResourceId;
    /**
     * White means no value in applyTo: a style built with Color.WHITE takes its colour from
     * backgroundColorResourceId instead.
     */
    final int backgroundColorValue;
    final boolean isTileEnabled;
    final int textColorResourceId;
    final int textColorValue;
    /**
     * Width and height are LayoutParams sizes, so they may be the negative MATCH_PARENT or
     * WRAP_CONTENT constants rather than pixel counts.
     */
    final int heightInPixels;
    final int heightDimensionResId;
    final int widthInPixels;
    final int widthDimensionResId;
    final int gravity;
    final Drawable imageDrawable;
    final int imageResId;
    final ImageView.ScaleType imageScaleType;
    /**
     * Size in sp; 0 or below leaves the view's current text size.
     */
    final int textSize;
    final int textShadowColorResId;
    final float textShadowRadius;
    final float textShadowDy;
    final float textShadowDx;
    final int textAppearanceResId;
    /**
     * The same value is used on all four sides.
     */
    final int paddingInPixels;
    final int paddingDimensionResId;
    final String fontName;
    final int fontNameResId;

    /**
     * Copies every Builder field at build time, so later setter calls on that Builder don't change
     * a Style already built.
     */
    private Style(com.renvozo.library.openaccount.widget.style.Style.Builder builder) {
        this.configuration = builder.configuration;
        this.backgroundColorResourceId = builder.backgroundColorResourceId;
        this.backgroundDrawableResourceId = builder.backgroundDrawableResourceId;
        this.isTileEnabled = builder.isTileEnabled;
        this.textColorResourceId = builder.textColorResourceId;
        this.textColorValue = builder.textColorValue;
        this.heightInPixels = builder.heightInPixels;
        this.heightDimensionResId = builder.heightDimensionResId;
        this.widthInPixels = builder.widthInPixels;
        this.widthDimensionResId = builder.widthDimensionResId;
        this.gravity = builder.gravity;
        this.imageDrawable = builder.imageDrawable;
        this.textSize = builder.textSize;
        this.textShadowColorResId = builder.textShadowColorResId;
        this.textShadowRadius = builder.textShadowRadius;
        this.textShadowDx = builder.textShadowDx;
        this.textShadowDy = builder.textShadowDy;
        this.textAppearanceResId = builder.textAppearanceResId;
        this.imageResId = builder.imageResId;
        this.imageScaleType = builder.imageScaleType;
        this.paddingInPixels = builder.paddingInPixels;
        this.paddingDimensionResId = builder.paddingDimensionResId;
        this.backgroundColorValue = builder.backgroundColorValue;
        this.fontName = builder.fontName;
        this.fontNameResId = builder.fontNameResId;
    }

    /**
     * Builder for creating {@link Style} instances
     */
    public static class Builder {
        /**
         * A field keeps its default below when its setter is never called; most fields have no
         * setter, so they always keep these values.
         */
        private com.renvozo.library.openaccount.widget.style.Configuration configuration = com.renvozo.library.openaccount.widget.style.Configuration.DEFAULT;
        /**
         * Used by applyTo only while backgroundColorValue stays white.
         */
        private int backgroundColorResourceId = android.R.color.holo_blue_light; // framework color resource id
        private int backgroundDrawableResourceId = 0;
        private int backgroundColorValue = Color.WHITE;
        private boolean isTileEnabled = false;
        private int textColorResourceId = android.R.color.white; // framework color resource id
        private int textColorValue = Color.WHITE;
        /**
         * By default the bar fills its parent's width and is as tall as its text.
         */
        private int heightInPixels = LayoutParams.WRAP_CONTENT;
        private int heightDimensionResId = 0;
        private int widthInPixels = LayoutParams.MATCH_PARENT;
        private int widthDimensionResId = 0;
        private int gravity = Gravity.CENTER;
        private Drawable imageDrawable = null; // default no image
        private int imageResId = 0;
        private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;
        /**
         * Left at 0, so applyTo keeps the view's own text size.
         */
        private int textSize;
        private int textShadowColorResId;
        private float textShadowRadius;
        private float textShadowDy;
        private float textShadowDx;
        private int textAppearanceResId;
        /**
         * Ten pixels on every side unless setPaddingInPixels is called.
         */
        private int paddingInPixels = 10; // default padding
        private int paddingDimensionResId;
        private String fontName = null;
        private int fontNameResId = 0;

        /**
         * Builder for creating {@link Style} instances
         */
        public Builder() {
        }

        /**
         * @param configuration {@link Configuration} object
         * @return Current Builder object
         */
        public Builder setConfiguration(com.renvozo.library.openaccount.widget.style.Configuration configuration) {
            // null is stored as given; nothing here puts the default back.
            this.configuration = configuration;
            return this;
        }

        /**
         * @param backgroundColorResourceId int
         * @return Current Builder object
         */
        public Builder setBackgroundColorResourceId(int backgroundColorResourceId) {
            this.backgroundColorResourceId = backgroundColorResourceId;
            return this;
        }

        /**
         * @param backgroundColorValue int
         * @return Current Builder object
         */
        public Builder setBackgroundColorValue(int backgroundColorValue) {
            // Passing Color.WHITE has the same effect as not calling this, since applyTo treats
            // white as unset.
            this.backgroundColorValue = backgroundColorValue;
            return this;
        }

        /**
         * @param textSize int
         * @return Current Builder object
         */
        public Builder setTextSize(int textSize) {
            // applyTo reads this as sp and ignores values of 0 or less.
            this.textSize = textSize;
            return this;
        }

        /**
         * @param padding int
         * @return Current Builder object
         */
        public Builder setPaddingInPixels(int padding) {
            this.paddingInPixels = padding;
            return this;
        }

        /**
         * Builds the {@link Style} object
         * @return {@link Style} object
         */
        public com.renvozo.library.openaccount.widget.style.Style build() {
            // Hands this Builder to the private constructor, which takes a snapshot of its current
            // values, so the Builder can be reused for another Style.
            return new com.renvozo.library.openaccount.widget.style.Style(this);
        }
    }

    public com.renvozo.library.openaccount.widget.style.Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Gives a message bar view this style's size, colours, text size, padding and gravity. A
     * background colour value other than the Builder's white wins over the colour resource.
     */
    public void applyTo(TextView view) {
        // Replaces any existing layout params with plain ViewGroup.LayoutParams of the stored
        // width and height.
        view.setLayoutParams(new LayoutParams(widthInPixels, heightInPixels));
        // With the default Builder the value is white, so the framework's holo_blue_light resource
        // is used; RED's 0xFFFF4444 is applied directly.
        view.setBackgroundColor(backgroundColorValue != Color.WHITE ? backgroundColorValue
                : view.getResources().getColor(backgroundColorResourceId));
        // Text colour comes from the value alone; textColorResourceId is not read here.
        view.setTextColor(textColorValue);
        if (textSize > 0) {
            // Uses the scaled sp unit, so a size of 14 becomes 14 sp and follows the user's font
            // scale.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        view.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
        // Gravity.CENTER by default, which centres the text both horizontally and vertically.
        view.setGravity(gravity);
    }

    @Override
    public String toString() {
        // Lists every field, including those that applyTo never reads.
        return "Style{" +
                "configuration=" + configuration +
                ", backgroundColorResourceId=" + backgroundColorResourceId +
                ", backgroundDrawableResourceId=" + backgroundDrawableResourceId +
                ", backgroundColorValue=" + backgroundColorValue +
                ", isTileEnabled=" + isTileEnabled +
                ", textColorResourceId=" + textColorResourceId +
                ", textColorValue=" + textColorValue +
                ", heightInPixels=" + heightInPixels +
                ", heightDimensionResId=" + heightDimensionResId +
                ", widthInPixels=" + widthInPixels +
                ", widthDimensionResId=" + widthDimensionResId +
                ", gravity=" + gravity +
                ", imageDrawable=" + imageDrawable +
                ", imageResId=" + imageResId +
                ", imageScaleType=" + imageScaleType +
                ", textSize=" + textSize +
                ", textShadowColorResId=" + textShadowColorResId +
                ", textShadowRadius=" + textShadowRadius +
                ", textShadowDy=" + textShadowDy +
                ", textShadowDx=" + textShadowDx +
                ", textAppearanceResId=" + textAppearanceResId +
                ", paddingInPixels=" + paddingInPixels
                + ", paddingDimensionResId=" + paddingDimensionResId
                + ", fontName=" + fontName
                + ", fontNameResId=" + fontNameResId
                + '}';
    }
}
