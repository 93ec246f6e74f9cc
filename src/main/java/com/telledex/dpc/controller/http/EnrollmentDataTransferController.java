/*
 * Builds enrollment POST requests for a device-management server and sends them asynchronously,
 * handing the raw OkHttp response, or any failure wrapped in an ANError, to a listener supplied by
 * the caller. The package and enrollment-mode requests go through a client that accepts the server
 * only if its certificate's SHA-1 thumbprint equals an expected value. The zero-touch request uses
 * the default client from HTTPClientFactory instead. Both package requests copy the stored
 * SafetyNet and Play Integrity results into the request and then delete them from preferences
 * before sending. Request paths are the Android base path followed by "initCom/" and a method
 * name.
 */
package com.telledex.dpc.controller.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.SharedPreferenceCryptoHandler;
import com.telledex.dpc.common.model.AndroidEnrollmentRequest;
import com.telledex.dpc.common.model.AndroidZeroTouchEnrollmentRequest;
import com.telledex.dpc.common.model.EnrollmentModeRequest;
import com.telledex.dpc.controller.logic.HardwareInventoryLogic;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.tinylog.Logger;

public class EnrollmentDataTransferController {
    /**
     * Used on every call to create new preference helpers and HTTP client factories; no client or
     * connection state is kept between calls.
     */
    private final Context mContext;

    /**
     * Path segment appended after INITCOM_METHOD, giving ".../initCom/getCertSafe" for the package
     * and enrollment-mode requests.
     */
    private static final String REQUEST_CERTS_METHOD = "getCertSafe";
    private static final String REQUEST_CERTS_ZEROTOUCH_METHOD = "getCertZeroTouch";
    private static final String INITCOM_METHOD = "initCom";

    public EnrollmentDataTransferController(Context context) {
        mContext = context;
    }

    /**
     * Uses the default client, which accepts the server if its certificate verifies against the
     * stored server or rollover CA file, a CA from the certificate database, or the system trust
     * store; that client's 60 s read and write timeouts apply.
     */
    private Rx2ANRequest.PostRequestBuilder getCheckServerChainPostRequestBuilder(
            String fullPath, String requestJsonTask) {
        HTTPClientFactory clientFactory = new HTTPClientFactory(mContext);
        OkHttpClient client = clientFactory.getDefaultClient();
        return Rx2AndroidNetworking.post(fullPath)
                .addStringBody(requestJsonTask)
                .setOkHttpClient(client);
    }

    /**
     * A new thumbprint-pinned client is built for each request, and 30 s connect, read and write
     * timeouts are set here on the builder returned by the factory.
     */
    private Rx2ANRequest.PostRequestBuilder getThumbprintCheckPostRequestBuilder(
            String SSLThumbPrint, String fullPath, String requestJsonTask) {
        HTTPClientFactory clientFactory = new HTTPClientFactory(mContext);
        OkHttpClient.Builder clientBuilder = clientFactory.getEnrollmentClient(SSLThumbPrint);

        OkHttpClient client = clientBuilder
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        return Rx2AndroidNetworking.post(fullPath)
                .addStringBody(requestJsonTask)
                .setOkHttpClient(client);
    }

    /**
     * Everything, including preference reads and JSON serialization, sits inside the try, so any
     * failure reaches the caller through listener.onError rather than as a thrown exception.
     */
    public void getEnrollmentPackageAsync(String server, String SSLThumbPrint, String authToken, boolean isClientDeviceOwner, OkHttpResponseListener listener) {
        try {
            PreferencesUtil preferencesUtil = new PreferencesUtil(mContext);

            AndroidEnrollmentRequest request = new AndroidEnrollmentRequest();
            request.safetyNetResult = preferencesUtil.get("ROOT_CHECK_RESULT_SAFETYNET");
            request.nonceBase64 = preferencesUtil.get("ROOT_CHECK_NONCE_SAFETYNET");
            request.playIntegrityResult = preferencesUtil.get("ROOT_CHECK_RESULT_INTEGRITY");
            request.enrollmentToken = authToken;
            // Fixed value, sent with every package request regardless of the arguments.
            request.clientSslThumbprintCapabilities = "SslThumbprintCheck";
            request.isClientDeviceOwner = isClientDeviceOwner;

            // The stored check results are removed once copied, so a later call finds them absent
            // unless a new check stores them again.
            preferencesUtil.removePreference("ROOT_CHECK_RESULT_SAFETYNET");
            preferencesUtil.removePreference("ROOT_CHECK_NONCE_SAFETYNET");
            preferencesUtil.removePreference("ROOT_CHECK_RESULT_INTEGRITY");

            // For example, with "initCom" and "getCertSafe" the path is the value returned by
            // getBasePathAndroid(server) followed by "initCom/getCertSafe".
            String path = String.format("%s%s/%s",
                    DataTransferController.getBasePathAndroid(server), INITCOM_METHOD, REQUEST_CERTS_METHOD);

            String requestJsonTask = GsonUtil.toJson(request, AndroidEnrollmentRequest.class);
            // The payload carries the enrollment token, so it is not logged
            Logger.debug("getEnrollmentPackageAsync, path: {}", path);

            this.getThumbprintCheckPostRequestBuilder(SSLThumbPrint, path, requestJsonTask)
                    .build()
                    .getAsOkHttpResponse(listener);
        } catch (Exception e) {
            listener.onError(new ANError(e));
        }
    }

    /**
     * Stores and removes no preferences. Only the send sits inside the try, so a failure while
     * formatting the path or serializing the request is thrown to the caller instead of reaching
     * the listener.
     */
    public void getGetAndroidEnterpriseEnrollmentMode(String server, String SSLThumbPrint, String oneTimePassword, OkHttpResponseListener listener) {
        String path = String.format("%s%s/%s",
                DataTransferController.getBasePathAndroid(server), INITCOM_METHOD, REQUEST_CERTS_METHOD);

        EnrollmentModeRequest request = new EnrollmentModeRequest();
        request.oneTimePassword = oneTimePassword;

        String requestJsonTask = GsonUtil.toJson(request, EnrollmentModeRequest.class);

        try {
            this.getThumbprintCheckPostRequestBuilder(SSLThumbPrint, path, requestJsonTask).build().getAsOkHttpResponse(listener);
        } catch (Exception e) {
            listener.onError(new ANError(e));
        }
    }

    /**
     * Lint's permission check is suppressed for the IMEI and serial reads below; if a needed
     * phone-state permission is missing, the resulting exception is caught and reported through
     * the listener.
     */
    @SuppressLint("MissingPermission")
    public void getZeroTouchEnrollmentPackageAsync(String username, String password, OkHttpResponseListener listener) {
        try {
            PreferencesUtil pU = new PreferencesUtil(mContext);
            SharedPreferenceCryptoHandler prefCryptoHandler = new SharedPreferenceCryptoHandler(mContext);
            HardwareInventoryLogic logic = new HardwareInventoryLogic(mContext);

            AndroidZeroTouchEnrollmentRequest request = new AndroidZeroTouchEnrollmentRequest();
            request.safetyNetResult = pU.get("ROOT_CHECK_RESULT_SAFETYNET");
            request.nonceBase64 = pU.get("ROOT_CHECK_NONCE_SAFETYNET");
            request.playIntegrityResult = pU.get("ROOT_CHECK_RESULT_INTEGRITY");
            request.username = username;
            request.userPassword = password;
            // The profile secret comes from the encrypted preference store, unlike the check
            // results, which come from plain preferences.
            request.zeroTouchProfileSecret = prefCryptoHandler.getEncryptedSharedPref("ZERO_TOUCH_PROFILE_SECRET");
            request.deviceModelName = android.os.Build.MODEL;
            request.deviceImei = logic.getDeviceIMEI(TelephonyManager.PHONE_TYPE_GSM);
            // Build.getSerial exists only from API 26, so on older devices the serial number field
            // is left unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request.deviceSerialNumber = android.os.Build.getSerial();
            }

            pU.removePreference("ROOT_CHECK_RESULT_SAFETYNET");
            pU.removePreference("ROOT_CHECK_NONCE_SAFETYNET");
            pU.removePreference("ROOT_CHECK_RESULT_INTEGRITY");

            // The server address is read from the stored "server_address" preference, not passed
            // in by the caller.
            String path = String.format("%s%s/%s",
                    DataTransferController.getBasePathAndroid(pU.get("server_address")), INITCOM_METHOD, REQUEST_CERTS_ZEROTOUCH_METHOD);

            String requestJsonTask = GsonUtil.toJson(request, AndroidZeroTouchEnrollmentRequest.class);
            // The payload carries the password and profile secret, so it is not logged
            Logger.debug("getZeroTouchEnrollmentPackageAsync, path: {}", path);

            // No thumbprint is available here, so the server is checked through the default
            // client's CA chain rather than by pinning.
            this.getCheckServerChainPostRequestBuilder(path, requestJsonTask)
                    .build()
                    .getAsOkHttpResponse(listener);
        } catch (Exception e) {
            listener.onError(new ANError(e));
        }
    }
}
