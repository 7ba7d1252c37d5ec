/*
 * Compresses and decompresses zlib data over byte arrays and streams with java.util.zip, in
 * 1024-byte chunks. Exceptions are printed instead of thrown, and the array-returning methods then
 * return a fallback value.
 */
package com.game.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public abstract class ZLibUtils {

    /**
     * 压缩
     */
    public static byte[] compress(byte[] data) {
        // On failure the caller gets the input bytes back unchanged instead of compressed data.
        byte[] output = data;

        Deflater compresser = new Deflater();

        compresser.reset();
        compresser.setInput(data);
        compresser.finish();
        // The input length is only an initial capacity; the stream grows if the output is larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

        try {
            byte[] buf = new byte[1024];
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // end releases the Deflater's native memory, and the object cannot be used afterwards.
        compresser.end();
        return output;
    }

    public static void compress(byte[] data, OutputStream os) {
        DeflaterOutputStream dos = new DeflaterOutputStream(os);

        try {
            dos.write(data, 0, data.length);

            // finish writes the remaining compressed data and the trailer without closing os,
            // which stays with the caller.
            dos.finish();

            dos.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解压缩. Truncated or corrupt data gives an empty result.
     */
    public static byte[] decompress(byte[] data) {
        byte[] output = new byte[0];

        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);

        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                // Without this check, truncated input would loop forever, because inflate keeps
                // returning 0 while finished stays false. Throwing moves control to the catch, so
                // the result stays empty.
                if (i == 0 && !decompresser.finished() && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    throw new DataFormatException("incomplete zlib data");
                }
                o.write(buf, 0, i);
            }
            output = o.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        decompresser.end();
        return output;
    }

    public static byte[] decompress(InputStream is) {

        InflaterInputStream iis = new InflaterInputStream(is);
        ByteArrayOutputStream o = new ByteArrayOutputStream(1024);
        try {
            int i = 1024;
            byte[] buf = new byte[i];

            // i serves as both the request size and the count of bytes read, so after a short read
            // of 300 bytes every later read asks for at most 300; the loop stops when read returns
            // -1.
            while ((i = iis.read(buf, 0, i)) > 0) {
                o.write(buf, 0, i);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Any read error discards what was already read and yields an empty array; is is not
            // closed here.
            return new byte[0];
        }

        return o.toByteArray();
    }
}
