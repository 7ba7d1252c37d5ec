/*
 * Static string helpers cover English plurals for plain words, a null-tolerant array lookup,
 * parsing of date and time text into a Date, and SHA-1 hex digests. convertStringToDate relies on
 * parseTwoDigitString for every date and time part except the year.
 */
package com.game.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;

import org.atteo.evo.inflector.English;

/*
 * 字串工具类
 */
public class SNSStringUtil {
	/// <summary>
	/// 获取word的复数形式，目前只支持英文单词的转换，如果word不是由全英文(大小写)构成，那么不做处理，直接返回。
	/// Get the plural word, currently only supports English. If the word contains any other
	/// letters except English (upper/lower case), just returns it.
	/// </summary>
	/// <param name="count">The number which decides to get plural word or not.</param>
	public static String getPluralWord(String word, int count) {
		// Only a count of exactly 1 keeps the singular; 0, negative and larger counts all
		// pluralise.
		if (count == 1) {
			return word;
		}

		char ch = 0;
		for (int i = 0; i < word.length(); ++i) {
			ch = word.charAt(i);
			if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch != ' ')) {
				return word;
			}
		}

		// ch now holds the last character, so the word is pluralised only if it ends in a
		// lowercase letter; an empty word leaves ch at 0 and is returned as is.
		if (ch < 'a' || ch > 'z') {
			return word;
		}

		return English.plural(word, count);
	}

	public static boolean stringArrayExists(String[] array, String value) {
		if (array == null || value == null) {
			return false;
		}

		for (int i = 0; i < array.length; ++i) {
			String tmp = array[i];
			if (tmp != null) {
				if (tmp.equals(value)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Single digits and a leading zero are read by character arithmetic, so "7" and "07" both give
	 * 7, while "12" goes through Integer.valueOf.
	 */
	public static int parseTwoDigitString(String str) {
		if (str.length() == 1) {
			return (str.charAt(0) - '0');
		}

		if (str.charAt(0) == '0') {
			return (str.charAt(1) - '0');
		}

		return Integer.valueOf(str);
	}

	public static Date convertStringToDate(String strDate) {
		if (strDate == null || strDate.length() == 0) {
			return null;
		}

		// Expects the date as year-month-day, optionally followed by a space and
		// hour:minute:second; any time parts that are missing stay 0.
		String strDateTime[] = strDate.split(" ");
		String date[] = strDateTime[0].split("-");

		int year = 0;
		int month = 0;
		int day = 0;

		int hour = 0;
		int minute = 0;
		int second = 0;

		if (date.length < 3) {
			return null;
		}

		year = Integer.valueOf(date[0]);
		month = parseTwoDigitString(date[1]);
		day = parseTwoDigitString(date[2]);

		if (strDateTime.length > 1) {
			String time[] = strDateTime[1].split(":");

			hour = parseTwoDigitString(time[0]);
			if (time.length > 1) {
				minute = parseTwoDigitString(time[1]);
			}

			if (time.length > 2) {
				second = parseTwoDigitString(time[2]);
			}
		}

		// The month is shifted down by one because GregorianCalendar months start at 0, so month 3
		// becomes 2; the result uses the default time zone.
		GregorianCalendar cal = new GregorianCalendar(year, month - 1, day,
				hour, minute, second);
		return cal.getTime();
	}

	public static String SHA1(String str) {
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance("SHA-1");

			// getBytes uses the platform default charset, so non-ASCII input is hashed according
			// to that charset.
			digest.update(str.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuffer hexString = new StringBuffer();

			// 字节数组转换为 十六进制 数
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops negative bytes from sign-extending, and a single hex
				// digit is padded with 0 so each byte gives two characters, 40 in all.
				String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
				if (shaHex.length() < 2) {
					hexString.append(0);
				}
				hexString.append(shaHex);
			}

			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

}
