/*
 * Formats sizes, durations, scores and elapsed time for display, reads raw text resources and
 * joins item paths. Base64 work goes to FileUtils and HTML unescaping to jsoup. Formats without an
 * explicit locale use the device default.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.zalvatro.omnigif.data.GifContentItem;

import org.jsoup.parser.Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Text helpers: size, duration and time-ago formats, raw resource text, Base64 names, HTML
 * unescape.
 */
public class StringUtils {
	private StringUtils() {
	}

	/**
	 * Checks whether the CharSequence contains any of the given characters.
	 * A high surrogate only matches when followed by the matching low
	 * surrogate.
	 */
	public static boolean containsAnyChar(CharSequence cs, final char[] searchChars) {
		// Null or empty text and an empty search set both give false.
		if (TextUtils.isEmpty(cs) || searchChars.length == 0) {
			return false;
		}
		final int csLength = cs.length();
		final int searchLength = searchChars.length;
		final int csLast = csLength - 1;
		final int searchLast = searchLength - 1;
		for (int i = 0; i < csLength; i++) {
			final char ch = cs.charAt(i);
			for (int j = 0; j < searchLength; j++) {
				if (searchChars[j] == ch) {
					if (!Character.isHighSurrogate(ch)) {
						return true;
					}
					if (j == searchLast) {
						// missing low surrogate, fine, like String.indexOf(String)
						return true;
					}
					// After the high surrogate matches, the next search char must equal the next
					// text char; a high surrogate that ends the text matches only through the
					// earlier last-search-char case.
					if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Replaces the HTML character references (such as "&amp;amp;" or "&amp;#39;") by their characters.
	 */
	public static String unescapeHtml(String input) {
		// false tells jsoup the text is not inside an attribute value; null comes back as null.
		return input == null ? null : Parser.unescapeEntities(input, false);
	}

	public static String readRawResource(Context ctx, int textFileResourceId) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream inputStream = ctx.getResources().openRawResource(textFileResourceId);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			String nextLine;
			while ((nextLine = bufferedReader.readLine()) != null) {
				// Every line, the last one too, gets "\n", so non-empty output always ends with a
				// newline; after an IOException the lines read so far are returned.
				sb.append(nextLine).append('\n');
			}
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Returns the time elapsed since the given epoch time in seconds, such as "3 hours".
	 */
	@SuppressLint("DefaultLocale")
	public static String formatTimeAgo(long timeFromNow) {
		// The argument is a time in epoch seconds and is scaled to milliseconds before it is
		// subtracted from now.
		long secondsSpan = ((System.currentTimeMillis()) - 1000 * timeFromNow) / 1000;
		long[] units = {31536000, 2592000, 86400, 3600, 60, 1};
		String[] names = {"year", "month", "day", "hour", "minute", "second"};
		int i = 0;
		// The first unit no larger than the span is picked, ending at seconds: 7200 s stops at
		// 3600 and gives "2 hours", and 90 s gives "1 minute".
		while (i < units.length - 1 && secondsSpan < units[i]) {
			i++;
		}
		long span = secondsSpan / units[i];
		return String.format("%d %s%s", span, names[i], span > 1 ? "s" : "");
	}

	/**
	 * Returns the MM:SS:mmm time representation for a given time in milliseconds
	 */
	@SuppressLint("DefaultLocale")
	public static String formatDuration(long timeInMilliseconds) {
		long millis = timeInMilliseconds % 1000;
		long seconds = (timeInMilliseconds / 1000) % 60;
		// Minutes are not wrapped into hours: 125042 ms gives "02:05:042" and three hours gives
		// "180:00:000".
		long minutes = timeInMilliseconds / 60000;
		return String.format("%02d:%02d:%03d", minutes, seconds, millis);
	}

	/**
	 * Returns the friendly file length representation, "unknown" for zero or less.
	 */
	@SuppressLint("DefaultLocale")
	public static String formatFileSize(long byteCount) {
		// The thresholds are strict, so exactly 1024 bytes prints "1024 Bytes" and 1536 prints
		// "1.50 KB".
		if (byteCount <= 0) {
			return "unknown";
		} else if (byteCount > 1024 * 1024 * 1024) {
			return String.format("%.2f GB", byteCount / (1024.0f * 1024 * 1024));
		} else if (byteCount > 1024 * 1024) {
			return String.format("%.2f MB", byteCount / (1024.0f * 1024));
		} else if (byteCount > 1024) {
			return String.format("%.2f KB", byteCount / 1024.0f);
		}
		return String.format("%d Bytes", byteCount);
	}

	/**
	 * At most two decimals, none when the number is whole: 12.5 gives "12.5", 10 gives "10".
	 */
	public static String formatNumber(float value) {
		// The decimal separator follows the default locale, and rounding uses DecimalFormat's
		// half-even mode.
		return new DecimalFormat("0.##").format(value);
	}

	/**
	 * One decimal, such as "9.8" for a rate of 9.75.
	 */
	@SuppressLint("DefaultLocale")
	public static String formatScore(float value) {
		return String.format("%.1f", value);
	}

	/**
	 * Returns the items' file paths relative to the sdcard root, each followed by ", ".
	 */
	public static String joinFilePaths(ArrayList<GifContentItem> gifContentItemList) {
		StringBuilder cp = new StringBuilder();
		for (GifContentItem item : gifContentItemList) {
			// Every path is followed by ", ", the last one included; an empty list gives "".
			cp.append(FileUtils.stripBasePath(item.getFilePath())).append(", ");
		}
		return cp.toString();
	}

	/**
	 * The Base64 form that private file names are stored under (as FileUtils.encodePathSegments).
	 */
	public static String base64Encode(String text) {
		// This uses FileUtils' flags, so the result decodes with base64Decode and matches stored
		// private names.
		return FileUtils.encodeName(text);
	}

	public static String base64Decode(String text) {
		return FileUtils.decodeName(text);
	}
}
