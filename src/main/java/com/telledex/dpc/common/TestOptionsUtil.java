package com.telledex.dpc.common;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

/**
 * Helper class that can be used to determine which debug/test options are enabled on the device
 */
@SuppressWarnings("unused")
public class TestOptionsUtil {

    private final Context context;
    private final Factory factory;

    private Set<String> testOptionsSet;

    /**
     * Results are cached per instance. A test-option directory or server setting that changes
     * later is not seen until a new TestOptionsUtil is created.
     */
    private HashMap<Enum, Boolean> testOptions;

    /**
     * used for debug modes.
     *
     * Makes a directory for this to work:
     *
     * To enable LOG_TRACE: create the directory "TestOptions/LOG_TRACE" in the app's external files directory
     * All of these TEST_OPTIONS enum values can be used for testing
     *
     */
    public enum TEST_OPTIONS {
        LOG_DEBUG("LOG_DEBUG"),
        LOG_TRACE("LOG_TRACE"),
        NEW_WIFI("AndroidEnterpriseNewWiFiAPI"),
        FORCE_SAFETYNET("ForceSafetyNetDuringHwInv"),
        FORCE_PLAY_INTEGRITY("ForcePlayIntegrityDuringHwInv"),
        SHORTER_DELAYS("SHORTER_DELAYS"),
        ;

        private final String serverName;
        TEST_OPTIONS(String serverName) {
            this.serverName = serverName;
        }

        public String getServerName() {
            return this.serverName;
        }
    };

    public TestOptionsUtil(Context context) {
        this.context = context;
        testOptions = new HashMap<>();
        factory = new Factory(context);
    }

    public TestOptionsUtil(Context context, Factory factory) {
        this.context = context;
        testOptions = new HashMap<>();
        this.factory = factory;
    }

    private boolean isTestOptionEnabledDevice(TEST_OPTIONS testOption) {
        // The directory uses the enum name, not the server name. For example, NEW_WIFI is enabled
        // by "TestOptions/NEW_WIFI" on the device but by "AndroidEnterpriseNewWiFiAPI" from the
        // server.
        File directory = new File(context.getExternalFilesDir(null), "TestOptions/" + testOption.name());
        return directory.isDirectory();
    }

    private boolean isTestOptionEnabledServer(TEST_OPTIONS testOption) {
        if (testOptionsSet == null) {
            // Loaded once and shared by all options for the lifetime of this instance.
            testOptionsSet = factory.getPreferencesUtil().getStringSetDontModify(SharedPrefKeys.TEST_OPTIONS);
        }
        return testOptionsSet.contains(testOption.getServerName());
    }


    /**
     *  Accepts a TEST_OPTIONS enum, returns if the condition is present on the device or the server configuration as boolean
     */
    public boolean isTestOptionEnabled(TEST_OPTIONS testOption) {
        if (testOptions.get(testOption) == null) {
            // The device directory is checked first. Preferences are only read when no directory
            // exists.
            boolean result = isTestOptionEnabledDevice(testOption) || isTestOptionEnabledServer(testOption);
            testOptions.put(testOption, result);
        }
        return testOptions.get(testOption);
    }

}
