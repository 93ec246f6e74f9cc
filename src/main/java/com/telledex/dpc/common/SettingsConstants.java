/*
 * Holds shared constants: SharedPreferences key names for the current job instance's failure
 * counts and timer, limit values named after those keys, a default polling interval in seconds, a
 * logcat tag and two log file names.
 */
package com.telledex.dpc.common;

public class SettingsConstants
{
    public static final String LOGCAT_TAG = "bMA:";

    /*
        Keys for storing some information in SharedPreferences
     */
    public static final String CURRENT_JOBINSTANCE_TRANSMISSION_FAILED = "CURRENT_JOBINSTANCE_TRANSMISSION_FAILED";
    /**
     * Each key's string value equals its constant name, so stored keys read the same as the
     * identifiers in code.
     */
    public static final String CURRENT_JOBINSTANCE_EXECUTION_FAILED = "CURRENT_JOBINSTANCE_EXECUTION_FAILED";
    public static final String CURRENT_JOBINSTANCE_EXECUTION_TIMER = "CURRENT_JOBINSTANCE_EXECUTION_TIMER";

    public static final int CURRENT_JOBINSTANCE_EXECUTION_FAILED_MAX = 3;
    public static final int CURRENT_JOBINSTANCE_TRANSMISSION_FAILED_MAX = 10;
    public static final int CURRENT_JOBINSTANCE_EXECUTION_FAILED_MAX_DAYS = 7;
    public static final int CURRENT_JOBINSTANCE_TRANSMISSION_FAILED_MAX_DAYS = 8;
    public static final int CURRENT_JOBINSTANCE_EXECUTION_TIMER_MAX = 60;

    public final static int POLLING_INTERVAL_SECONDS_DEFAULT = 3600; // 60min,1h
    public final static String LOG_FILENAME = "bma_log.json";
    public final static String LOG_FILENAME_DESERIALIZED = "bma_log.txt";
}
