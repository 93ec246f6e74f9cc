package com.telledex.dpc.controller.jobStepExecutionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.DevicePolicyManagerShadow;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.controller.http.EnrollmentDataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.controller.logic.CertificateInstallLogicSystem;
import com.telledex.dpc.util.X509Utils;
import com.telledex.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class SCEPCertificateJobTest {

    /**
     * JobStepId is 's' plus the entry, so entry "s1" gives "ss1". scepEntryIdAsString equals the
     * entry, which is the id a WiFi step names in scepEntry.
     */
    static String scepStep(String profile, String entry) {
        return "{'__type':'JobstepSCEPConfiguration:#Telledex.Bms.Endpoints.Android','JobStepId':'s" + entry + "','profileIdentifier':'" + profile
                + "','profileEntryId':'" + entry + "','genericSCEPConfiguration':{'__type':'GenericSCEPConfiguration:#Telledex.Bms.Common.Profile',"
                + "'scepEntryTitle':'user certificate','scepSettings':{'subjectName':'CN=alice','keyLength':1024,'retryCount':1,'scepEntryIdAsString':'" + entry + "'}}}";
    }

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * keyPairs is a static map on this shadow class and is read through the class, not this
     * instance.
     */
    private final DevicePolicyManagerShadow dpm = Shadow.extract(context.getSystemService(DevicePolicyManager.class));
    private StubServer server;

    /** Enrolled with the stand-in server as the enrollment screen does it. */
    @Before
    public void enroll() throws Exception {
        dpm.setDeviceOwner(DeviceAdminReceiver.getComponentName(context));
        // Port 0 takes any free port. "1234" is the same value passed as the third argument of the
        // enrollment call.
        server = new StubServer(0, "1234", null, null);
        AtomicReference<Object> answer = new AtomicReference<>();
        // The enrollment call gets the server code without its first five characters.
        new EnrollmentDataTransferController(context).getEnrollmentPackageAsync(server.address(), server.code().substring(5), "1234", true,
                new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        try {
                            answer.set(response.body().bytes());
                        } catch (Exception e) {
                            answer.set(e);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        answer.set(anError);
                    }
                });
        // This waits at most 500 × 20 ms = 10 s, idling the main looper so a callback posted there
        // can run.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An error object in answer makes this cast throw, which fails the setup.
        new FileUtil(context).saveToFile("certs.zip", (byte[]) answer.get());
        // Reads the enrollment certificates from the files directory where certs.zip was just
        // saved.
        new CertificateInstallLogicPrivate(context).installEnrollmentCerts(context.getFilesDir().getPath());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void scepCertificateIsInstalledAsKeyPairAndRemovedWithItsProfile() throws Exception {
        assertTrue(JobSteps.run(context, scepStep("P4", "s1")).get(0).isSuccess());
        // The SCEP step alone installs nothing. The key pair is installed by this separate pass.
        assertTrue(JobSteps.offMainThread(() -> CertificateInstallLogicSystem.installStandaloneCertificates(context)).isSuccess());
        assertEquals(1, DevicePolicyManagerShadow.keyPairs.size());
        String alias = DevicePolicyManagerShadow.keyPairs.keySet().iterator().next();
        X509Certificate certificate = (X509Certificate) DevicePolicyManagerShadow.keyPairs.get(alias);
        assertEquals("CN=alice", certificate.getSubjectX500Principal().getName());
        // The alias is the certificate's SHA-1 fingerprint in lower case.
        assertEquals(X509Utils.getCertificateSHA1Fingerprint(certificate, "").toLowerCase(Locale.ROOT), alias);

        assertTrue(JobSteps.run(context, "{'__type':'JobstepProfileUninstall:#Telledex.Bms.Endpoints.Android','JobStepId':'u4','profileIdentifier':'P4'}").get(0).isSuccess());
        // Uninstalling P4 removes the key pair that came from its SCEP entry.
        assertTrue(DevicePolicyManagerShadow.keyPairs.isEmpty());
    }

    @Test
    public void eapTlsWiFiUsesTheCertificatesOfItsProfileInsteadOfInstallingThem() throws Exception {
        // All three steps belong to P3 and run in one job. The WiFi step refers to the other two
        // through caCertEntry 'c1' and scepEntry 's1', which match their entry ids.
        assertTrue(JobSteps.run(context, scepStep("P3", "s1") + "," + CertificateJobTest.certificateStep("P3", "c1") + ","
                + WiFiProfileJobTest.wifiStep("P3", "w1", "'ssid':'corp','networkSecurityType':5,'eapMethod':1,'eapUsername':'alice',"
                + "'eapDomain':'corp.example','caCertEntry':'c1','scepEntry':'s1'")).stream().allMatch(r -> r.isSuccess()));
        // This runs even after the WiFi step, yet the certificates of P3 stay uninstalled.
        assertTrue(JobSteps.offMainThread(() -> CertificateInstallLogicSystem.installStandaloneCertificates(context)).isSuccess());

        WifiConfiguration network = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().get(0);
        // The client certificate comes from the SCEP entry and the CA from the certificate entry.
        assertEquals("CN=alice", network.enterpriseConfig.getClientCertificate().getSubjectX500Principal().getName());
        assertEquals("CN=Telledex Test CA", network.enterpriseConfig.getCaCertificate().getSubjectX500Principal().getName());
        // The certificates are held only in the network's enterprise configuration: no key pair
        // and no CA are installed with the DevicePolicyManager.
        assertTrue(DevicePolicyManagerShadow.keyPairs.isEmpty());
        assertFalse(context.getSystemService(DevicePolicyManager.class).hasCaCertInstalled(DeviceAdminReceiver.getComponentName(context),
                network.enterpriseConfig.getCaCertificate().getEncoded()));
    }
}
