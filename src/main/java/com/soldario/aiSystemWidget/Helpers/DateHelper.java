/*
 * Static date helpers that build times relative to now, convert between Date and two fixed text
 * patterns, and give the calendar year of a Date.
 */
package com.soldario.aiSystemWidget.Helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings( { "deprecation" })
public class DateHelper {
    // SimpleDateFormat is not thread-safe, so these shared formatters are only used inside
    // synchronized static methods.
    private final static SimpleDateFormat mSqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static SimpleDateFormat mStringFormat = new SimpleDateFormat("yyyy-MM-dd");

    // Date.getYear counts years from 1900, so getYear adds this base back.
    private static int s_startingYear = 1900;

    public DateHelper() {
    }

    public static Date getToday() {
    	final Calendar today = Calendar.getInstance();
        return new Date(today.getTimeInMillis());
    }

    public static Date getLastHours(final int hours) {
    	final Calendar today = Calendar.getInstance();
        // Calendar.HOUR moves the time by hours, so getLastHours(2) is two hours before now, and a
        // negative argument moves forward.
        today.add(Calendar.HOUR, -hours);
        return new Date(today.getTimeInMillis());
    }

    public static Date getLastDays(final int days) {
        final Calendar today = Calendar.getInstance();
        today.add(Calendar.DAY_OF_MONTH, -days);
        return new Date(today.getTimeInMillis());
    }

    synchronized public static String convetDateToSQLFormat(final Date date) {
        return mSqlFormat.format(date);
    }

    synchronized public static Date convertSQLFormatToDate(final String date) {
        Date retValue = null;
        try {
            // If the string does not parse, the error is printed and null is returned, so callers
            // must check for null.
            retValue = mSqlFormat.parse(date);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return retValue;
    }

    synchronized public static String convetDateToString(final Date date) {
        return mStringFormat.format(date);
    }

    public static int getYear(final Date date) {
        return s_startingYear + date.getYear();
    }
}
