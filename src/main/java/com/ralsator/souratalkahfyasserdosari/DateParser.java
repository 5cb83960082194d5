package com.ralsator.souratalkahfyasserdosari;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of RSS feeds, with or without the day name and seconds.
 */
public final class DateParser {
    /**
     * Tried in order, first that parses wins; parse may leave trailing text unread, so a shorter
     * format can win.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
    };

    public static Date parse(String text) {
        if (text == null) return null;
        for (String format : FORMATS) {
            try {
                // A new formatter each time, as SimpleDateFormat keeps state; Locale.US keeps
                // English day and month names readable on any device language.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
