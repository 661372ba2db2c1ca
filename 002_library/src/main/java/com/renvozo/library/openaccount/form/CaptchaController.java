/*
 * Loads a captcha image from the server on a background AsyncTask and shows it in an ImageView.
 * The typed answer comes from an EditText limited to six characters. Tapping the image or the
 * refresh label starts a new load. The canLoad flag keeps a second load from starting while one is
 * pending: it is cleared in onPreExecute and set again when the bitmap arrives or when cancelLoad
 * runs. Errors are reported through the listener inherited from BasePresenter.
 */
package com.renvozo.library.openaccount.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.openaccount.bean.RequestParams;
import com.renvozo.library.openaccount.bean.RequestBuilder;
import com.renvozo.library.openaccount.network.ApiHosts;
import com.renvozo.library.openaccount.network.HttpRequester;
import com.renvozo.library.openaccount.network.HttpRequesterFactory;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.BitmapUtils;
import com.renvozo.library.openaccount.utils.ExecutorUtils;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.utils.DeviceUtils;

public class CaptchaController extends BasePresenter {

    private ImageView captchaImage;
    private EditText captchaInput;
    private TextView refreshLabel;

    private Context context;
    /**
     * True means no load is in progress, so a new load may start.
     */
    private boolean canLoad = true;
    /**
     * Holds the most recently started task so cancelLoad can stop it.
     */
    private CaptchaLoadTask loadTask;

    public CaptchaController(@NonNull Context context, @Nullable ImageView captchaImageView, @NonNull TextView refreshLabel, @NonNull EditText captchaInput) {
        this.captchaImage = captchaImageView;
        this.captchaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.refreshLabel = refreshLabel;
        this.context = context;
        this.captchaInput = captchaInput;
        this.captchaInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // The answer field takes plain text, so letters are accepted, up to six characters.
        InputFilter filters[] = {new InputFilter.LengthFilter(6)};
        this.captchaInput.setFilters(filters);

        captchaImage.setOnClickListener(refreshClickListener);
        this.refreshLabel.setOnClickListener(refreshClickListener);
    }

    /**
     * Shared by the image and the label. When the network check fails, the error is reported and
     * the load is still attempted.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!NetworkUtils.isNetworkAvailable(CaptchaController.this.context)) {
                if (listener != null) {
                    listener.onError(context.getResources().getString(ResourceUtils.getStringId(context, "account_common_network_no")));
                }
            }
            loadCaptcha();
        }
    };

    public void showCaptcha(Bitmap bitmap) {
        // A null or recycled bitmap is ignored and the previous image stays, for example when the
        // response body could not be decoded.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        captchaImage.setImageBitmap(bitmap);
    }

    public void loadCaptcha() {
        // A refresh request made while a load is pending is dropped rather than queued.
        if (!canLoad) return;

        // The old answer is cleared because it belongs to the image about to be replaced.
        captchaInput.setText("");
        loadTask = new CaptchaLoadTask();
        // executeOnExecutor calls onPreExecute on this thread before returning, so canLoad is
        // already false when loadCaptcha returns.
        loadTask.executeOnExecutor(ExecutorUtils.getExecutor());
    }

    public void clearInput() {
        captchaInput.setText("");
    }

    private class CaptchaLoadTask extends AsyncTask<Void, Void, Bitmap> {

        @Override protected void onPreExecute() {
            super.onPreExecute();
            canLoad = false;
        }

        /**
         * Runs on the worker thread. It builds the common request params, posts them with auth
         * headers to the captcha path under the current environment's base URL, and decodes the
         * response body into a bitmap.
         */
        protected Bitmap fetchBitmap(Void... params) {

            RequestParams requestParams = new RequestParams();
            new RequestBuilder(requestParams).addCommonParams(context);
            String url;
            url = ApiHosts.getBaseUrl(OpenAccountManager.getEnvironment());
            url += "internal/captcha/show";

            HttpRequester request = HttpRequesterFactory.create(url);
            RequestParams headerParams = new RequestParams();
            // The header is built with an empty first argument and the device sid.
            new RequestBuilder(headerParams).addAuthHeaders("", DeviceUtils.getUnloginToken(context));

            return BitmapUtils.decodeBitmapFromBytes(request.postForResponse(url, requestParams.toMap(), headerParams.toMap()).getBody());
        }

        /**
         * Reached on the UI thread through onPostExecute, which is why the image view can be
         * updated here.
         */
        protected void onBitmapLoaded(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            showCaptcha(bitmap);
            // Reset here, or by cancelLoad for a task that never gets here.
            canLoad = true;
        }

        @Override protected Bitmap doInBackground(Void... params) {
            return fetchBitmap(params);
        }

        @Override protected void onPostExecute(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }
    }

    public String getCode() {
        return captchaInput.getText().toString();
    }

    /**
     * Does nothing when no task was started or the last one was already cancelled, since loadTask
     * is then null.
     */
    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
            // A cancelled task never reaches onPostExecute, so the next load is allowed here.
            canLoad = true;
        }
    }

}
