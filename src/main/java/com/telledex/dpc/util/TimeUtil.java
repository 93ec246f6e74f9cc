/*
 * Turns dates and second counts into display strings and parses ISO 8601 timestamps. Dates use the
 * device's locale-aware medium date and time formats, optionally followed by the zone name.
 * Durations are split into days, hours, minutes and seconds with localized unit words.
 */
package com.telledex.dpc.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.telledex.dpc.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

    public static String getDateTimeString(TimeZone timeZone, Date date, Context context) {
        String result = "";

        // Both formatters follow the user's locale and 12/24-hour setting from the context.
        // Setting the zone on each makes the output show the given zone rather than the device's
        // zone.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        dateFormat.setTimeZone(timeZone);
        result += dateFormat.format(date);

        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        timeFormat.setTimeZone(timeZone);
        result += " " + timeFormat.format(date);

        return result;
    }

    public static String getTimezoneDateTimeString(TimeZone timeZone, Date date, Context context) {
        String result = getDateTimeString(timeZone, date, context);
        String timezoneString = timeZone.getDisplayName(Locale.getDefault());
        result += " " + timezoneString;

        return result;
    }

    public static String getHumanReadableStringFromSecoundsDuration(int seconds, Resources res) {
        if (res == null) {
            return "";
        }
        long days, hours, minutes, sec, sec2;

        // Each step keeps the remainder after taking the whole larger units: 90061 s gives 1 day
        // with 3661 s left, then 1 hour with 61 s left, then 1 minute and 1 second.
        days = TimeUnit.SECONDS.toDays(seconds);
        sec2 = seconds - TimeUnit.DAYS.toSeconds(days);
        sec2 = (int) sec2;
        hours = TimeUnit.SECONDS.toHours(sec2);
        sec = sec2 - TimeUnit.HOURS.toSeconds(hours);
        sec = (int) sec;
        minutes = TimeUnit.SECONDS.toMinutes(sec);
        sec2 = sec - TimeUnit.MINUTES.toSeconds(minutes);
        sec2 = (int) sec2;

        StringBuilder durationStringBuilder = new StringBuilder();
        String durationString;

        // Units that come out as zero are skipped, so 3600 yields only the hour part and 0 yields
        // an empty string. Every part ends in a space, which leaves a trailing space.
        if (days != 0) {
            durationString = res.getString(days == 1 ? R.string.day : R.string.days);
            durationStringBuilder.append(days).append(" ").append(durationString).append(" ");
        }

        if (hours != 0) {
            durationString = res.getString(hours == 1 ? R.string.hour : R.string.hours);
            durationStringBuilder.append(hours).append(" ").append(durationString).append(" ");
        }

        if (minutes != 0) {
            durationString = res.getString(minutes == 1 ? R.string.minute : R.string.minutes);
            durationStringBuilder.append(minutes).append(" ").append(durationString).append(" ");
        }

        if (sec2 != 0) {
            durationString = res.getString(sec2 == 1 ? R.string.second : R.string.seconds);
            durationStringBuilder.append(sec2).append(" ").append(durationString).append(" ");
        }

        return durationStringBuilder.toString();
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parseDateFromISO8601TimeString(String timeString) throws ParseException {
        DateFormat dateFormat;
        try {
            // For "...T05:06:07.123Z" the text before the dot plus "+00:00" is parsed. Without a
            // dot, a Z is rewritten to "+00:00" and an explicit offset is kept.
            if (timeString.contains(".")) {
                // Drop fractional seconds and everything after them, assume UTC
                String[] seconds = timeString.split("\\.");
                timeString = seconds[0];
                timeString = timeString + "+00:00";
            } else {
                timeString = timeString.replace("Z", "+00:00");
            }

            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } catch (IllegalArgumentException iae) {
            dateFormat = DateFormat.getDateTimeInstance();
        }

        return dateFormat.parse(timeString);
    }
}
