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

import com.renvozo.library.openaccount.photocrop.widget.OpenAccountPhotoCropView;
import com.renvozo.library.openaccount.utils.BitmapUtils;
import com.renvozo.library.openaccount.utils.FileUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.LoadingDialog;

import java.io.File;

public class OpenAccountPhotoCropActivity extends FragmentActivity implements View.OnClickListener {
    private String originalPath = "";
    private String cropPath = "";
    private String tempPath = "";
    private LoadImageTask loadTask;
    private CropImageTask cropTask;
    private Bitmap bitmap;
    private LoadingDialog progressDialog;
    private OpenAccountPhotoCropView cropView;
    private openAccountCropExtra cropExtra;

    /**
     * The result carries no data; on RESULT_OK the cropped JPEG is at CropPathUtils.getCropPath.
     */
    public static void start(Activity context, String filePath, int requestCode) {
        Intent i = new Intent(context, OpenAccountPhotoCropActivity.class);
        i.putExtra("ACCOUNT_PATH_ORI", filePath);
        context.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "openaccount_photo_crop_activity"));

        // The extra is keyed by the class's simple name; when absent, the crop view keeps its XML
        // attributes and defaults.
        cropExtra = getIntent().getParcelableExtra(openAccountCropExtra.class.getSimpleName());


        // Views must be set up after cropExtra is read, because initViews applies it to the crop
        // view.
        initViews();

        cropPath = com.renvozo.library.openaccount.photocrop.util.CropPathUtils.getCropPath(this);
        originalPath = getIntent().getStringExtra("ACCOUNT_PATH_ORI");
        tempPath = com.renvozo.library.openaccount.photocrop.util.CropPathUtils.getTempPath(this);

        loadTask = new LoadImageTask();
        // Load and crop run on the thread pool so they are not queued behind each other or other
        // serial AsyncTasks.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, originalPath);
    }

    private void initViews() {
        findViewById(ResourceUtils.getViewId(this, "account_crop_cancel")).setOnClickListener(this);
        findViewById(ResourceUtils.getViewId(this, "account_crop_sure")).setOnClickListener(this);

        cropView = (OpenAccountPhotoCropView) findViewById(ResourceUtils.getViewId(this, "pcv_crop_photo"));
        if (cropExtra != null) {
            cropView.setClipBoxPadding(cropExtra.clipBoxPadding);
            cropView.setClipBoxRadius(cropExtra.clipBoxRadius);
            cropView.setClipBoxRatio(cropExtra.clipBoxRatio);
            cropView.setClipBoxWidth(cropExtra.clipBoxWidth);
        }

        progressDialog = new LoadingDialog.Builder(this)
                .setCancelable(false)
                .setCanceledOnTouchOutside(true)
                .create();
    }

    private class LoadImageTask extends AsyncTask<String, Integer, Boolean> {

        String path;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The temp location is deleted and recreated on every load so nothing from an earlier
            // session remains.
            File file = new File(tempPath);
            if (file.exists()) {
                FileUtils.deleteFile(tempPath);
            }
            FileUtils.createDirectory(tempPath);


            path = params[0];
            try {
                // Decoding is bounded to 720x720; a failure leaves bitmap null and is reported
                // through isAvailable below.
                bitmap = BitmapUtils.loadBitmap(path, 720, 720);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return BitmapUtils.isAvailable(bitmap);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                cropView.setBitmap(bitmap);
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                // An unreadable image closes the screen without calling setResult, so the caller
                // sees the default canceled result.
                finish();
            }
        }
    }

    private boolean saveBitmap(Bitmap bitmap) {
        if (TextUtils.isEmpty(cropPath)) {
            cropPath = com.renvozo.library.openaccount.photocrop.util.CropPathUtils.getCropPath(this);
        }
        // Any earlier crop is removed first so a failed save cannot leave a stale file looking
        // like a fresh result.
        FileUtils.deleteFile(cropPath);
        return BitmapUtils.saveBitmap(bitmap, cropPath, Bitmap.CompressFormat.JPEG);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == ResourceUtils.getViewId(this, "account_crop_cancel")) {

            setResult(Activity.RESULT_CANCELED);
            finish();

        } else if (v.getId() == ResourceUtils.getViewId(this, "account_crop_sure")) {
            if (cropView != null) {

                // The view's live rect and matrix objects are passed, not copies, so a gesture
                // during cropping can change what is cropped.
                cropTask = new CropImageTask(cropView.getCropRect(), cropView.getBitmapScale(), cropView.getBitmapMatrix());
                cropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tasks are cancelled so their callbacks do not touch the dialog or finish an already
        // destroyed activity.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        if (this.cropTask != null) {
            this.cropTask.cancel(true);
            this.cropTask = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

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

            if (!BitmapUtils.isAvailable(bitmap)) {
                return false;
            }

            // Output width is capped at 720 and height kept in proportion, rounded; e.g. a
            // 1000x500 box gives 720x360.
            int width = (int) cropRect.width();
            int height = (int) cropRect.height();
            if (width > 720) {
                width = 720;
                height = (int) ((float) 720 / cropRect.width() * cropRect.height() + 0.5f);
            }

            Bitmap thumbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(thumbBitmap);

            Matrix m = new Matrix();
            m.reset();

            // Rebuilds the on-screen placement: bitmap scale, then offset of the bitmap's mapped
            // origin relative to the crop box, so the box's top-left lands at output (0,0).
            m.postScale(bitmapScale, bitmapScale);

            RectF bRect = new RectF();
            // Mapping an empty rect yields the matrix's translation, i.e. where the bitmap's
            // origin sits on screen.
            bitmapMatrix.mapRect(bRect);
            m.postTranslate(bRect.left - cropRect.left, bRect.top - cropRect.top);

            // The same 720 cap as above is applied to the drawing so content fills the reduced
            // canvas exactly.
            if (cropRect.width() > 720) {
                float scale = 720f / cropRect.width();
                m.postScale(scale, scale);
            }

            cs.drawBitmap(bitmap, m, null);
            return saveBitmap(thumbBitmap);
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


}
