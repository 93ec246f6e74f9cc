package com.telledex.dpc;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.telephony.data.ApnSetting;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's DevicePolicyManager (named in robolectric.properties, so every test and the app's start
 * have it): Robolectric's plus the device owner policies it lacks, kept device-wide as the platform keeps
 * them: the required password complexity, the override APNs (ids given on add), the CA certificates and
 * the key pairs.
 */
@Implements(DevicePolicyManager.class)
public class DevicePolicyManagerShadow extends ShadowDevicePolicyManager {
    /**
     * Static so that every DevicePolicyManager instance shares one device-wide state.
     * resetPolicies clears it between tests.
     */
    private static int requiredPasswordComplexity;
    /**
     * Keyed by id in a TreeMap, so getOverrideApns lists APNs in id order.
     */
    private static final Map<Integer, ApnSetting> overrideApns = new TreeMap<>();
    public static boolean overrideApnsEnabled;
    /**
     * This is not cleared in resetPolicies, so ids keep rising across tests and are never reused.
     * The first id is 1.
     */
    private static int lastApnId;
    /**
     * Wrapped in ByteBuffer because arrays compare by identity. Here the same bytes are the same
     * certificate, so installing them twice returns false the second time.
     */
    private static final Set<ByteBuffer> caCertificates = new HashSet<>();
    public static final Map<String, Certificate> keyPairs = new HashMap<>();

    /**
     * Robolectric calls this between tests. Robolectric's own DevicePolicyManager state is reset
     * first.
     */
    @Resetter
    public static void resetPolicies() {
        ShadowDevicePolicyManager.reset();
        requiredPasswordComplexity = DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
        overrideApns.clear();
        overrideApnsEnabled = false;
        caCertificates.clear();
        keyPairs.clear();
    }

    @Implementation
    protected void setRequiredPasswordComplexity(int complexity) {
        requiredPasswordComplexity = complexity;
    }

    @Implementation
    protected int getRequiredPasswordComplexity() {
        return requiredPasswordComplexity;
    }

    @Implementation
    protected int addOverrideApn(ComponentName admin, ApnSetting apnSetting) {
        // The id is written into the setting itself, so getId on a stored APN matches the id
        // returned here.
        ReflectionHelpers.setField(apnSetting, "mId", ++lastApnId);
        overrideApns.put(lastApnId, apnSetting);
        return lastApnId;
    }

    @Implementation
    protected boolean updateOverrideApn(ComponentName admin, int apnId, ApnSetting apnSetting) {
        // An unknown id stores nothing and returns false, as on the platform.
        if (!overrideApns.containsKey(apnId)) {
            return false;
        }
        ReflectionHelpers.setField(apnSetting, "mId", apnId);
        overrideApns.put(apnId, apnSetting);
        return true;
    }

    @Implementation
    protected boolean removeOverrideApn(ComponentName admin, int apnId) {
        return overrideApns.remove(apnId) != null;
    }

    @Implementation
    protected List<ApnSetting> getOverrideApns(ComponentName admin) {
        // A copy, so callers cannot change the stored APNs.
        return new ArrayList<>(overrideApns.values());
    }

    @Implementation
    protected void setOverrideApnsEnabled(ComponentName admin, boolean enabled) {
        overrideApnsEnabled = enabled;
    }

    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
        return caCertificates.add(ByteBuffer.wrap(certBuffer));
    }

    @Implementation
    protected void uninstallCaCert(ComponentName admin, byte[] certBuffer) {
        caCertificates.remove(ByteBuffer.wrap(certBuffer));
    }

    @Implementation
    protected boolean hasCaCertInstalled(ComponentName admin, byte[] certBuffer) {
        return caCertificates.contains(ByteBuffer.wrap(certBuffer));
    }

    @Implementation
    protected boolean installKeyPair(ComponentName admin, PrivateKey privKey, Certificate cert, String alias) {
        // Only the certificate is kept, and an alias in use is replaced.
        keyPairs.put(alias, cert);
        return true;
    }

    @Implementation
    protected boolean removeKeyPair(ComponentName admin, String alias) {
        return keyPairs.remove(alias) != null;
    }
}
