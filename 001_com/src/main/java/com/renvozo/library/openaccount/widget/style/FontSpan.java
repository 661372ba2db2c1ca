/*
 * Styles the spanned text with a typeface loaded from an asset path, setting it on the paint for
 * both measuring and drawing so that the measured width matches what is drawn.
 */
package com.renvozo.library.openaccount.widget.style;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class FontSpan extends MetricAffectingSpan {

    /**
     * Shared by all spans and keyed by asset path; holds five typefaces and evicts the least
     * recently used.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(5);

    private Typeface typeface;

    public FontSpan(Context context, String typefaceName) {
        typeface = typefaceCache.get(typefaceName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("%s", typefaceName));
            typefaceCache.put(typefaceName, typeface);
        }

    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
    }

}
