/*
 * Pins the texts made from byte counts, millisecond durations and epoch seconds, under a US
 * default locale so that decimals print with a dot.
 */
package app.download;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

/** The size, duration and time-ago texts shown in the lists, player and reddit pages. */
public class StringUtilsTest {

    @Before
    public void useDotDecimals() {
        // Set before each test so that the expected decimal texts do not depend on the machine's
        // locale.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void fileSizesStepUpAboveEachUnit() {
        assertEquals("unknown", StringUtils.formatFileSize(0));
        assertEquals("unknown", StringUtils.formatFileSize(-1));
        // Exactly 1024 stays in bytes and 1024 × 1024 stays in KB: a unit is used only once the
        // value is above the size of the unit before it.
        assertEquals("1024 Bytes", StringUtils.formatFileSize(1024));
        assertEquals("1.50 KB", StringUtils.formatFileSize(1536));
        assertEquals("1024.00 KB", StringUtils.formatFileSize(1024 * 1024));
        assertEquals("5.00 MB", StringUtils.formatFileSize(5L * 1024 * 1024));
        assertEquals("3.00 GB", StringUtils.formatFileSize(3L * 1024 * 1024 * 1024));
    }

    @Test
    public void durationsReadMinutesSecondsMillis() {
        assertEquals("00:00:000", StringUtils.formatDuration(0));
        assertEquals("00:59:999", StringUtils.formatDuration(59_999));
        // Minutes do not wrap at an hour.
        assertEquals("62:03:004", StringUtils.formatDuration(3_723_004L));
    }

    @Test
    public void timeAgoTakesTheLargestWholeUnit() {
        // formatTimeAgo takes epoch seconds. 90 s rounds down to 1 minute, 2 days and 5 s to 2
        // days, and 400 days to 1 year.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("1 minute", StringUtils.formatTimeAgo(now - 90));
        assertEquals("2 days", StringUtils.formatTimeAgo(now - 2 * 86400 - 5));
        assertEquals("1 year", StringUtils.formatTimeAgo(now - 400L * 86400));
    }
}
