/*
 * Date helpers: each call builds a new SimpleDateFormat, and getYear reads the year in the default
 * time zone.
 */
package it.tnx.commons;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * dd/MM/yyyy, "" for null.
     */
    public static String formatDateIta(Date d) {
        return d == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(d);
    }

    public static Integer getYear(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR);
    }
}
