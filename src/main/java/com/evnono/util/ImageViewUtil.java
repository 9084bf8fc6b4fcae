/*
 * Loads pictures for ImageViews off the UI thread. setImageFromUrl looks up the URL's bytes in
 * IMAGE_CACHE, downloads them with a GET when they are absent, decodes them on a worker thread and
 * sets the bitmap on the UI thread. initData and saveDataToDb copy the same in-memory map to and
 * from files, so cached images outlive the process.
 */
package com.evnono.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.evnono.service.HttpClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Loads images by URL into views, through a cache kept in memory and saved as files in the
 * app's cache dir.
 */
public class ImageViewUtil {
    private static final String TAG = "ImageViewUtil";

    public static final ImageCache IMAGE_CACHE = new ImageCache();

    /** Image bytes by URL. Files are named by the URL-encoded URL, in cacheDir/&lt;tag&gt;. */
    public static class ImageCache {
        /**
         * Keyed by the full URL and written from worker threads, hence the concurrent map.
         */
        private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

        /** Loads the images saved by saveDataToDb. */
        public void initData(Context context, String tag) {
            // listFiles returns null when the dir does not exist yet, as before the first save,
            // and the cache then stays empty.
            File[] files = new File(context.getCacheDir(), tag).listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                try {
                    // The file name is decoded back into the URL it was saved under. A file that
                    // cannot be read is logged and skipped.
                    images.put(URLDecoder.decode(f.getName(), "UTF-8"), JsonFileCacheUtil.read(new FileInputStream(f)));
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            }
        }

        /**
         * Writes every entry to one file named by its encoded URL, overwriting any file of the
         * same name. Files for URLs no longer in memory are left in place.
         */
        public void saveDataToDb(Context context, String tag) {
            File dir = new File(context.getCacheDir(), tag);
            dir.mkdirs();
            for (Map.Entry<String, byte[]> entry : images.entrySet()) {
                try {
                    FileOutputStream out = new FileOutputStream(new File(dir, URLEncoder.encode(entry.getKey(), "UTF-8")));
                    out.write(entry.getValue());
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            }
        }
    }

    /** Shows the image at url in the view once it is loaded; a null or empty url is skipped. */
    public static void setImageFromUrl(final ImageView imageView, final String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        // Runs on the thread pool, so several rows load at once instead of queuing on AsyncTask's
        // serial default executor.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // Memory is checked first, and the network is used only on a miss.
                    byte[] data = IMAGE_CACHE.images.get(url);
                    if (data == null) {
                        data = EntityUtils.toByteArray(HttpClientFactory.getThreadSafeClient().execute(new HttpGet(url)).getEntity());
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Only bytes that decode into a bitmap are cached, so a broken or non-image
                    // download is fetched again next time.
                    if (bitmap != null) {
                        IMAGE_CACHE.images.put(url, data);
                    }
                    return bitmap;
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
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
