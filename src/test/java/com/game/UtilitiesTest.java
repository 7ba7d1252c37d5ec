/*
 * Checks helper utilities by decoding their output with JDK classes, not only with the helper's
 * own inverse. zlib output goes through a plain Inflater and ZLibUtils, DES-CBC output through a
 * JDK Cipher, and the parameter signature through a JDK Mac. It also checks the string helpers for
 * plurals, dates, two-digit numbers and SHA-1.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSStringUtil;
import com.game.utils.ZLibUtils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Job 30: the utilities the game's native side and the misc requests use. */
public class UtilitiesTest extends GameTestCase {
    private final SNSGameHelper helper = SNSGameHelper.getHelper();
    /**
     * 8 bytes, the DES key size; the tests pass them as both key and IV.
     */
    private static final byte[] KEY = "CHANGEME".getBytes(StandardCharsets.UTF_8);

    /**
     * Repeats a small JSON object, so the text compresses well and its size grows with repeat.
     */
    private static byte[] text(int repeat) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < repeat; i++) {
            sb.append("{\"uid\":\"100001\",\"num\":\"").append(i).append("\"}");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void zlibRoundTripIsPlainZlib() throws Exception {
        byte[] data = text(200);
        byte[] zipped = helper.compressZipData(data);
        assertTrue(zipped.length < data.length / 4);
        assertArrayEquals(data, helper.decompressZipData(zipped));
        Inflater inflater = new Inflater(); // what the misc server reads when usezip=1
        inflater.setInput(zipped);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // A default Inflater expects the zlib header, so reading the whole stream here shows the
        // output is zlib and not raw deflate.
        while (!inflater.finished()) {
            out.write(buf, 0, inflater.inflate(buf));
        }
        assertArrayEquals(data, out.toByteArray());
        assertArrayEquals(data, ZLibUtils.decompress(new java.io.ByteArrayInputStream(zipped)));

        // cut or corrupt data decompresses to nothing, and at once
        byte[] cut = Arrays.copyOf(zipped, zipped.length / 2);
        assertEquals(0, within(2000, () -> helper.decompressZipData(cut)).length);
        // The uncompressed text has no zlib header, so it serves as corrupt input.
        assertEquals(0, helper.decompressZipData(data).length);
    }

    @Test
    public void desEnvelopeRoundTripAndBadData() throws Exception {
        byte[] data = text(3);
        // The key is passed twice, once as the DES key and once as the IV.
        byte[] sealed = helper.encryptDESData(data, KEY, KEY);
        Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding"); // the misc server's side
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(KEY));
        assertArrayEquals(data, des.doFinal(sealed));
        assertArrayEquals(data, helper.decryptDES(sealed, KEY, KEY));
        // Dropping 3 bytes leaves a length that is not a multiple of the 8-byte DES block.
        // Decryption fails and the helper is expected to return null.
        assertNull("cut data", helper.decryptDES(Arrays.copyOf(sealed, sealed.length - 3), KEY, KEY));
    }

    @Test
    public void hmacEncodeSignsTheValuesInKeyOrder() throws Exception {
        // The expected signature is HmacMD5 over the value of key a, then the value of key b, with
        // nothing between them.
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        mac.update("1".getBytes(StandardCharsets.UTF_8));
        mac.update("two".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal()) {
            hex.append(String.format("%02x", b));
        }
        // The JSON text lists b first, yet the values are signed in key order. The number 1 signs
        // the same as the string "1".
        assertEquals(hex.toString(), helper.httpParametersEncode("secret", "{\"b\":\"two\",\"a\":1}"));
        assertEquals(hex.toString(), helper.httpParametersEncode("secret", "{\"a\":\"1\",\"b\":\"two\"}"));
        // An empty object or text that is not JSON gives null, not a signature.
        assertNull(helper.httpParametersEncode("secret", "{}"));
        assertNull(helper.httpParametersEncode("secret", "not json"));
    }

    @Test
    public void pluralWords() {
        assertEquals("coin", SNSStringUtil.getPluralWord("coin", 1));
        // A count of zero takes the plural.
        assertEquals("coins", SNSStringUtil.getPluralWord("coin", 0));
        assertEquals("free spins", SNSStringUtil.getPluralWord("free spin", 5));
        // Only the last word changes: -es after s, -ies after a consonant and y, and the irregular
        // child.
        assertEquals("bonuses", SNSStringUtil.getPluralWord("bonus", 2));
        assertEquals("lucky pennies", SNSStringUtil.getPluralWord("lucky penny", 3));
        assertEquals("children", SNSStringUtil.getPluralWord("child", 2));
        assertEquals("not all English letters", "5x", SNSStringUtil.getPluralWord("5x", 2));
        assertEquals("ends in a capital", "VIP", SNSStringUtil.getPluralWord("VIP", 2));
    }

    @Test
    public void datesAndSha1() {
        // Months are zero-based in GregorianCalendar, so 0 is the first month and 11 the last.
        // Both sides use the default time zone.
        assertEquals(new GregorianCalendar(2015, 0, 2, 3, 4, 5).getTime(),
                SNSStringUtil.convertStringToDate("2015-01-02 03:04:05"));
        // Missing time parts count as zero and a one-digit day parses. A string without a day, or
        // an empty one, gives null.
        assertEquals(new GregorianCalendar(2024, 11, 24, 21, 0, 0).getTime(),
                SNSStringUtil.convertStringToDate("2024-12-24 21"));
        assertEquals(new GregorianCalendar(2024, 11, 9).getTime(), SNSStringUtil.convertStringToDate("2024-12-9"));
        assertNull(SNSStringUtil.convertStringToDate("2024-12"));
        assertNull(SNSStringUtil.convertStringToDate(""));
        assertEquals(7, SNSStringUtil.parseTwoDigitString("07"));
        assertEquals(7, SNSStringUtil.parseTwoDigitString("7"));
        assertEquals(12, SNSStringUtil.parseTwoDigitString("12"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SNSStringUtil.SHA1("abc"));
    }
}
