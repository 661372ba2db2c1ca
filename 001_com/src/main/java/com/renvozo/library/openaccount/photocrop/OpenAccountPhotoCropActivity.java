/*
 * Runs a crop screen for one image. The caller passes a file path, and LoadBitmapTask decodes it
 * off the main thread, downscaled to fit 720x720, and hands it to OpenAccountPhotoCropView.
 * Confirming starts CropTask, which redraws the part of the bitmap under the view's crop box into
 * a new bitmap at most 720 px wide and saves it as JPEG at the CropFilePaths crop path. The
 * decoded bitmap sits in a field that the load task writes and the crop task reads, so a crop only
 * produces output after a successful load. Optional box settings arrive as an openAccountCropExtra
 * and are pushed into the view in onCreate, before its first layout. Cancel, a failed load or a
 * failed save all close the screen without RESULT_OK, and members ending in 2 repeat the same
 * flow, resolving layout and view IDs by name through ResourceUtils and keeping their own task,
 * dialog and temp-path fields.
 */
package com.renvozo.library.openaccount.photocrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.photocrop.util.CropFilePaths;
import com.renvozo.library.openaccount.photocrop.widget.OpenAccountPhotoCropView;
import com.renvozo.library.openaccount.utils.BitmapUtils;
import com.renvozo.library.openaccount.utils.FileUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.LoadingDialog;

import java.io.File;

/**
 * 头像裁剪Activity
 */
public class OpenAccountPhotoCropActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Intent extra key for the source image path; start2 writes the same literal, so both
     * launchers are read by the same getStringExtra in onCreate.
     */
    private static final String ACCOUNT_PATH_ORI = "ACCOUNT_PATH_ORI";

    /**
     * Pixel bound used twice: as the decode limit for both dimensions of the source, and as the
     * largest width of the saved crop.
     */
    private static final int MAX_OUTPUT_WIDTH = 720;

    private OpenAccountPhotoCropView cropView;
    /**
     * Null when the launching intent carried no openAccountCropExtra; the view then keeps its XML
     * attributes or field defaults.
     */
    private openAccountCropExtra cropExtra;

    private String originalPath = "";

    /**
     * The load task only deletes this file and recreates it empty; decoding reads originalPath,
     * not this file.
     */
    private String compressedPath = "";

    /**
     * Where saveBitmap writes the JPEG; it is empty if CropFilePaths could not provide its
     * directory, in which case saveBitmap asks again.
     */
    private String cropPath = "";

    /**
     * Written on a worker thread in doInBackground, then read on the main thread in onPostExecute
     * and by the crop tasks' doInBackground.
     */
    private Bitmap bitmap;

    private LoadBitmapTask loadTask;
    private CropTask cropTask;

    private LoadingDialog loadingDialog;

    /**
     * Counterpart of compressedPath for the flow that uses onCreate2 and LoadImageTask.
     */
    private String tempPath = "";
    private LoadImageTask loadTask2;
    private CropImageTask cropTask2;
    private LoadingDialog progressDialog;

    /**
     * Launches the crop screen for a result; the caller's onActivityResult gets RESULT_OK only
     * after a crop was saved.
     */
    public static void start(Activity activity, String filePath, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountPhotoCropActivity.class);
        intent.putExtra(ACCOUNT_PATH_ORI, filePath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result carries no data; on RESULT_OK the cropped JPEG is at CropFilePaths.getCropPath.
     */
    public static void start2(Activity context, String filePath, int requestCode) {
        Intent i = new Intent(context, OpenAccountPhotoCropActivity.class);
        i.putExtra("ACCOUNT_PATH_ORI", filePath);
        context.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.openaccount_photo_crop_activity);
        // The extra is keyed by the class's simple name, so callers must use
        // openAccountCropExtra.class.getSimpleName() as the key; otherwise this is null.
        cropExtra = getIntent().getParcelableExtra(openAccountCropExtra.class.getSimpleName());
        // Must precede the load task, because its onPreExecute shows loadingDialog, which
        // initViews creates.
        initViews();
        cropPath = CropFilePaths.getCropPath(this);

        originalPath = getIntent().getStringExtra(ACCOUNT_PATH_ORI);
        compressedPath = CropFilePaths.getCompressedPath(this);
        loadTask = new LoadBitmapTask();
        // THREAD_POOL_EXECUTOR lets the decode run alongside other AsyncTasks instead of waiting
        // on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, originalPath);
    }

    /**
     * Same start-up as onCreate, but the layout and views are looked up by name via ResourceUtils
     * and the state goes into tempPath, loadTask2 and progressDialog.
     */
    protected void onCreate2(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "openaccount_photo_crop_activity"));

        cropExtra = getIntent().getParcelableExtra(openAccountCropExtra.class.getSimpleName());


        initViews2();

        cropPath = CropFilePaths.getCropPath(this);
        originalPath = getIntent().getStringExtra("ACCOUNT_PATH_ORI");
        tempPath = CropFilePaths.getCompressedPath(this);

        loadTask2 = new LoadImageTask();
        loadTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, originalPath);
    }

    private void initViews() {
        findViewById(R.id.account_crop_cancel).setOnClickListener(this);
        findViewById(R.id.account_crop_sure).setOnClickListener(this);
        cropView = (OpenAccountPhotoCropView) findViewById(R.id.pcv_crop_photo);
        // The setters only store values; the view builds its box in onSizeChanged, which comes
        // after onCreate, so these values shape the first layout.
        if (null != cropExtra) {
            cropView.setClipBoxPadding(cropExtra.padding);
            cropView.setClipBoxRadius(cropExtra.radius);
            cropView.setClipBoxRatio(cropExtra.ratio);
            cropView.setClipBoxWidth(cropExtra.width);
        }
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(this)
                .setCancelable(false)
                .setCanceledOnTouchOutside(true)
                .create();
    }

    private void initViews2() {
        findViewById(ResourceUtils.getViewId(this, "account_crop_cancel")).setOnClickListener(this);
        findViewById(ResourceUtils.getViewId(this, "account_crop_sure")).setOnClickListener(this);

        cropView = (OpenAccountPhotoCropView) findViewById(ResourceUtils.getViewId(this, "pcv_crop_photo"));
        if (cropExtra != null) {
            cropView.setClipBoxPadding(cropExtra.padding);
            cropView.setClipBoxRadius(cropExtra.radius);
            cropView.setClipBoxRatio(cropExtra.ratio);
            cropView.setClipBoxWidth(cropExtra.width);
        }

        progressDialog = new LoadingDialog.LoadingDialogBuilder(this)
                .setCancelable(false)
                .setCanceledOnTouchOutside(true)
                .create();
    }

    @Override
    public void onClick(View v) {
        // Cancel leaves any earlier crop file untouched and returns RESULT_CANCELED.
        if (v.getId() == R.id.account_crop_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.account_crop_sure) {
            if (cropView != null) {
                // Passes the view's box, current scale and display matrix; CropTask rebuilds the
                // on-screen placement from them to map bitmap pixels into the output.
                cropTask = new CropTask(cropView.getCropRect(), cropView.getBitmapScale(), cropView.getBitmapMatrix());
                cropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Same dispatch as onClick, comparing against IDs resolved by name and starting CropImageTask.
     */
    public void onClick2(View v) {

        if (v.getId() == ResourceUtils.getViewId(this, "account_crop_cancel")) {

            setResult(Activity.RESULT_CANCELED);
            finish();

        } else if (v.getId() == ResourceUtils.getViewId(this, "account_crop_sure")) {
            if (cropView != null) {

                cropTask2 = new CropImageTask(cropView.getCropRect(), cropView.getBitmapScale(), cropView.getBitmapMatrix());
                cropTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // With mayInterrupt true the worker is interrupted, and a cancelled AsyncTask skips
            // onPostExecute, so no finish or setResult runs after destroy.
            loadTask.cancel(true);
            loadTask = null;
        }
        if (cropTask != null) {
            cropTask.cancel(true);
            cropTask = null;
        }
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    protected void onDestroy2() {
        super.onDestroy();
        if (this.loadTask2 != null) {
            this.loadTask2.cancel(true);
            this.loadTask2 = null;
        }

        if (this.cropTask2 != null) {
            this.cropTask2.cancel(true);
            this.cropTask2 = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Deletes and recreates the file at compressedPath, then decodes the source downscaled to fit
     * 720x720. It closes the screen when decoding yields no usable bitmap.
     */
    private class LoadBitmapTask extends AsyncTask<String, Integer, Boolean> {
        String path;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // 如果在这个输出路径已经创建过文件则删除。
            if (new File(compressedPath).exists()) {
                FileUtils.deleteFile(compressedPath);
            }
            FileUtils.createFileIfNeeded(compressedPath);
            path = params[0];
            try {
                // Any exception is only printed; a throw leaves bitmap unchanged, and the result
                // rests entirely on the isBitmapAlive check below.
                bitmap = BitmapUtils.decodeBitmapFromPathScaled(path, MAX_OUTPUT_WIDTH, MAX_OUTPUT_WIDTH);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return BitmapUtils.isBitmapAlive(bitmap);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the screen finishes without calling setResult, which the caller sees as
            // RESULT_CANCELED.
            if (result) {
                cropView.setBitmap(bitmap);
                loadingDialog.dismiss();
            } else {
                loadingDialog.dismiss();
                finish();
            }
        }

    }

    /**
     * Same as LoadBitmapTask, but it clears tempPath and uses progressDialog.
     */
    private class LoadImageTask extends AsyncTask<String, Integer, Boolean> {

        String path;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            File file = new File(tempPath);
            if (file.exists()) {
                FileUtils.deleteFile(tempPath);
            }
            FileUtils.createFileIfNeeded(tempPath);


            path = params[0];
            try {
                // Decoding is bounded to 720x720; a failure leaves bitmap null and is reported
                // through isBitmapAlive below.
                bitmap = BitmapUtils.decodeBitmapFromPathScaled(path, 720, 720);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return BitmapUtils.isBitmapAlive(bitmap);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                cropView.setBitmap(bitmap);
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                finish();
            }
        }
    }


    /**
     * Renders the crop on a worker thread and reports whether the JPEG was saved; the dialog stays
     * up until onPostExecute.
     */
    private class CropTask extends AsyncTask<String, Integer, Boolean> {
        private RectF cropRect;
        private float bitmapScale = 1f;
        private Matrix bitmapMatrix;

        public CropTask(RectF cropRect, float bitmapScale, Matrix bitmapMatrix) {
            this.cropRect = cropRect;
            this.bitmapMatrix = bitmapMatrix;
            this.bitmapScale = bitmapScale;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Without a box, a matrix or a live bitmap there is nothing to draw, so the result is
            // false and the screen closes with RESULT_CANCELED.
            if (cropRect != null && bitmapMatrix != null && BitmapUtils.isBitmapAlive(bitmap)) {
                int width = (int) cropRect.width();
                int height = (int) cropRect.height();
                // 如果裁剪框的宽度大于上限，则宽度直接取为上限，高度按比例缩小。
                if (width > MAX_OUTPUT_WIDTH) {
                    width = MAX_OUTPUT_WIDTH;
                    // Example: a 1080x540 box gives width 720 and height 720/1080*540+0.5 = 360.5,
                    // cast to 360; adding 0.5 before the cast rounds to nearest.
                    height = (int) ((((float) MAX_OUTPUT_WIDTH) / cropRect.width() * cropRect.height()) + 0.5f);
                }

                Bitmap cropBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(cropBitmap);

                // Builds the source-to-output transform: scale by the on-screen scale, shift by
                // the bitmap's offset from the box, then shrink if the box is wider than 720.
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.postScale(bitmapScale, bitmapScale);
                RectF bitmapRect = new RectF();
                // Mapping the all-zero rect through the display matrix yields the bitmap's
                // on-screen top-left corner, that is, the matrix translation.
                bitmapMatrix.mapRect(bitmapRect);
                // Example: a bitmap drawn at x -100 with the box left at 40 gives a shift of -140,
                // so the source pixel shown at screen x 40 lands at output x 0.
                matrix.postTranslate(bitmapRect.left - cropRect.left, bitmapRect.top - cropRect.top);
                // 如果裁剪框的宽度大于上限，则重新缩小原图
                if (cropRect.width() > MAX_OUTPUT_WIDTH) {
                    float zoom = ((float) MAX_OUTPUT_WIDTH) / cropRect.width();
                    // Scales about the origin, so box-relative x from 0 to the box width shrinks
                    // to 0..720, matching the bitmap size chosen above.
                    matrix.postScale(zoom, zoom);
                }
                canvas.drawBitmap(bitmap, matrix, null);
                // The result is written to cropPath, which saveBitmap deletes first.
                return saveBitmap(cropBitmap);
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // The screen closes either way; only a saved file yields RESULT_OK.
            if (result) {
                setResult(RESULT_OK);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Same rendering as CropTask, with the null and bitmap checks split into early returns and
     * saving done through saveBitmap2.
     */
    private class CropImageTask extends AsyncTask<String, Integer, Boolean> {

        private RectF cropRect;
        private Matrix bitmapMatrix;
        private float bitmapScale = 1f;

        public CropImageTask(RectF cropRect, float bitmapScale, Matrix bitmapMatrix) {
            this.cropRect = cropRect;
            this.bitmapMatrix = bitmapMatrix;
            this.bitmapScale = bitmapScale;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            if (cropRect == null || bitmapMatrix == null) {
                return false;
            }

            if (!BitmapUtils.isBitmapAlive(bitmap)) {
                return false;
            }

            int width = (int) cropRect.width();
            int height = (int) cropRect.height();
            if (width > 720) {
                width = 720;
                // Same rounding as CropTask; for example, a 900x900 box becomes 720x720.
                height = (int) ((float) 720 / cropRect.width() * cropRect.height() + 0.5f);
            }

            Bitmap thumbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(thumbBitmap);

            Matrix m = new Matrix();
            m.reset();

            m.postScale(bitmapScale, bitmapScale);

            RectF bRect = new RectF();
            bitmapMatrix.mapRect(bRect);
            m.postTranslate(bRect.left - cropRect.left, bRect.top - cropRect.top);

            if (cropRect.width() > 720) {
                float scale = 720f / cropRect.width();
                m.postScale(scale, scale);
            }

            cs.drawBitmap(bitmap, m, null);
            return saveBitmap2(thumbBitmap);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Returns what saveBitmapToFile reports; an empty cropPath means CropFilePaths had no
     * directory earlier, so it is asked again before the delete and write.
     */
    private boolean saveBitmap(Bitmap bitmap) {
        if (TextUtils.isEmpty(cropPath)) {
            cropPath = CropFilePaths.getCropPath(this);
        }
        FileUtils.deleteFile(cropPath);
        return BitmapUtils.saveBitmapToFile(bitmap, cropPath, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Identical to saveBitmap; CropImageTask calls this one.
     */
    private boolean saveBitmap2(Bitmap bitmap) {
        if (TextUtils.isEmpty(cropPath)) {
            cropPath = CropFilePaths.getCropPath(this);
        }
        FileUtils.deleteFile(cropPath);
        return BitmapUtils.saveBitmapToFile(bitmap, cropPath, Bitmap.CompressFormat.JPEG);
    }
}
