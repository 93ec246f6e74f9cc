/*
 * Converts a list of managed properties into the Bundle form Android uses for app restrictions.
 * Each property becomes a RestrictionEntry through a converter looked up in a static map keyed on
 * the property's exact runtime class. Bundle and bundle-array properties send their children back
 * through GetRestrictionEntry, so the nesting depth follows the input. The finished entries are
 * handed to RestrictionsManager.convertRestrictionsToBundle.
 */
package com.telledex.dpc.util;

import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.telledex.dpc.rest.DataTransferObjects.ManagedBoolProperty;
import com.telledex.dpc.rest.DataTransferObjects.ManagedBundleArrayProperty;
import com.telledex.dpc.rest.DataTransferObjects.ManagedBundleProperty;
import com.telledex.dpc.rest.DataTransferObjects.ManagedIntegerProperty;
import com.telledex.dpc.rest.DataTransferObjects.ManagedProperty;
import com.telledex.dpc.rest.DataTransferObjects.ManagedStringArrayProperty;
import com.telledex.dpc.rest.DataTransferObjects.ManagedStringProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser for AndroidAppConfiguration objects
 */
public class AndroidAppConfigurationParser {

    /**
     * Lookup uses getClass() equality, so a subclass of a registered type finds no converter. An
     * unregistered class makes GetRestrictionEntry throw NullPointerException on the null map
     * result.
     */
    private static Map<Class, GetRestrictionEntryInterface> getRestrictionEntryFuncs = new HashMap<>();

    static {
        getRestrictionEntryFuncs.put(ManagedBoolProperty.class, AndroidAppConfigurationParser::GetBoolRestrictionEntry);
        getRestrictionEntryFuncs.put(ManagedIntegerProperty.class, AndroidAppConfigurationParser::GetIntRestrictionEntry);
        getRestrictionEntryFuncs.put(ManagedStringProperty.class, AndroidAppConfigurationParser::GetStringRestrictionEntry);
        getRestrictionEntryFuncs.put(ManagedStringArrayProperty.class, AndroidAppConfigurationParser::GetStringArrayRestrictionEntry);
        getRestrictionEntryFuncs.put(ManagedBundleProperty.class, AndroidAppConfigurationParser::GetBundleRestrictionEntry);
        getRestrictionEntryFuncs.put(ManagedBundleArrayProperty.class, AndroidAppConfigurationParser::GetBundleArrayRestrictionEntry);
    }

    /**
     * Entries keep the input order. A null list throws at the loop, and an empty list produces a
     * Bundle with no keys.
     */
    public static Bundle ParseAndroidAppConfiguration(ArrayList<ManagedProperty> managedProperties){

        List<RestrictionEntry> entries = new ArrayList<>();

        for (ManagedProperty managedProperty : managedProperties) {
            RestrictionEntry entry = GetRestrictionEntry(managedProperty);
            entries.add(entry);
        }

        return RestrictionsManager.convertRestrictionsToBundle(entries);
    }

    /**
     * Also called by the bundle converters for each child property, so nested values are
     * dispatched through the same map.
     */
    public static RestrictionEntry GetRestrictionEntry(ManagedProperty managedProperty){
        return getRestrictionEntryFuncs
                .get(managedProperty.getClass())
                .getRestrictionEntry(managedProperty);
    }

    private static RestrictionEntry GetBoolRestrictionEntry(ManagedProperty managedProperty){
        ManagedBoolProperty managedBoolProperty = (ManagedBoolProperty) managedProperty;
        RestrictionEntry entry = new RestrictionEntry(RestrictionEntry.TYPE_BOOLEAN, managedProperty.key);
        entry.setSelectedState(managedBoolProperty.valueBool);
        return  entry;
    }

    private static RestrictionEntry GetStringArrayRestrictionEntry(ManagedProperty managedProperty){
        ManagedStringArrayProperty managedStringArrayProperty = (ManagedStringArrayProperty) managedProperty;

        // Copies the list into an array because setAllSelectedStrings takes String[]; an empty
        // list gives an empty selection.
        String[] strings = new String[managedStringArrayProperty.valueStringArray.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = managedStringArrayProperty.valueStringArray.get(i);
        }
        RestrictionEntry entry = new RestrictionEntry(RestrictionEntry.TYPE_MULTI_SELECT, managedProperty.key);
        entry.setAllSelectedStrings(strings);
        return  entry;
    }

    private static RestrictionEntry GetIntRestrictionEntry(ManagedProperty managedProperty){
        ManagedIntegerProperty managedIntegerProperty = (ManagedIntegerProperty) managedProperty;
        RestrictionEntry entry = new RestrictionEntry(RestrictionEntry.TYPE_INTEGER, managedProperty.key);
        // The explicit cast is needed because setIntValue accepts only an int.
        entry.setIntValue((int) managedIntegerProperty.valueInteger);
        return  entry;
    }

    private static RestrictionEntry GetStringRestrictionEntry(ManagedProperty managedProperty){
        ManagedStringProperty managedStringProperty = (ManagedStringProperty) managedProperty;
        RestrictionEntry entry = new RestrictionEntry(RestrictionEntry.TYPE_STRING, managedProperty.key);
        entry.setSelectedString(managedStringProperty.valueString);
        return  entry;
    }

    private static RestrictionEntry GetBundleRestrictionEntry(ManagedProperty managedProperty){
        ManagedBundleProperty managedBundleProperty = (ManagedBundleProperty) managedProperty;

        // The array has one slot per child property, and each slot is converted recursively, so a
        // bundle inside a bundle is handled the same way.
        RestrictionEntry[] bundleEntries = new RestrictionEntry[managedBundleProperty.valueBundle.managedProperty.size()];
        for (int i = 0; i < bundleEntries.length; i++) {
            bundleEntries[i] = GetRestrictionEntry(managedBundleProperty.valueBundle.managedProperty.get(i));
        }

        RestrictionEntry bundleEntry = new RestrictionEntry(RestrictionEntry.TYPE_BUNDLE, managedProperty.key);
        bundleEntry.setRestrictions(bundleEntries);
        return bundleEntry;
    }

    private static RestrictionEntry GetBundleArrayRestrictionEntry(ManagedProperty managedProperty){
        ManagedBundleArrayProperty managedBundleProperty = (ManagedBundleArrayProperty) managedProperty;

        RestrictionEntry[] bundleEntries = new RestrictionEntry[managedBundleProperty.valueBundleArray.size()];
        for (int i = 0; i < bundleEntries.length; i++) {

            // Each array item becomes one bundle entry holding all of that item's properties.
            RestrictionEntry[] itemEntries = new RestrictionEntry[managedBundleProperty.valueBundleArray.get(i).managedProperty.size()];
            for (int j = 0; j < itemEntries.length; j++) {
                itemEntries[j] = GetRestrictionEntry(managedBundleProperty.valueBundleArray.get(i).managedProperty.get(j));
            }
            // Every item entry reuses the outer property's key. For example, an array of two items
            // under key "servers" yields a TYPE_BUNDLE_ARRAY "servers" holding two TYPE_BUNDLE
            // entries that are also keyed "servers".
            RestrictionEntry itemEntry = new RestrictionEntry(RestrictionEntry.TYPE_BUNDLE, managedProperty.key);
            itemEntry.setRestrictions(itemEntries);
            bundleEntries[i] = itemEntry;
        }

        RestrictionEntry bundleEntry = new RestrictionEntry(RestrictionEntry.TYPE_BUNDLE_ARRAY, managedProperty.key);

        bundleEntry.setRestrictions(bundleEntries);
        return bundleEntry;
    }

    /**
     * Common signature shared by all six converters, which lets the map store them as method
     * references.
     */
    private interface GetRestrictionEntryInterface {
        RestrictionEntry getRestrictionEntry(ManagedProperty managedProperty);
    }

}
