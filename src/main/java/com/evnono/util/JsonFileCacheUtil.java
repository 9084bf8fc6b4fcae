/*
 * Stores one JSON object per key as a UTF-8 file and reads it back. get and put synchronize on the
 * class, so a read never sees another caller's write half done.
 */
package com.evnono.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The last good answer per key, one file each under files/cache. Keys may hold '/', so the file
 * name is the URL-encoded key.
 */
public class JsonFileCacheUtil {

    /**
     * Creates the cache dir on every call, so get and put also work on a fresh install. A key such
     * as a/b becomes the single file name a%2Fb.
     */
    private static File file(Context context, String key) throws IOException {
        File dir = new File(context.getFilesDir(), "cache");
        dir.mkdirs();
        return new File(dir, URLEncoder.encode(key, "UTF-8"));
    }

    /** The cached answer, or null when there is none. */
    public static synchronized JSONObject get(Context context, String key) {
        try {
            File f = file(context, key);
            if (!f.exists()) {
                return null;
            }
            // Any failure, including a file that is not valid JSON, returns null, the same as when
            // there is no entry.
            return new JSONObject(new String(read(new FileInputStream(f)), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized boolean put(Context context, String key, JSONObject value) {
        try {
            // FileOutputStream replaces any earlier file for the same key.
            FileOutputStream out = new FileOutputStream(file(context, key));
            out.write(value.toString().getBytes("UTF-8"));
            out.close();
            return true;
        } catch (IOException e) {
            // false means nothing was stored, and the caller still holds the value it passed in.
            return false;
        }
    }

    /** Reads the stream to its end and closes it. */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
