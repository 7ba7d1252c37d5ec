/*
 * Downloads a URL to a local path on a new background thread for each load call. The body streams
 * into localPath plus ".tmp", and the target is replaced only after the whole body is written.
 * Progress and the final result are posted through a main-looper Handler, so the callbacks run on
 * the UI thread in posting order: percent updates first, then fileLoaded exactly once. userData
 * lets a caller tag each loader so it can recognise it inside a shared callback.
 */
package com.game.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Downloads one file on a worker thread into a temporary file beside the target, then moves it
 * into place. Both callbacks run on the main looper; fileLoaded comes once, at the end.
 */
public class AsyncFileLoader {
    private final String remoteURL;
    private final String localPath;
    private final FileLoaderCallback callback;
    /**
     * Bound to the main looper, so posts made from the download thread run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Object userData = null;

    public interface FileLoaderCallback {
        public void fileLoaded(AsyncFileLoader loader, boolean success);

        public void fileLoadingPercent(AsyncFileLoader loader, int percent);
    }

    public AsyncFileLoader(String remoteURL, String localPath, FileLoaderCallback callback) {
        this.remoteURL = remoteURL;
        this.localPath = localPath;
        this.callback = callback;
    }

    public void setUserData(Object data) {
        userData = data;
    }

    public Object getUserData() {
        return userData;
    }

    public String getFilePath() {
        return localPath;
    }

    public void load() {
        new Thread(new Runnable() {
            public void run() {
                // Runs off the main thread; download turns any Exception into false, so the result
                // is always posted.
                final boolean success = download();
                handler.post(new Runnable() {
                    public void run() {
                        callback.fileLoaded(AsyncFileLoader.this, success);
                    }
                });
            }
        }).start();
    }

    private boolean download() {
        File target = new File(localPath);
        File tmp = new File(localPath + ".tmp");
        HttpURLConnection conn = null;
        try {
            // A path with no directory part has a null parent; a mkdirs failure shows up later,
            // when the temp file is opened.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            conn = (HttpURLConnection) new URL(remoteURL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status outside 200–299 fails before anything is written; for example, 404 / 100
            // is 4.
            if (conn.getResponseCode() / 100 != 2) {
                throw new Exception("HTTP " + conn.getResponseCode() + " for " + remoteURL);
            }
            // -1 when the server sends no length; then no intermediate percent is posted, only the
            // final 100.
            long total = conn.getContentLength();
            long done = 0;
            int percent = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // Posts only when the whole percent changes; for example, 8192 of 100000 bytes
                    // gives 8.
                    if (total > 0 && (int) (done * 100 / total) != percent) {
                        percent = (int) (done * 100 / total);
                        postPercent(percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Makes sure a final 100 arrives even when the length was unknown.
            if (percent != 100) {
                postPercent(100);
            }
            // renameTo may not overwrite an existing file, so the old target is deleted first.
            target.delete();
            if (!tmp.renameTo(target)) {
                throw new Exception("cannot move " + tmp + " to " + target);
            }
            return true;
        } catch (Exception e) {
            SNSConfigManager.getConfigManager().logErrorInfo("AsyncFileLoader failed: " + e);
            // Removes a partial temp file so the next attempt starts from nothing.
            tmp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void postPercent(final int percent) {
        handler.post(new Runnable() {
            public void run() {
                callback.fileLoadingPercent(AsyncFileLoader.this, percent);
            }
        });
    }
}
