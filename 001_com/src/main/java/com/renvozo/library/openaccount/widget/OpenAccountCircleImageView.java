/*
 * For a BitmapDrawable, the bitmap is scaled to cover the view and centred, then painted through a
 * BitmapShader as a circle whose diameter is the view's shorter side. Any other drawable, or a
 * bitmap with zero width or height, falls back to normal ImageView drawing.
 */
package com.renvozo.library.openaccount.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a bitmap cropped to the largest centred circle; other drawables are drawn as usual.
 */
public class OpenAccountCircleImageView extends ImageView {
    /**
     * The paint and matrix are reused on every draw; only the shader is replaced each time.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public OpenAccountCircleImageView(Context context) {
        super(context);
    }

    public OpenAccountCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Only a BitmapDrawable exposes a bitmap to shade; vector, colour and other drawables go
        // to super.onDraw.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // Scaled to cover the view, then centred.
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        // e.g. a 200×100 bitmap in a 100×100 view: the scales are 0.5 and 1.0, the max is 1.0, so
        // the bitmap stays 200×100 and shifts left by (100 − 200) / 2 = −50.
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The radius is half the shorter side, so in a non-square view the circle touches only the
        // shorter edges; padding is not taken into account.
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
    }
}
