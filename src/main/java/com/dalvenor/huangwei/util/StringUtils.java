package com.dalvenor.huangwei.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.dalvenor.huangwei.omnigif.data.GifContentItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.a.b.a.a.b;
import org.apache.a.b.a.a.c;

public class StringUtils {

	private StringUtils() {
	}

	
	/**
	 * Checks whether the CharSequence contains any of the given characters.
	 * A high surrogate only matches when followed by the matching low
	 * surrogate.
	 * 
	 * @param cs
	 *            the CharSequence to check; <code>null</code> or empty returns
	 *            <code>false</code>
	 * @param searchChars
	 *            the characters to search for; an empty array returns
	 *            <code>false</code>
	 */
	public static boolean containsAny(CharSequence cs, final char[] searchChars) {
		// An empty or null sequence is never searched; a null searchChars array throws here
		// instead of returning false.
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
					// Only a high surrogate in the search set reaches here; it counts when the
					// next search char equals the next input char, so a surrogate pair matches as
					// a whole and a lone high surrogate at the end of the input does not.
					if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static String unEscapeBasicHtml(String input) {
		c s = new c(b.a());
		return s.a(input);
	}

	public static String readRawResourceFileIntoString(Context ctx, int textFileResourceId) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream inputStream = ctx.getResources().openRawResource(textFileResourceId);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String nextLine;

			while ((nextLine = bufferedReader.readLine()) != null) {
				// Every line, including the last, ends with "\n" whatever the file's own line
				// endings were.
				sb.append(nextLine + "\n");
			}
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Returns the formatted time elapsed since the given time, which is in
	 * seconds.
	 */
	@SuppressLint("DefaultLocale")
	public static String friendlyTimeDisplay(long timeFromNow) {
		// The argument is an epoch time in seconds, scaled to millis before subtracting, so 1000 *
		// timeFromNow overflows for values beyond about 9.2e15. A time in the future gives a
		// negative span, which falls into the seconds branch.
		long secondsSpan = ((System.currentTimeMillis()) - 1000 * timeFromNow) / 1000;
		String displayString;
		if (secondsSpan < 60) {
			// Zero and one both take the singular form, so a span of 0 reads "0 second".
			displayString = String.format("%d %s", secondsSpan, secondsSpan > 1 ? "seconds" : "second");
		} else if (secondsSpan < 3600) {
			long minutesSpan = secondsSpan / 60;
			displayString = String.format("%d %s", minutesSpan, minutesSpan > 1 ? "minutes" : "minute");
		} else if (secondsSpan < 86400) {
			long hoursSpan = secondsSpan / 3600;
			displayString = String.format("%d %s", hoursSpan, hoursSpan > 1 ? "hours" : "hour");
		} else if (secondsSpan < 2592000) {
			long daysSpan = secondsSpan / 86400;
			displayString = String.format("%d %s", daysSpan, daysSpan > 1 ? "days" : "day");
		} else if (secondsSpan < 31536000) {
			long monthsSpan = secondsSpan / 2592000;
			displayString = String.format("%d %s", monthsSpan, monthsSpan > 1 ? "months" : "month");
		} else {
			long yearsSpan = secondsSpan / 31536000;
			displayString = String.format("%d %s", yearsSpan, yearsSpan > 1 ? "years" : "year");
		}
		return displayString;
	}

	/**
	 * Returns the MM:SS:mmm time representation for a given time in milliseconds
	 * 
	 * @param timeInMilliseconds
	 */
	public static String standardTimeString(long timeInMilliseconds) {
		long millis = timeInMilliseconds % 1000;
		long seconds = (timeInMilliseconds / 1000) % 60;
		// Minutes are not wrapped at an hour, so 3723004 ms gives "62:03:004"; the field widths
		// are minimums and can grow.
		long minutes = timeInMilliseconds / 60000;
		return String.format("%02d:%02d:%03d", minutes, seconds, millis);
	}
	
	/**
	 * Returns the friendly file length representation
	 * 
	 * @param byteCount
	 */
	public static String friendlyLengthDisplay(long byteCount) {
		String fileSize;
		if (byteCount > 0) {
			// Each threshold is a strict greater-than, so exactly 1024 bytes prints "1024 Bytes"
			// and 1048576 prints "1024.00 KB".
			if (byteCount > 1024 * 1024 * 1024) {
				fileSize = String.format("%.2f GB", byteCount / (1024.0f * 1024 * 1024));
			} else if (byteCount > 1024 * 1024) {
				fileSize = String.format("%.2f MB", byteCount / (1024.0f * 1024));
			} else if (byteCount > 1024) {
				fileSize = String.format("%.2f KB", byteCount / 1024.0f);
			} else {
				fileSize = String.format("%d Bytes", byteCount);
			}
		} else {
			// Zero and negative counts, such as -1 for an unreported length, print "unknown".
			fileSize = "unknown";
		}
		return fileSize;
	}
	
	/**
	 * Returns the items' file paths relative to the sdcard root, each followed
	 * by ", "
	 * 
	 * @param gifContentItemList
	 */
	public static String getGifCotentsNames(ArrayList<GifContentItem> gifContentItemList) {
		String cp = "";
		for (GifContentItem item : gifContentItemList) {
			// The trailing ", " is kept after the last item, and an empty list gives "".
			cp = cp + FileUtil.getPathFromSdcardRoot(item.getFilePath()) + ", ";
		}
		return cp;
	}
}
