/*
 * Standard-alphabet Base64 for byte arrays and strings. encode packs each 3-byte group into a
 * 24-bit value and emits four 6-bit symbols, padding a short final group. decode collects 6 bits
 * per symbol and writes a byte whenever at least 8 are buffered, so trailing padding is optional.
 * Malformed input throws Base64DecoderException.
 */
package com.game.utils;

import java.io.ByteArrayOutputStream;

/*
 * RFC 4648 Base64: encode with '=' padding and no line breaks; decode skips whitespace,
 * accepts missing padding and rejects any other character.
 */
public class Base64 {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        // Exact output size: every started 3-byte group gives 4 characters, e.g. 4 bytes give 8.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = data.length - i;
            // & 0xFF removes sign extension; positions past the end count as zero bits.
            int b = (data[i] & 0xFF) << 16;
            if (n > 1) b |= (data[i + 1] & 0xFF) << 8;
            if (n > 2) b |= data[i + 2] & 0xFF;
            sb.append(ALPHABET[(b >> 18) & 63]).append(ALPHABET[(b >> 12) & 63]);
            // One leftover byte gives two symbols plus "==", and two leftover bytes give three
            // symbols plus "=".
            sb.append(n > 1 ? ALPHABET[(b >> 6) & 63] : '=');
            sb.append(n > 2 ? ALPHABET[b & 63] : '=');
        }
        return sb.toString();
    }

    public static byte[] decode(byte[] data) throws Base64DecoderException {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            // Maps each byte to the character with the same code from 0 to 255, so non-ASCII bytes
            // become characters that value rejects.
            chars[i] = (char) (data[i] & 0xFF);
        }
        return decode(new String(chars));
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int buf = 0, bits = 0, count = 0;
        boolean padding = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) continue;
            if (c == '=') {
                padding = true;
                continue;
            }
            int v = value(c);
            // Once '=' has appeared, any further symbol is an error; whitespace and more '=' are
            // still skipped.
            if (v < 0 || padding) {
                throw new Base64DecoderException("Bad Base64 input character at " + i + ": " + c);
            }
            buf = (buf << 6) | v;
            bits += 6;
            count++;
            // Fewer than 8 bits left at the end are padding and are dropped; e.g. "QQ" is 12 bits
            // and gives the single byte 0x41.
            if (bits >= 8) {
                bits -= 8;
                out.write((buf >> bits) & 0xFF);
            }
        }
        // A final group of one symbol carries only 6 bits, too few for a byte.
        if (count % 4 == 1) {
            throw new Base64DecoderException("Truncated Base64 input");
        }
        return out.toByteArray();
    }

    private static int value(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }
}
