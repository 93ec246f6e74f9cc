package com.telledex.dpc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.controller.http.EnrollmentDataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.stub.server.StubServer;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

/** Starts the stand-in management server and installs its enrollment package as the enrollment screen does. */
public final class StubServerEnrollment {
    public static StubServer enroll(Context context) throws Exception {
        StubServer server = new StubServer(0, "ABCDEFGHIJKLMN", null, null);
        // The code has two parts around a dash, passed as code[1] then code[0]. A code without a
        // dash throws here.
        String[] code = server.code().split("-");
        AtomicReference<Response> response = new AtomicReference<>();
        new EnrollmentDataTransferController(context).getEnrollmentPackageAsync(server.address(), code[1], code[0], true,
                new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response r) {
                        response.set(r);
                    }

                    @Override
                    public void onError(ANError anError) {
                        throw new AssertionError(anError);
                    }
                });
        // Waits at most 600 × 20 ms = 12 s. Idling delivers the callback when it is posted to the
        // main looper. With no response, response.get() is null on the next line.
        for (int i = 0; i < 600 && response.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The response body is saved under the name that installEnrollmentCerts reads from the
        // files folder.
        new FileUtil(context).saveToFile(CertificateInstallLogicPrivate.ENROLLMENT_CERTS_ZIP_NAME, response.get().body().bytes());
        new CertificateInstallLogicPrivate(context).installEnrollmentCerts(context.getFilesDir().getAbsolutePath());
        return server;
    }
}
