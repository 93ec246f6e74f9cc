package com.telledex.dpc.util.rootcheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.SharedPrefKeys;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The root check asks Google's attestation service (here its stand-in) that the server version or a test option chooses. */
@RunWith(RobolectricTestRunner.class)
public class RootCheckUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private RootCheckApis check() {
        AtomicReference<AbstractRootCheckBase.RootCheckResult> result = new AtomicReference<>();
        // The result arrives through the callback. If it has not run after the idle, result.get()
        // is null and the next line throws.
        new RootCheckUtil(app).RequestRootCheck(result::set);
        shadowOf(Looper.getMainLooper()).idle();
        return result.get().usedApiType;
    }

    @Test
    public void serversUpTo22R2GetSafetyNetAndLaterOnesPlayIntegrityUnlessATestOptionForcesSafetyNet() {
        PreferencesUtil prefs = new PreferencesUtil(app);
        // 222 must give SafetyNet and 231 Play Integrity, so the switch lies between these two
        // values.
        prefs.saveInt("server_version_int", 222);
        assertEquals(RootCheckApis.SafetyNet, check());

        prefs.saveInt("server_version_int", 231);
        assertEquals(RootCheckApis.PlayIntegrity, check());

        // 231 stays saved, so SafetyNet here can only come from the test option overriding the
        // server version.
        prefs.saveStringSet(SharedPrefKeys.TEST_OPTIONS, Collections.singleton("ForceSafetyNetDuringHwInv"));
        assertEquals(RootCheckApis.SafetyNet, check());
    }
}
