package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.util.Base64;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.controller.logic.CertificateInstallLogicSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A CA certificate step only records the certificate. installStandaloneCertificates puts it in the
 * store, and uninstalling the profile takes it out.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobTest {

    /** A self-signed CA certificate (DER, base64). */
    static final String CA = "MIIBjTCCATOgAwIBAgIUeog1dnaeKBiVkHeDsCFRpmsKf3AwCgYIKoZIzj0EAwIwGzEZMBcGA1UEAwwQVGVsbGVkZXggVGVzdCBDQTAgFw0yNjEyMTQwMjI0NDRaGA8yMTI2MTEyMDAyMjQ0NFowGzEZMBcGA1UEAwwQVGVsbGVkZXggVGVzdCBDQTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHSmXGBZmKREwgA0jkeCplcsslWv6AxEs2lA3LXGCtxD7aokx2EqQrvugDtfF7DBTJ3YQT10c/fmYurQpw6kmJajUzBRMB0GA1UdDgQWBBQ6Y6fTXhAdjl0Nlb7q4Xcbg/T+3jAfBgNVHSMEGDAWgBQ6Y6fTXhAdjl0Nlb7q4Xcbg/T+3jAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQD1qUi1IfOEhh641EuqJBvHBNsrdS9obNz5VTqlAaIMvQIgRQVaMo7ELW62zFUPAKoDKBgiljuIiEnPUkTsOzA9wws=";

    /**
     * JobStepId is "c" plus the entry, so entry "c1" gives "cc1". The profile identifier is what a
     * later uninstall matches.
     */
    static String certificateStep(String profile, String entry) {
        return "{'__type':'JobstepCertificateInstallation:#Telledex.Bms.Endpoints.Android','JobStepId':'c" + entry + "','profileIdentifier':'" + profile
                + "','profileEntryId':'" + entry + "','genericCertificateConfiguration':{'__type':'GenericCertificateConfiguration:#Telledex.Bms.Common.Profile',"
                + "'certificateSettings':{'certificateFile':'" + CA + "','certificateType':'CA'}}}";
    }

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void caCertificateIsInstalledAfterTheJobAndRemovedWithItsProfile() throws Exception {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(DeviceAdminReceiver.getComponentName(context));
        // The DER bytes are what hasCaCertInstalled compares against.
        byte[] der = Base64.decode(CA, Base64.DEFAULT);

        assertTrue(JobSteps.run(context, certificateStep("P2", "c1")).get(0).isSuccess());
        // The step alone installs nothing; this separate call does.
        assertTrue(JobSteps.offMainThread(() -> CertificateInstallLogicSystem.installStandaloneCertificates(context)).isSuccess());
        assertTrue(dpm.hasCaCertInstalled(DeviceAdminReceiver.getComponentName(context), der));

        // 'P2' must equal the profileIdentifier of the certificate step for the removal to find
        // it.
        assertTrue(JobSteps.run(context, "{'__type':'JobstepProfileUninstall:#Telledex.Bms.Endpoints.Android','JobStepId':'u2','profileIdentifier':'P2'}").get(0).isSuccess());
        assertFalse(dpm.hasCaCertInstalled(DeviceAdminReceiver.getComponentName(context), der));
    }
}
