/*
 * Shows a bitmap under a translucent mask with a rounded crop box cut out, lets one finger drag it
 * and two fingers pinch it, and on release animates it back so it covers the box and pulls zoom
 * past three times the fitted scale back. onSizeChanged builds the box, centered vertically,
 * spanning the view width minus padding and as tall as that width divided by the ratio, then fits
 * the bitmap, so a bitmap set before layout is only stored until then. drawMatrix holds position
 * and scale; onDraw re-reads translation and scale from it on every frame, and the activity takes
 * that matrix, the scale and the box to redo the crop off-screen. Touches are refused while a
 * snap-back animation runs. Members suffixed 2, and the fields they use such as baseMatrix,
 * clipRect, hasSize and maskColor, repeat the same logic on separate state.
 */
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

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.utils.ResourceUtils;

/**
 * 头像裁剪View
 */
public class OpenAccountPhotoCropView extends View {

    private Bitmap bitmap; // 原pic

    /**
     * Left edge the scaled bitmap would have if centered in the view; the drawn position is
     * translateX.
     */
    private float bitmapLeft; // pic左上x位置

    private float bitmapTop; // pic左上y位置

    /**
     * Copy of drawMatrix's MTRANS_X as of the last syncFromMatrix.
     */
    private float translateX; // pic x平移位置（相对view）

    private float translateY; // pic y平移位置（相对view）

    private float scaledWidth; // pic 缩放完成的宽度

    private float scaledHeight; // pic 缩放完成的高度

    private float[] matrixValues = new float[9]; // matrix 9个值

    private Matrix drawMatrix = new Matrix(); // view当前大小的矩阵，通过它进行draw

    private Matrix savedMatrix = new Matrix(); // 触碰前的矩阵位置

    private int viewWidth; // view整体的宽度

    private int viewHeight; // view整体的高度

    private PointF center = new PointF(); // 对应view的中点

    private PointF lastTouch = new PointF(); // 最后触碰位置

    private PointF midPoint = new PointF(); // 两点相触时的中点

    private float oldDistance = 1f; // 旧的两点间距离

    /**
     * Uniform scale read from drawMatrix's MSCALE_X, which holds the whole scale because
     * drawMatrix only ever gets equal x/y scales and translations; adjustToCropRect and
     * getBitmapScale read it.
     */
    private float scale = 1f; // 当前缩放倍数

    /**
     * maxScale is this factor times the fit scale; for example, a fit scale of 2 allows zoom up to
     * 6.
     */
    private final int MAX_ZOOM_FACTOR = 3;

    private float maxScale = 1f; // 最大缩放倍数

    private float minScale; // 最小缩放倍数，等比下填充剪切框，保证裁剪正常

    /**
     * Set once onSizeChanged has run; until then setBitmap only stores the bitmap.
     */
    private boolean sizeReady = false;

    private boolean animating = false; // 是否在做切边过渡动画

    private Matrix animStartMatrix = new Matrix(); // 初始状态的matrix

    private Matrix animMatrix = new Matrix(); // 用来作画

    private PointF animPivot = new PointF(); // 缩放中心

    private long animStartTime = -1; // 切边回弹动画开始时间

    /**
     * Snap-back length in milliseconds; animDx, animDy and animScaleStep are per-millisecond rates
     * over it.
     */
    private long animDuration = 130; // 切边回弹动画持续时间

    /**
     * A value of 1 tells drawScroll there is no scaling; otherwise it is (target − 1) / duration,
     * so a target of 1.3 gives about 0.0023 per ms and a factor of 1.15 after 65 ms.
     */
    private float animScaleStep; // 缩放 单位 时间 的step

    private float animDx, animDy; // 切边回弹 单位时间 的step

    private int touchMode = NONE; // 当前触碰模式：NONE：无触碰，DRAG：单点触碰，ZOOM：双点触碰

    private boolean locked = false; // 是否锁住不能处理touchEvent

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 绘制边框用画笔

    /**
     * Default stroke; initAttrs replaces it with 0 when attributes are present but the width
     * attribute is not.
     */
    private int borderWidth = 2; // 边框宽度

    /**
     * Gap in pixels between each side of the view and the box.
     */
    private int cropPadding = 0;

    private float cropRadius = 0f;
    private int overlayColor = 0;

    /**
     * Box width over box height; the box height is (view width − 2 × padding) / ratio.
     */
    private float cropRatio = 1f;

    /**
     * Rounded box outline, rebuilt on each size change; onDraw clips with it to mask everything
     * outside the box.
     */
    private Path clipPath = new Path();
    private RectF cropRect = new RectF();

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * The fields from here on mirror those above for the suffixed methods: lastPoint for
     * lastTouch, hasSize for sizeReady, transX/Y for translateX/Y, baseMatrix for drawMatrix, and
     * the clip fields for the crop fields.
     */
    private PointF lastPoint = new PointF();
    private boolean hasSize = false;
    private float transX, transY;
    private Matrix baseMatrix = new Matrix();
    private PointF centerPoint = new PointF();
    private final int maxScaleFactor = 3;
    private int clipPadding = 0;
    private float clipRadius = 0.0f;
    private int maskColor = 0;
    private float clipRatio = 1.0f;
    private RectF clipRect = new RectF();

    public OpenAccountPhotoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    /**
     * Without an AttributeSet only the paint setup and layer type apply; the fields keep their
     * defaults.
     */
    public OpenAccountPhotoCropView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    /**
     * A null or recycled bitmap, or one set before layout, is stored without fitting for now;
     * onSizeChanged fits it later.
     */
    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
        if (bitmap != null && !bitmap.isRecycled() && sizeReady) {
            fitBitmap();
        }
    }

    /**
     * Counterpart of setBitmap using hasSize and fitBitmap2.
     */
    public void setBitmap2(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (this.bitmap != null && !this.bitmap.isRecycled() && hasSize) {
            fitBitmap2();
        }
    }

    private void initAttrs(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.OpenAccountPhotoCropView);
            cropPadding = a.getDimensionPixelOffset(R.styleable.OpenAccountPhotoCropView_account_crop_padding, 0);
            borderWidth = a.getDimensionPixelOffset(R.styleable.OpenAccountPhotoCropView_account_crop_width, 0);
            // Without the color attribute the mask is translucent black; a color of 0 turns the
            // mask off in onDraw.
            overlayColor = a.getColor(R.styleable.OpenAccountPhotoCropView_account_crop_color, Color.parseColor("#99000000"));
            cropRadius = a.getDimensionPixelOffset(R.styleable.OpenAccountPhotoCropView_account_crop_radius, 0);
            // The ratio comes from two dimension attributes whose units cancel: 300dp wide and
            // 400dp high give 0.75. Each side defaults to 1 px when unset.
            cropRatio = a.getDimensionPixelOffset(R.styleable.OpenAccountPhotoCropView_account_crop_rect_width, 1) * 1f / a.getDimensionPixelOffset(R.styleable.OpenAccountPhotoCropView_account_crop_rect_height, 1);
            a.recycle();
        }

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        // setLayerType exists from API 11, hence the version check; the view then draws in a
        // software layer, where onDraw does its clipPath masking.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as initAttrs, but it resolves the styleable and each index by name; an attribute whose
     * index is not found leaves its field unchanged.
     */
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
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets drawMatrix, dropping any pan or zoom, and scales the bitmap to fill the view width or
     * the box height, whichever needs more, then centers it. Example: a 1080x1920 view, a
     * 1080x1080 box and a 720x540 bitmap give a width scale of 1.5 and a box-height scale of 2, so
     * the scale is 2 and the bitmap is 1440x1080 at (-180, 420), exactly covering the box
     * vertically; maxScale becomes 6.
     */
    private void fitBitmap() {
        if (bitmap == null) {
            return;
        }
        drawMatrix.reset();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float hScale = viewWidth * 1.0f / bitmapWidth;
        float vScale = viewHeight * 1.0f / bitmapHeight;
        // The box height replaces the view height, so a wide image covers the box without filling
        // the whole view; the width check uses the full view width, which is at least the box
        // width.
        if (cropRect != null && cropRect.height() > 0) {
            vScale = cropRect.height() * 1.0f / bitmapHeight;
        }
        float scale = Math.max(hScale, vScale);
        maxScale = MAX_ZOOM_FACTOR * scale;
        center.set(viewWidth / 2, viewHeight / 2);
        minScale = scale;
        drawMatrix.postScale(scale, scale);
        scaledWidth = bitmap.getWidth() * scale;
        scaledHeight = bitmap.getHeight() * scale;
        bitmapLeft = viewWidth / 2 - scaledWidth / 2;
        bitmapTop = viewHeight / 2 - scaledHeight / 2;
        drawMatrix.postTranslate(bitmapLeft, bitmapTop);
        postInvalidate();
    }

    /**
     * Counterpart of fitBitmap on baseMatrix, clipRect and centerPoint.
     */
    private void fitBitmap2() {

        if (bitmap == null) {
            return;
        }

        baseMatrix.reset();

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float widthScale = viewWidth * 1.f / bitmapWidth;
        float heightScale = viewHeight * 1.f / bitmapHeight;
        if (clipRect != null && clipRect.height() > 0) {
            heightScale = clipRect.height() * 1.f / bitmapHeight;
        }
        float scale = Math.max(widthScale, heightScale);
        maxScale = maxScaleFactor * scale;

        centerPoint.set(viewWidth / 2, viewHeight / 2);
        minScale = scale;
        baseMatrix.postScale(scale, scale);
        scaledWidth = bitmap.getWidth() * scale;
        scaledHeight = bitmap.getHeight() * scale;
        bitmapLeft = viewWidth / 2 - scaledWidth / 2;
        bitmapTop = viewHeight / 2 - scaledHeight / 2;
        baseMatrix.postTranslate(bitmapLeft, bitmapTop);
        postInvalidate();
    }

    /**
     * Refreshes the cached translation and scale from drawMatrix and recomputes the scaled size;
     * it needs a non-null bitmap.
     */
    private void syncFromMatrix() {
        drawMatrix.getValues(matrixValues);
        translateX = matrixValues[Matrix.MTRANS_X]; // pic 当前左上x位置
        translateY = matrixValues[Matrix.MTRANS_Y]; // pic 当前左上y位置
        scale = matrixValues[Matrix.MSCALE_X]; // 每次改变scale倍数
        scaledWidth = bitmap.getWidth() * scale; // 每次改变scaledWidth
        scaledHeight = bitmap.getHeight() * scale; // 每次改变scaledHeight
        bitmapLeft = viewWidth / 2 - scaledWidth / 2;
        bitmapTop = viewHeight / 2 - scaledHeight / 2;
    }

    /**
     * Counterpart of syncFromMatrix, reading baseMatrix into transX, transY and scale.
     */
    private void syncMatrixValues() {
        baseMatrix.getValues(matrixValues);
        transX = matrixValues[Matrix.MTRANS_X];
        transY = matrixValues[Matrix.MTRANS_Y];
        scale = matrixValues[Matrix.MSCALE_X];
        scaledWidth = bitmap.getWidth() * scale;
        scaledHeight = bitmap.getHeight() * scale;
        bitmapLeft = viewWidth / 2 - scaledWidth / 2;
        bitmapTop = viewHeight / 2 - scaledHeight / 2;
    }

    /**
     * Example: w 1080, h 1920, padding 40 and ratio 1 give a box from (40, 460) to (1040, 1460),
     * height 1000. The bitmap is refitted on every size change, dropping any pan or zoom.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        sizeReady = true;
        viewWidth = w;
        viewHeight = h;

        float cropHeight = (viewWidth - cropPadding * 2) / cropRatio;
        cropRect.left = cropPadding;
        cropRect.top = h / 2 - cropHeight / 2;
        cropRect.right = w - cropPadding;
        cropRect.bottom = cropRect.top + cropHeight;

        clipPath.reset();
        clipPath.addRoundRect(cropRect, cropRadius, cropRadius, Path.Direction.CCW);

        fitBitmap();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Counterpart of onSizeChanged, building clipRect from clipPadding and clipRatio and then
     * calling fitBitmap2.
     */
    protected void onSizeChanged2(int w, int h, int oldw, int oldh) {
        hasSize = true;
        viewWidth = w;
        viewHeight = h;
        float clipHeight = (viewWidth - clipPadding * 2f) / this.clipRatio;
        clipRect.left = clipPadding;
        clipRect.top = h / 2 - clipHeight / 2;
        clipRect.right = w - clipPadding;
        clipRect.bottom = clipRect.top + clipHeight;
        clipPath.reset();
        clipPath.addRoundRect(clipRect, clipRadius, clipRadius, Path.Direction.CCW);
        fitBitmap2();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Each move is applied to savedMatrix from the gesture start rather than added to the last
     * frame, so small errors do not build up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //  动画过渡到CropRect时 没法手动调整位置
        if (locked) {
            // Returning false on the down event makes the view miss the rest of that gesture.
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A drag measures offsets from this start point against the matrix saved here.
                touchMode = DRAG;
                savedMatrix.set(drawMatrix);
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to zoom and restarts from the current matrix, so the
                // pan done so far is kept.
                touchMode = ZOOM;
                savedMatrix.set(drawMatrix);
                oldDistance = spacing(event);
                midPoint(midPoint, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    drawMatrix.set(savedMatrix);
                    float dx = event.getX() - lastTouch.x; // 移动距离
                    float dy = event.getY() - lastTouch.y;
                    drawMatrix.postTranslate(dx, dy);
                } else if (touchMode == ZOOM) {
                    float newDistance = spacing(event);
                    drawMatrix.set(savedMatrix);
                    float scale = newDistance / oldDistance; // 缩放倍数
                    // Example: fingers 200 px apart at the start and 300 px apart now give 1.5x
                    // about the midpoint captured at pointer-down.
                    drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);// 围绕中间点缩放
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting any finger ends the gesture; a finger still down is ignored until a new
            // ACTION_DOWN, since moves in NONE mode do nothing.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = NONE;
                adjustToCropRect();
                break;
            default:
                break;
        }
        postInvalidate();
        return true;
    }

    /**
     * Counterpart of onTouchEvent on baseMatrix and lastPoint, ending in adjustToClipBox.
     */
    public boolean onTouchEvent2(MotionEvent event) {
        if (locked) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = DRAG;
                savedMatrix.set(baseMatrix);
                lastPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = ZOOM;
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
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = NONE;
                adjustToClipBox();
                break;
        }
        postInvalidate();
        return true;
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        float x = 0;
        float y = 0;
        try {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        } catch (Exception e) {
            // If reading the second pointer throws, 1 is returned rather than 0, which keeps the
            // divisor of the zoom ratio nonzero.
            return 1f;
        }
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Counterpart of spacing, with the same fallback of 1.
     */
    private float getSpacing(MotionEvent event) {
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } catch (Exception e) {
        }
        return 1f;
    }

    // 两点中点
    private void midPoint(PointF point, MotionEvent event) {
        try {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        } catch (Exception e) {
            // On failure the point keeps its previous value.
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of midPoint.
     */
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
     * Commits the final transform to drawMatrix at once and records the start matrix; drawScroll
     * then shows a linear blend from start to end over animDuration ms. A request that changes
     * nothing returns early, so the view does not lock. Example: dx of -200 gives animDx of about
     * -1.54 px per ms, or -100 px after 65 ms.
     */
    private void startScroll(float dx, float dy, float scale, float cx, float cy) {
        if (dx == 0f && dy == 0f && scale == 1f) {
            return;
        }
        animDx = dx / animDuration;
        animDy = dy / animDuration;
        animScaleStep = 1;
        if (scale != 1) {
            animScaleStep = (scale - 1) / animDuration;
        }

        animStartMatrix.set(drawMatrix);

        locked = true;
        animating = true;
        animStartTime = System.currentTimeMillis();
        // Scales before translating, the same order drawScroll uses, so the last animated frame
        // matches drawMatrix.
        drawMatrix.postScale(scale, scale, cx, cy);
        drawMatrix.postTranslate(dx, dy);
    }

    /**
     * Counterpart of startScroll on baseMatrix.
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

    /**
     * Unlocks touch and clears both animation matrices once the snap-back time is up.
     */
    private void stopScroll() {
        animating = false;
        locked = false;
        animMatrix.reset();
        animStartMatrix.reset();
    }

    /**
     * Same as stopScroll; drawAnimation calls this one.
     */
    private void resetAnimation() {
        animating = false;
        locked = false;
        animMatrix.reset();
        animStartMatrix.reset();
    }

    /**
     * Draws the bitmap at drawMatrix or, during a snap-back, at the start matrix advanced by the
     * elapsed time; invalidate keeps frames coming until the time runs out.
     */
    private void drawScroll(Canvas canvas) {
        if (animating) {
            animMatrix.set(animStartMatrix);
            long curTime = System.currentTimeMillis();
            long deltaTime = curTime - animStartTime;
            // Past the duration drawMatrix already holds the end state, so it is drawn directly.
            if (deltaTime > animDuration) {
                stopScroll();
                canvas.drawBitmap(bitmap, drawMatrix, null);
            } else {
                // 根据当前时间算移动值
                if (animScaleStep != 1) {
                    float curScale = 1 + animScaleStep * deltaTime;
                    animMatrix.postScale(curScale, curScale, animPivot.x, animPivot.y);
                }
                float dx = deltaTime * animDx;
                float dy = deltaTime * animDy;
                animMatrix.postTranslate(dx, dy);
                canvas.drawBitmap(bitmap, animMatrix, null);
                invalidate();
            }
        } else {
            canvas.drawBitmap(bitmap, drawMatrix, null);
        }
    }

    /**
     * Counterpart of drawScroll using baseMatrix and resetAnimation.
     */
    private void drawAnimation(Canvas canvas) {
        if (animating) {
            animMatrix.set(animStartMatrix);
            long ts = System.currentTimeMillis() - animStartTime;
            if (ts <= animDuration) {
                if (animScaleStep != 1) {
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

    /**
     * Runs on release: it caps zoom at maxScale, makes the bitmap cover the box, and pulls in any
     * edge that leaves a gap inside the box, all through a single startScroll.
     */
    private void adjustToCropRect() {
        // Nothing to adjust while no bitmap is set.
        if (bitmap == null) {
            return;
        }
        boolean hasScale = false;
        float scaleRate = 1f; // 缩放倍数
        // scale still holds the value from the last onDraw sync; for example, 8 against a max of 6
        // gives a rate of 0.75.
        if (scale > maxScale) {
            scaleRate = maxScale / scale;
            hasScale = true;
        }
        syncFromMatrix();

        // The pivot is the bitmap's current center; startScroll scales about it.
        animPivot.set(translateX + scaledWidth / 2, translateY + scaledHeight / 2);// 现中点
        float dx = 0f;
        float dy = 0f; // 添加缩放中心位移
        // Scaling about the pinch midpoint would also move the center, so that center shift is
        // computed here and added to the later translation as dx, dy. The translation and size are
        // replaced with the capped ones, so the edge checks below use them.
        if (hasScale) {
            // 缩放不要把中点动
            Matrix tempMatrix = new Matrix();
            tempMatrix.set(drawMatrix);
            tempMatrix.postScale(scaleRate, scaleRate, midPoint.x, midPoint.y);
            tempMatrix.getValues(matrixValues);

            translateX = matrixValues[Matrix.MTRANS_X]; // pic 当前左上x位置
            translateY = matrixValues[Matrix.MTRANS_Y]; // pic 当前左上y位置
            scale = matrixValues[Matrix.MSCALE_X];
            scaledWidth = bitmap.getWidth() * scale;
            scaledHeight = bitmap.getHeight() * scale;
            bitmapLeft = viewWidth / 2 - scaledWidth / 2;
            bitmapTop = viewHeight / 2 - scaledHeight / 2;
            dx = translateX + scaledWidth / 2 - animPivot.x;
            dy = translateY + scaledHeight / 2 - animPivot.y;
        }

        float scaleX = cropRect.width() * 1f / scaledWidth;
        float scaleY = cropRect.height() * 1f / scaledHeight;
        // pic填充不满CropRect 等比拉伸到刚好填充 避免在截取过程中填充不满的问题
        float scale = Math.max(scaleX, scaleY);
        // Example: a 1000x1000 box over an 800x600 bitmap gives ratios 1.25 and 1.67, so the
        // bitmap zooms by 1.67 to 1333x1000 about its center and that center moves onto the box
        // center.
        if (scale > 1f) {
            startScroll(cropRect.centerX() - animPivot.x, cropRect.centerY() - animPivot.y, scale, animPivot.x, animPivot.y);
            return;
        }

        // 防止偏移到边界 pic.width !> cropRect.width
        float cropLeftOffset = translateX - cropRect.left;
        float cropTopOffset = translateY - cropRect.top;
        float cropHeight = cropRect.height();
        float cropWidth = cropRect.width();
        // A positive left offset means a gap at the box's left, so the bitmap moves left by it;
        // otherwise any positive gap at the right is closed, and the same holds vertically.
        // Example: a box at (40, 420), 1000x1000, with a bitmap at (100, 300), 1500x1200: the left
        // offset 60 moves it 60 px left, and the bottom gap 1000 − (−120 + 1200) is negative, so
        // there is no vertical move.
        if (cropLeftOffset > 0) {
            if (cropTopOffset < 0) {
                float translateDeltaX = -cropLeftOffset;
                float translateDeltaY = Math.max(cropHeight - (cropTopOffset + scaledHeight), 0);
                // A bitmap shorter than the box is centered on it instead; for example, an offset
                // of 50, a height of 900 and a box of 1000 give a move of 0.
                if (scaledHeight < cropHeight) {
                    translateDeltaY = -(cropTopOffset + ((scaledHeight - cropHeight) / 2));
                }
                if (scaledWidth < cropWidth) {
                    translateDeltaX = -(cropLeftOffset + ((scaledWidth - cropWidth) / 2));
                }
                startScroll(translateDeltaX + dx, translateDeltaY + dy, scaleRate, animPivot.x, animPivot.y);
            } else {
                float translateDeltaX = -cropLeftOffset;
                float translateDeltaY = -cropTopOffset;
                if (scaledHeight < cropHeight) {
                    translateDeltaY = -(cropTopOffset + ((scaledHeight - cropHeight) / 2));
                }
                if (scaledWidth < cropWidth) {
                    translateDeltaX = -(cropLeftOffset + ((scaledWidth - cropWidth) / 2));
                }
                startScroll(translateDeltaX + dx, translateDeltaY + dy, scaleRate, animPivot.x, animPivot.y);
            }
        } else {
            if (cropTopOffset < 0) {
                float translateDeltaX = Math.max(cropWidth - (cropLeftOffset + scaledWidth), 0);
                float translateDeltaY = Math.max(cropHeight - (cropTopOffset + scaledHeight), 0);
                if (scaledHeight < cropHeight) {
                    translateDeltaY = -(cropTopOffset + ((scaledHeight - cropHeight) / 2));
                }
                if (scaledWidth < cropWidth) {
                    translateDeltaX = -(cropLeftOffset + ((scaledWidth - cropWidth) / 2));
                }
                startScroll(translateDeltaX + dx, translateDeltaY + dy, scaleRate, animPivot.x, animPivot.y);
            } else {
                float translateDeltaX = Math.max(cropWidth - (cropLeftOffset + scaledWidth), 0);
                float translateDeltaY = -cropTopOffset;
                if (scaledHeight < cropHeight) {
                    translateDeltaY = -(cropTopOffset + ((scaledHeight - cropHeight) / 2));
                }
                startScroll(translateDeltaX + dx, translateDeltaY + dy, scaleRate, animPivot.x, animPivot.y);
            }
        }
    }

    // 松手后限制最大缩放，并让图片回弹到铺满裁剪框
    private void adjustToClipBox() {
        // Same steps as adjustToCropRect, on baseMatrix, transX/Y and clipRect, finishing with
        // animateTo.
        if (bitmap == null) {
            return;
        }

        float additionScale = 1f;
        boolean scaling = false;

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
            transX = matrixValues[Matrix.MTRANS_X];
            transY = matrixValues[Matrix.MTRANS_Y];
            scale = matrixValues[Matrix.MSCALE_X];
            scaledWidth = bitmap.getWidth() * scale;
            scaledHeight = bitmap.getHeight() * scale;
            bitmapLeft = viewWidth / 2 - scaledWidth / 2;
            bitmapTop = viewHeight / 2 - scaledHeight / 2;
            newTransX = transX + scaledWidth / 2 - animPivot.x;
            newTransY = transY + scaledHeight / 2 - animPivot.y;
        }

        float widthRatio = clipRect.width() * 1.f / scaledWidth;
        float heightRatio = clipRect.height() * 1.f / scaledHeight;
        float scaleRatio = Math.max(widthRatio, heightRatio);
        if (scaleRatio > 1f) {
            animateTo(clipRect.centerX() - animPivot.x, clipRect.centerY() - animPivot.y, scaleRatio, animPivot.x, animPivot.y);
        } else {
            float l = transX - clipRect.left;
            float t = transY - clipRect.top;

            float ch = clipRect.height();
            float cw = clipRect.width();

            float targetTransX = 0f;
            float targetTransY = 0f;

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

    /**
     * Draws the bitmap, masks everything outside clipPath with the overlay color, then draws the
     * border on top; save and restore confine the DIFFERENCE clip to the mask, so the border is
     * not clipped.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // Refreshes the translation and scale that the activity reads through getBitmapScale when
        // cropping.
        syncFromMatrix();
        drawScroll(canvas);
        canvas.save();
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        if (overlayColor != 0)
            canvas.drawColor(overlayColor);
        canvas.restore();
        canvas.drawRoundRect(cropRect, cropRadius, cropRadius, borderPaint);
        super.onDraw(canvas);
    }

    /**
     * Counterpart of onDraw using baseMatrix, maskColor and clipRect.
     */
    protected void onDraw2(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        syncMatrixValues();

        drawAnimation(canvas);

        canvas.save();
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        if (maskColor != 0) {
            canvas.drawColor(maskColor);
        }
        canvas.restore();

        canvas.drawRoundRect(clipRect, clipRadius, clipRadius, borderPaint);

        super.onDraw(canvas);
    }

    /**
     * Returns the view's own RectF, not a copy.
     */
    public RectF getCropRect() {
        return cropRect;
    }

    public RectF getCropRect2() {
        return clipRect;
    }

    /**
     * Scale as of the last syncFromMatrix, which runs in onDraw and on release.
     */
    public float getBitmapScale() {
        return scale;
    }

    /**
     * Returns the same field as getBitmapScale.
     */
    public float getBitmapScale2() {
        return scale;
    }

    /**
     * Returns the live drawMatrix, not a copy.
     */
    public Matrix getBitmapMatrix() {
        return drawMatrix;
    }

    public Matrix getBitmapMatrix2() {
        return baseMatrix;
    }

    /**
     * Only stored; the box and clipPath pick it up at the next onSizeChanged, so it must be set
     * before layout to show.
     */
    public void setClipBoxPadding(int padding) {
        cropPadding = padding;
    }

    public void setClipBoxPadding2(int padding) {
        this.clipPadding = padding;
    }

    /**
     * clipPath picks this up only at the next onSizeChanged, but onDraw uses it for the border
     * right away.
     */
    public void setClipBoxRadius(float radius) {
        cropRadius = radius;
    }

    public void setClipBoxRadius2(float radius) {
        this.clipRadius = radius;
    }

    /**
     * Width-to-height ratio; like the padding, it only shapes the box at the next onSizeChanged.
     */
    public void setClipBoxRatio(float ratio) {
        cropRatio = ratio;
    }

    public void setClipBoxRatio2(float width) {
        this.clipRatio = width;
    }

    /**
     * Unlike the other box setters, this updates the paint at once, so the change shows on the
     * next draw.
     */
    public void setClipBoxWidth(int width) {
        borderWidth = width;
        if (borderPaint != null) {
            borderPaint.setStrokeWidth(borderWidth);
        }
    }

    /**
     * Counterpart of setClipBoxWidth; both set the same borderWidth and paint.
     */
    public void setClipBoxWidth2(int width) {
        this.borderWidth = width;
        if (this.borderPaint != null) {
            this.borderPaint.setStrokeWidth(borderWidth);
        }
    }

}
