package com.renvozo.library.openaccount.photocrop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.library.openaccount.utils.ResourceUtils;

/**
 * Crop view: the user drags and pinch-zooms the bitmap under a fixed rounded box; on release the
 * bitmap springs back so it covers the box and stays within maxScale.
 */
public class OpenAccountPhotoCropView extends View {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int touchMode = NONE;
    private PointF lastPoint = new PointF();
    private PointF midPoint = new PointF();
    private float oldDistance = 1f;
    private Bitmap bitmap;
    private boolean hasSize = false;
    private float bitmapLeft, bitmapTop, transX, transY, scaledWidth, scaledHeight;
    private float[] matrixValues = new float[9];
    private Matrix baseMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private int viewWidth, viewHeight;
    private PointF centerPoint = new PointF();
    private PointF animPivot = new PointF();
    private float scale = 1f;
    /**
     * Zoom may reach three times the fitted scale; beyond that, release animates it back.
     */
    private final int maxScaleFactor = 3;
    private float maxScale = 1f;
    private float minScale;
    private boolean animating = false;
    private Matrix animStartMatrix = new Matrix();
    private Matrix animMatrix = new Matrix();
    private float animDx, animDy;
    private float animScaleStep;
    private long animStartTime = -1;
    /**
     * Animation length in milliseconds; per-millisecond steps are derived from it in animateTo.
     */
    private long animDuration = 130;
    /**
     * Set while a spring-back animation runs so touches are ignored until it ends.
     */
    private boolean locked = false;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth = 2;
    private int clipPadding = 0;
    private float clipRadius = 0.0f;
    private int maskColor = 0;
    private float clipRatio = 1.0f;
    private Path clipPath = new Path();
    private RectF clipRect = new RectF();

    public OpenAccountPhotoCropView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public OpenAccountPhotoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (this.bitmap != null && !this.bitmap.isRecycled() && hasSize) {
            fitBitmap();
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceUtils.getStyleable(context, "OpenAccountPhotoCropView"));
            Integer paramId = ResourceUtils.getStyleableIndex(context, "OpenAccountPhotoCropView_account_crop_padding");
            if (null != paramId) {
                clipPadding = typedArray.getDimensionPixelOffset(paramId, 0);
            }

            paramId = ResourceUtils.getStyleableIndex(context, "OpenAccountPhotoCropView_account_crop_width");
            if (null != paramId) {
                borderWidth = typedArray.getDimensionPixelOffset(paramId, 0);
            }

            paramId = ResourceUtils.getStyleableIndex(context, "OpenAccountPhotoCropView_account_crop_color");
            if (null != paramId) {
                maskColor = typedArray.getColor(paramId, Color.parseColor("#99000000"));
            }

            paramId = ResourceUtils.getStyleableIndex(context, "OpenAccountPhotoCropView_account_crop_radius");
            if (null != paramId) {
                clipRadius = typedArray.getDimensionPixelOffset(paramId, 0);
            }

            float clipRatioWidth = 1f;
            paramId = ResourceUtils.getStyleableIndex(context, "OpenAccountPhotoCropView_account_crop_rect_width");
            if (null != paramId) {
                // Width and height attributes only define the box's aspect ratio; e.g. 4 and 3
                // give 1.33. A height of 0 would divide by zero.
                clipRatioWidth = typedArray.getDimensionPixelOffset(paramId, 1);
            }
            float clipRatioHeight = 1f;
            paramId = ResourceUtils.getStyleableIndex(context, "OpenAccountPhotoCropView_account_crop_rect_height");
            if (null != paramId) {
                clipRatioHeight = typedArray.getDimensionPixelOffset(paramId, 1);
            }
            clipRatio = clipRatioWidth * 1f / clipRatioHeight;
            typedArray.recycle();
        }

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        try {
            // Software layer is used because clipPath with DIFFERENCE in onDraw is not supported
            // by hardware acceleration on older releases.
            if (Build.VERSION.SDK_INT > 10) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fitBitmap() {

        if (bitmap == null) {
            return;
        }

        baseMatrix.reset();

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float widthScale = viewWidth * 1.f / bitmapWidth;
        float heightScale = viewHeight * 1.f / bitmapHeight;
        // When the box is known its height replaces the view height, so the fitted bitmap at least
        // covers the box vertically and the view horizontally.
        if (clipRect != null && clipRect.height() > 0) {
            heightScale = clipRect.height() * 1.f / bitmapHeight;
        }
        // The larger ratio makes the bitmap cover both limits; e.g. view 1080 wide, box 1080 tall,
        // bitmap 540x720 gives max(2, 1.5) = 2.
        float scale = Math.max(widthScale, heightScale);
        maxScale = maxScaleFactor * scale;

        centerPoint.set(viewWidth / 2, viewHeight / 2);
        // The fitted scale is the floor that release snaps back to; maxScale is three times it.
        minScale = scale;
        baseMatrix.postScale(scale, scale);
        scaledWidth = bitmap.getWidth() * scale;
        scaledHeight = bitmap.getHeight() * scale;
        bitmapLeft = viewWidth / 2 - scaledWidth / 2;
        bitmapTop = viewHeight / 2 - scaledHeight / 2;
        baseMatrix.postTranslate(bitmapLeft, bitmapTop);
        postInvalidate();
    }

    private void syncMatrixValues() {
        baseMatrix.getValues(matrixValues);
        transX = matrixValues[2];
        transY = matrixValues[5];
        scale = matrixValues[0];
        // Assumes a non-null bitmap; callers reach it only after that check. bitmapLeft/Top
        // describe a centered layout, not the actual translation.
        scaledWidth = bitmap.getWidth() * scale;
        scaledHeight = bitmap.getHeight() * scale;
        bitmapLeft = viewWidth / 2 - scaledWidth / 2;
        bitmapTop = viewHeight / 2 - scaledHeight / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        hasSize = true;
        viewWidth = w;
        viewHeight = h;
        // Box spans the width minus padding on each side, vertically centered, with height from
        // the ratio; e.g. 1080 wide, 40 padding, ratio 1 gives a 1000x1000 box.
        float clipHeight = (viewWidth - clipPadding * 2f) / this.clipRatio;
        clipRect.left = clipPadding;
        clipRect.top = h / 2 - clipHeight / 2;
        clipRect.right = w - clipPadding;
        clipRect.bottom = clipRect.top + clipHeight;
        clipPath.reset();
        clipPath.addRoundRect(clipRect, clipRadius, clipRadius, Path.Direction.CCW);
        // Refitting on every size change discards any user pan or zoom.
        fitBitmap();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = DRAG;
                // Moves are applied to a snapshot taken at touch start, so each frame computes the
                // total offset from the start rather than accumulating deltas.
                savedMatrix.set(baseMatrix);
                lastPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = ZOOM;
                // A second finger restarts from the current matrix, keeping any drag done so far.
                savedMatrix.set(baseMatrix);
                oldDistance = getSpacing(event);
                getMidPoint(midPoint, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    baseMatrix.set(savedMatrix);
                    float dx = event.getX() - lastPoint.x;
                    float dy = event.getY() - lastPoint.y;
                    baseMatrix.postTranslate(dx, dy);
                } else if (touchMode == ZOOM) {
                    float newDist = getSpacing(event);
                    float scale = newDist / oldDistance;
                    baseMatrix.set(savedMatrix);
                    baseMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting any finger ends the gesture and triggers the spring-back, even if one finger
            // is still down.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = NONE;
                adjustToClipBox();
                break;
        }
        postInvalidate();
        return true;
    }

    private float getSpacing(MotionEvent event) {
        try {
            // A missing second pointer throws; falling back to 1 avoids a divide by zero in the
            // zoom ratio.
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } catch (Exception e) {
        }
        return 1f;
    }

    private void getMidPoint(PointF point, MotionEvent event) {
        try {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The final matrix is applied immediately; drawing then replays from the start matrix with
     * linear per-ms steps until animDuration elapses. Unchanged input starts nothing.
     */
    private void animateTo(float translateX, float translateY, float scaleFactor, float pivotX, float pivotY) {
        if (translateX != 0 || translateY != 0 || scaleFactor != 1) {
            animDx = translateX / animDuration;
            animDy = translateY / animDuration;
            animScaleStep = 1;
            if (scaleFactor != 1) {
                animScaleStep = (scaleFactor - 1) / animDuration;
            }
            animStartMatrix.set(baseMatrix);
            locked = true;
            animating = true;
            animStartTime = System.currentTimeMillis();
            baseMatrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);
            baseMatrix.postTranslate(translateX, translateY);
        }
    }

    private void resetAnimation() {
        animating = false;
        locked = false;
        animMatrix.reset();
        animStartMatrix.reset();
    }

    private void drawAnimation(Canvas canvas) {
        if (animating) {
            animMatrix.set(animStartMatrix);
            long ts = System.currentTimeMillis() - animStartTime;
            if (ts <= animDuration) {
                if (animScaleStep != 1) {
                    // Scale grows linearly to scaleFactor; e.g. factor 1.3 over 130 ms gives a
                    // step of about 0.0023 per ms.
                    float scale = 1 + ts * animScaleStep;
                    animMatrix.postScale(scale, scale, animPivot.x, animPivot.y);
                }
                float dx = ts * animDx;
                float dy = ts * animDy;
                animMatrix.postTranslate(dx, dy);
                canvas.drawBitmap(bitmap, animMatrix, null);
                invalidate();
            } else {
                resetAnimation();
                canvas.drawBitmap(bitmap, baseMatrix, null);
            }
        } else {
            canvas.drawBitmap(bitmap, baseMatrix, null);
        }
    }

    // 松手后限制最大缩放，并让图片回弹到铺满裁剪框
    private void adjustToClipBox() {

        float additionScale = 1f;
        boolean scaling = false;

        // Uses scale as last synced by onDraw, i.e. before the release is processed.
        if (scale > maxScale) {
            additionScale = maxScale / scale;
            scaling = true;
        }

        syncMatrixValues();

        animPivot.set(transX + scaledWidth / 2, transY + scaledHeight / 2);

        float newTransX = 0, newTransY = 0;
        if (scaling) {
            Matrix tmpMatrix = new Matrix();
            tmpMatrix.set(baseMatrix);
            tmpMatrix.postScale(additionScale, additionScale, midPoint.x, midPoint.y);
            tmpMatrix.getValues(matrixValues);
            transX = matrixValues[2];
            transY = matrixValues[5];
            scale = matrixValues[0];
            scaledWidth = bitmap.getWidth() * scale;
            scaledHeight = bitmap.getHeight() * scale;
            bitmapLeft = viewWidth / 2 - scaledWidth / 2;
            bitmapTop = viewHeight / 2 - scaledHeight / 2;
            // Offset that keeps the over-zoomed bitmap's center where the pinch-centered rescale
            // puts it, expressed relative to animPivot.
            newTransX = transX + scaledWidth / 2 - animPivot.x;
            newTransY = transY + scaledHeight / 2 - animPivot.y;
        }

        float widthRatio = clipRect.width() * 1.f / scaledWidth;
        float heightRatio = clipRect.height() * 1.f / scaledHeight;
        float scaleRatio = Math.max(widthRatio, heightRatio);
        // If the bitmap cannot cover the box, it is scaled up and its center moved to the box
        // center instead of being edge-aligned.
        if (scaleRatio > 1f) {
            animateTo(clipRect.centerX() - animPivot.x, clipRect.centerY() - animPivot.y, scaleRatio, animPivot.x, animPivot.y);
        } else {
            float l = transX - clipRect.left;
            float t = transY - clipRect.top;

            float ch = clipRect.height();
            float cw = clipRect.width();

            float targetTransX = 0f;
            float targetTransY = 0f;

            // l > 0 or t > 0 means a gap at the box's left or top edge; those edges are pulled
            // flush, and the far edges are pulled in when the bitmap ends short of them. A
            // dimension smaller than the box is centered on it instead.
            if (l > 0) {
                if (t < 0) {
                    targetTransX = -l;
                    targetTransY = Math.max(ch - (t + scaledHeight), 0f);
                    if (scaledHeight < ch) {
                        targetTransY = -(t + (scaledHeight - ch) / 2);
                    }
                    if (scaledWidth < cw) {
                        targetTransX = -(l + (scaledWidth - cw) / 2);
                    }

                    animateTo(targetTransX + newTransX, targetTransY + newTransY, additionScale, animPivot.x, animPivot.y);
                } else {
                    targetTransX = -l;
                    targetTransY = -t;

                    if (scaledHeight < ch) {
                        targetTransY = -(t + (scaledHeight - ch) / 2);
                    }
                    if (scaledWidth < cw) {
                        targetTransX = -(l + (scaledWidth - cw) / 2);
                    }

                    animateTo(targetTransX + newTransX, targetTransY + newTransY, additionScale, animPivot.x, animPivot.y);
                }
            } else {
                if (t < 0) {
                    targetTransX = Math.max(cw - (l + scaledWidth), 0f);
                    targetTransY = Math.max(ch - (t + scaledHeight), 0f);

                    if (scaledHeight < ch) {
                        targetTransY = -(t + (scaledHeight - ch) / 2);
                    }
                    if (scaledWidth < cw) {
                        targetTransX = -(l + (scaledWidth - cw) / 2);
                    }

                    animateTo(targetTransX + newTransX, targetTransY + newTransY, additionScale, animPivot.x, animPivot.y);
                } else {
                    targetTransX = Math.max(cw - (l + scaledWidth), 0f);
                    targetTransY = -t;
                    if (scaledHeight < ch) {
                        targetTransY = -(t + (scaledHeight - ch) / 2);
                    }

                    animateTo(targetTransX + newTransX, targetTransY + newTransY, additionScale, animPivot.x, animPivot.y);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        syncMatrixValues();

        drawAnimation(canvas);

        canvas.save();
        // Only the area outside the rounded box is masked; a maskColor of 0 leaves it unmasked.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        if (maskColor != 0) {
            canvas.drawColor(maskColor);
        }
        canvas.restore();

        canvas.drawRoundRect(clipRect, clipRadius, clipRadius, borderPaint);

        super.onDraw(canvas);
    }

    public RectF getCropRect() {
        // The live rect is returned, not a copy; changes by the caller alter the view's box.
        return clipRect;
    }

    public float getBitmapScale() {
        return scale;
    }

    public Matrix getBitmapMatrix() {
        return baseMatrix;
    }

    /**
     * Box setters take effect at the next size change, which recomputes clipRect and clipPath;
     * setting them after layout does not redraw the box.
     */
    public void setClipBoxPadding(int padding) {
        this.clipPadding = padding;
    }

    public void setClipBoxRadius(float radius) {
        this.clipRadius = radius;
    }

    public void setClipBoxRatio(float width) {
        this.clipRatio = width;
    }

    public void setClipBoxWidth(int width) {
        this.borderWidth = width;
        if (this.borderPaint != null) {
            this.borderPaint.setStrokeWidth(borderWidth);
        }
    }
}
