package com.game.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SNSFileUtil {

    // downloads in the background; cb gets (destPath, null) on success, (null, null) on failure
    public static void downloadFile(String url, final String destPath, final SNSFBFuncCallback cb) {
        new AsyncFileLoader(url, destPath, new AsyncFileLoader.FileLoaderCallback() {
            public void fileLoaded(AsyncFileLoader loader, boolean success) {
                if (cb != null) {
                    cb.onFuncCompleted(success ? destPath : null, null);
                }
            }

            public void fileLoadingPercent(AsyncFileLoader loader, int percent) {
            }
        }).load();
    }

    // the file's text (UTF-8), or null on any error
    public static String readTextFromFile(String path) {
        try {
            return readTextFromInputStream(new FileInputStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    // reads the whole stream as UTF-8 and closes it
    public static String readTextFromInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // writes UTF-8 and flushes; the caller closes the stream
    public static void writeTextToOutputStream(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }
}
