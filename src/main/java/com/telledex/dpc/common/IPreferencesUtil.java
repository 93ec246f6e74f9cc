/*
 * Defines the key-value preference contract: typed get and save for long, int, boolean, string and
 * string-set values, plus increment and removal by key. Factory.getPreferencesUtil returns
 * PreferencesUtil as this type.
 */
package com.telledex.dpc.common;

import java.util.Set;

public interface IPreferencesUtil {
    long getLong(String key);
    int getInt(String key, int defValue);
    void saveInt(String key, int value);
    boolean getBoolean(String key);
    void saveBoolean(String key, boolean value);
    String get(String key, String defValue);
    String get(String key);
    void save(String key, String value);
    void saveLong(String key, long value);
    int getInt(String key);
    void incrementInt(String key);
    Set<String> getStringSetCopy(String key);
    Set<String> getStringSetDontModify(String key);
    void addToStringSet(String key, String value);
    void removeFromStringSet(String key, String value);
    void saveStringSet(String key, Set<String> set);
    void removePreference(String key);
}
