/*
 * Turns values of unknown type, such as map entries, JDBC objects and XML text, into strings,
 * numbers and dates, treating null and blank the same way throughout.
 */
package it.tnx.commons;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Conversions of the loose values read from XML files, maps and the database.
 */
public class cu {

    /**
     * null becomes ""; anything else its text.
     */
    public static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static boolean sIsBlank(Object o) {
        return StringUtils.isBlank(s(o));
    }

    /**
     * The number as a Double, 0 when it is empty or not a number.
     */
    public static Double d0e(Object o) {
        // Any Number converts directly. Text is trimmed, so " 12.5 " gives 12.5, while "", null or
        // "abc" give 0.
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.valueOf(s(o).trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * ISO text such as "2024-01-31" (as in the XML files), or a date that JDBC returns (java.sql.Date, Timestamp). null
     * when blank.
     */
    public static Date toDate(Object o) throws Exception {
        if (o instanceof Date) {
            return (Date) o;
        }
        if (sIsBlank(o)) {
            return null;
        }
        // SimpleDateFormat.parse throws ParseException when the text does not start with a date of
        // this form.
        return new SimpleDateFormat("yyyy-MM-dd").parse(s(o).trim());
    }

    /**
     * null when blank.
     */
    public static Integer i(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // A Number is truncated, so 2.9 gives 2. Text must be a whole number: "1.5" throws
        // NumberFormatException.
        return sIsBlank(o) ? null : Integer.valueOf(s(o).trim());
    }

    public static Integer i0(Object o) {
        Integer i = i(o);
        return i == null ? 0 : i;
    }

    public static Long l(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return sIsBlank(o) ? null : Long.valueOf(s(o).trim());
    }
}
