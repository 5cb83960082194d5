package com.ralsator.souratalkahfyasserdosari;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormat {
    /** For example 125000 gives "2:05" and 3725000 gives "1:02:05". */
    public static String formatMillis(int millis) {
        // Integer division drops the milliseconds, e.g. 1999 gives "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours are shown separately, e.g. 3725 seconds gives 1, 2 and
        // 5.
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        // Hours appear only when there is at least one.
        return (hours > 0)
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills the format's two places with the sizes, such as "Downloading 1.2 MB of 3.4 MB". */
    public static String formatBytes(Context context, long bytes, long total, String format) {
        // Sizes are formatted for the device locale.
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Kilobytes, so that a size of up to two terabytes fits a ProgressBar's int. */
    public static int toProgressUnits(long bytes) {
        // Truncates, e.g. 3,500,000 bytes gives 3417. Integer.MAX_VALUE kilobytes is about two
        // terabytes.
        return (int) (bytes / 1024);
    }
}
