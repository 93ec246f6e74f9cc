/*
 * Wraps the app's default SharedPreferences in typed getters and savers, with helpers for string
 * sets and a text dump of all entries for sharing. Every write goes through commit, so it is
 * stored before the call returns. Missing keys read as 0, false, "" or an empty set. The set
 * helpers read a copy, change it and save it back, so the set instance SharedPreferences holds is
 * never changed in place.
 */
package com.telledex.dpc.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreferencesUtil implements IPreferencesUtil {

    private SharedPreferences prefs;
    /**
     * Static and filled once at class load, so every instance masks the same keys; matching is
     * exact and case-sensitive.
     */
    private static HashSet<String> forbiddenKeysForSharingExport = new HashSet<>();

    static {
        //Keys whose values are masked when the preferences are exported for sharing.
        forbiddenKeysForSharingExport.add("DEDICATED_DEVICE_MODE_KEY_COMBINATION");
        forbiddenKeysForSharingExport.add("ZERO_TOUCH_PROFILE_SECRET");
        forbiddenKeysForSharingExport.add("DEDICATED_DEVICE_MODE_HASHED_PW_ENCRYPTED");
        forbiddenKeysForSharingExport.add("managed_google_play_authentication_token");
        forbiddenKeysForSharingExport.add("one_time_token");
        forbiddenKeysForSharingExport.add("PUSH_TOKEN");
    }

    public PreferencesUtil(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void saveInt(String keyName, int value) {
        // commit writes synchronously and blocks the caller until the value is stored; the lint
        // suppression covers choosing it over apply, and each saver below does the same.
        prefs.edit().putInt(keyName, value).commit();
    }

    @Override
    public int getInt(String keyName) {
        // A missing key reads as 0, which incrementInt relies on.
        return getInt(keyName, 0);
    }

    @Override
    public int getInt(String keyName, int defaultVal) {
        return prefs.getInt(keyName, defaultVal);
    }

    @Override
    public long getLong(String keyName) {
        return prefs.getLong(keyName, 0);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void saveLong(String keyName, long value) {
        prefs.edit().putLong(keyName, value).commit();
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void saveBoolean(String keyName, boolean value) {
        prefs.edit().putBoolean(keyName, value).commit();
    }

    @Override
    public boolean getBoolean(String keyName) {
        return prefs.getBoolean(keyName, false);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void save(String keyName, String value) {
        prefs.edit().putString(keyName, value).commit();
    }

    @Override
    public String get(String keyName) {
        // A missing key yields the empty string, not null.
        return get(keyName , "");
    }

    @Override
    public String get(String keyName, String defValue) {
        return prefs.getString(keyName, defValue);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void removePreference(String keyName) {
        prefs.edit().remove(keyName).commit();
    }

    @Override
    public void incrementInt(String keyName)
    {
        // A key never saved reads as 0, so the first call stores 1 and the next stores 2.
        int intValue = getInt(keyName);
        intValue += 1;
        saveInt(keyName, intValue);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void saveStringSet(String keyName, Set<String> value) {
        // The set instance returned by SharedPreferences.getStringSet must not be modified.
        // Get a copy of the stored set, modify that copy and save it via putStringSet.
        prefs.edit().putStringSet(keyName, value).commit();
    }

    @Override
    public Set<String> getStringSetDontModify(String keyName) {
        // A missing key yields a fresh empty set, so callers need no null check.
        return prefs.getStringSet(keyName, new HashSet<String>());
    }

    @Override
    public Set<String> getStringSetCopy(String keyName) {
        //See info about modifying the set instance in SharedPreferences.getStringSet
        return new HashSet<>(prefs.getStringSet(keyName, new HashSet<String>()));
    }

    @Override
    public void addToStringSet(String keyName, String value) {
        // Stored {"a"} plus "b" saves {"a","b"}; adding "a" again saves the set unchanged, because
        // the copy is a HashSet.
        Set<String> _set = getStringSetCopy(keyName);
        _set.add(value);
        saveStringSet(keyName, _set);
    }

    @Override
    public void removeFromStringSet(String keyName, String value) {
        Set<String> _set = getStringSetCopy(keyName);
        // Removing a value that is not present still rewrites the unchanged set.
        _set.remove(value);
        saveStringSet(keyName, _set);
    }

    public String getFormattedPrefsForSharing(){
        final String headline = "[keyvalue] => [value in sharedprefs]";
        List<String> lines = new ArrayList<>();
        lines.add(headline);
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()){
            String logLine;
            //Mask the values of sensitive keys.
            if(forbiddenKeysForSharingExport.contains(entry.getKey())){
                // An empty or whitespace-only value shows as "-empty-", and any other value as
                // "*****", so the export shows whether a secret is set without revealing it.
                String emptyNotice = Strings.isEmptyOrWhitespace((entry.getValue().toString())) ? "-empty-" : "*****";
                logLine = ("[" + entry.getKey() + "] => [" + emptyNotice + "]");
            } else {
                // Values are printed with their own toString, so a string set appears in the set's
                // bracketed form.
                logLine = ("[" + entry.getKey() + "] => [" + entry.getValue() + "]");
            }
            lines.add(logLine);
        }
        // The headline comes first, then one line per entry in the order the map returned by
        // getAll iterates them.
        return TextUtils.join("\n", lines);
    }
}
