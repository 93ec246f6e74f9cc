package com.telledex.dpc.controller.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.androidnetworking.common.ANResponse;
import com.telledex.dpc.StubServerEnrollment;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestType;
import com.telledex.dpc.rest.DataTransferObjects.GenericRequestResult;
import com.telledex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stand-in server's enrollment package, as the app downloads and unpacks it, and its signed requests. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentPackageTest {
    @Test
    public void packageInstallsAndItsClientCertificateSignsAcceptedRequests() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServer server = StubServerEnrollment.enroll(context);
        try {
            PreferencesUtil prefs = new PreferencesUtil(context);
            assertEquals(server.address(), prefs.get("server_address"));
            assertFalse(prefs.get("CLIENT_CERT_THUMBPRINT").isEmpty());

            DataTransferController controller = new DataTransferController(() -> prefs.get("server_address"),
                    new CertificateInstallLogicPrivate(context).loadClientCertEntryFromPrivateKeyStore());
            ANResponse<String> state = controller.queryServer(RequestType.GetState, null).executeForString();
            assertTrue(state.isSuccess());
            assertEquals("Android device 1", GsonUtil.fromJson(state.getResult(), GenericRequestResult.class).Data.get("Name"));
        } finally {
            server.stop();
        }
    }
}
