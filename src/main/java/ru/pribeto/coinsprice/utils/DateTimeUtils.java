/*
 * Converts between Date and text using the two patterns from Config, always in US locale and the
 * device's default time zone. Parsing tries the patterns in array order and returns the first
 * result that succeeds, while each formatting method applies exactly one pattern.
 */
package ru.pribeto.coinsprice.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.pribeto.coinsprice.Config;

public class DateTimeUtils {

    public static final String[] DATETIME_FORMATS = {
            Config.DATETIME_FORMAT,
            Config.DATETIME_DISPLAYFORMAT
    };


    /**
     * Returns null when neither pattern parses the string. A string that both patterns accept is
     * read with Config.DATETIME_FORMAT, because it is tried first.
     */
    public static Date parseDateTimeString(String dateTimeString) {
        Date d = null;
        for (String format : DATETIME_FORMATS) {
            try {
                // A new formatter is built on every attempt, so no formatter instance is shared
                // between calls.
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat(format, Locale.US);
                dateTimeFormat.setTimeZone(TimeZone.getDefault());
                d = dateTimeFormat.parse(dateTimeString);
            } catch (ParseException ignored) {
                continue;
            }
            // Reached only after a successful parse, so the later pattern is skipped.
            break;
        }
        return d;
    }

    public static String DateTimeToString(Date date) {
        return DateTimeToString(date, Config.DATETIME_FORMAT);
    }

    public static String DateTimeToDisplayString(Date date) {
        return DateTimeToString(date, Config.DATETIME_DISPLAYFORMAT);
    }

    public static String DateTimeToString(Date date, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        df.setTimeZone(TimeZone.getDefault());
        return df.format(date);
    }
}
