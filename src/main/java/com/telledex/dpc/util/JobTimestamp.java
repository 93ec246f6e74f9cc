/*
 * Formats and parses timestamps as "yyyy-MM-dd HH:mm:ss" strings in UTC with an English locale,
 * and decides whether a job state's time window, starting at such a timestamp, is still open.
 * Formatting and parsing share one pattern, so a string produced here parses back to the same
 * second.
 */
package com.telledex.dpc.util;

import com.telledex.dpc.common.SettingsConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides static methods to return timestamps in date format as UTC timestamp.
 */
public class JobTimestamp {
    private final static String timestampFormatPattern = "yyyy-MM-dd HH:mm:ss";
    private final static Locale timestampLocale = Locale.ENGLISH;

    /**
     * Builds a new SimpleDateFormat on every call because the class keeps mutable state and should
     * not be used by several threads at once. The UTC zone makes the output independent of the
     * device's zone.
     */
    public static SimpleDateFormat getDefaultUtcDateFormat(){
        SimpleDateFormat format = new SimpleDateFormat(timestampFormatPattern, timestampLocale);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getNewTimestampUTCFromDate() {
        Date date = new Date();
        return getDefaultUtcDateFormat().format(date);
    }

    public static String getNewTimestampUTCFromDate(Date date) {
        return getDefaultUtcDateFormat().format(date);
    }

    /**
     * Returns true if the current time is before the given timestamp plus the time frame allowed for {@code jobstate}.
     */
    public static boolean isJobWithinExecutionTimeFrame(String timestampStr, String jobstate) throws ParseException {
        return isJobWithinExecutionTimeFrame(parseTimestampUTC(timestampStr), jobstate);
    }

    public static boolean isJobWithinExecutionTimeFrame(Date timestamp, String jobstate) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(timestamp);

        // Each known state pushes the deadline forward by its SettingsConstants limit. Any other
        // state adds nothing, so the result is true only when the timestamp itself lies in the
        // future.
        if (jobstate.equals("CURRENT_JOBINSTANCE_EXECUTION_FAILED")) {
            // 7 days
            calendar.add(Calendar.DAY_OF_MONTH, SettingsConstants.CURRENT_JOBINSTANCE_EXECUTION_FAILED_MAX_DAYS);
        } else if (jobstate.equals("CURRENT_JOBINSTANCE_TRANSMISSION_FAILED")) {
            // 8 days
            calendar.add(Calendar.DAY_OF_MONTH, SettingsConstants.CURRENT_JOBINSTANCE_TRANSMISSION_FAILED_MAX_DAYS);
        } else if (jobstate.equals("CURRENT_JOBINSTANCE_EXECUTION_TIMER")) {
            // timer: max 1 minute
            calendar.add(Calendar.SECOND, SettingsConstants.CURRENT_JOBINSTANCE_EXECUTION_TIMER_MAX);
        }
        return now.before(calendar);
    }


    /**
     * Parses date strings in UTC format.
     */
    public static Date parseTimestampUTC(String dateString) throws ParseException {
        // Throws ParseException when the start of the string does not match the pattern.
        // Milliseconds are lost because the pattern stops at seconds.
        return getDefaultUtcDateFormat().parse(dateString);
    }

}
