/*
 * Downloads the captcha, decodes it to a Bitmap on a background thread and hands it to the view on
 * the main thread; any failure gives null and the view keeps its old image.
 */
package com.evnono.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.evnono.service.DataService;
import com.evnono.service.HttpClientFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Loads the captcha image into the view. It goes through the shared client, so the code the
 * user types belongs to the same session as the form that sends it.
 */
public class VerifyAsyncTask extends AsyncTask<Void, Void, Bitmap> {
    private static final String TAG = "VerifyAsyncTask";
    /**
     * Held from construction until onPostExecute, which runs on the main thread and is the only
     * place the view is touched.
     */
    private ImageView imageView;

    public VerifyAsyncTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            HttpResponse response = HttpClientFactory.getThreadSafeClient().execute(new HttpGet(DataService.VERIFY_IMG));
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            // decodeByteArray returns null for bytes that are not an image, and that null takes
            // the same path as an exception.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
