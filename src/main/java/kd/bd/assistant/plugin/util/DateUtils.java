package kd.bd.assistant.plugin.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts of the project.
 */
public class DateUtils {
    public static final String DATE_FORMAT = "yyyyMMdd";

    /** The day of the date as yyyyMMdd. */
    public static String getDateFormat(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the default
        // time zone.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
