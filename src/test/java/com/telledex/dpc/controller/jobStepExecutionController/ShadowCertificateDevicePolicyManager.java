package com.telledex.dpc.controller.jobStepExecutionController;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Robolectric's DevicePolicyManager plus the CA certificate and key pair stores it lacks. */
@Implements(DevicePolicyManager.class)
public class ShadowCertificateDevicePolicyManager extends ShadowDevicePolicyManager {

    private final Set<ByteBuffer> caCertificates = new HashSet<>();
    public final Map<String, Certificate> keyPairs = new HashMap<>();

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
        keyPairs.put(alias, cert);
        return true;
    }

    @Implementation
    protected boolean removeKeyPair(ComponentName admin, String alias) {
        return keyPairs.remove(alias) != null;
    }
}
