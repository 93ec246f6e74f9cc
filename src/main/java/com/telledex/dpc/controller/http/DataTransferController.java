package com.telledex.dpc.controller.http;

import android.content.Context;
import android.webkit.URLUtil;

import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.SignatureHelper;
import com.telledex.dpc.common.legacy.HelperUtils;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestType;
import com.telledex.dpc.rest.DataTransferObjects.ExecutionResult;
import com.telledex.dpc.rest.DataTransferObjects.ExecutionResultContainer;
import com.telledex.dpc.rest.DataTransferObjects.GenericRequest;
import com.telledex.dpc.rest.DataTransferObjects.GenericSCEPConfiguration;
import com.telledex.dpc.rest.DataTransferObjects.GenericStreamTransferBase;
import com.telledex.dpc.util.rootcheck.RootCheckApis;
import com.telledex.dpc.wrapper.AndroidJobstepResultWrapper;
import com.google.gson.Gson;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.tinylog.Logger;

public class DataTransferController {

    private static final String GENERIC_PATH = "/generic/";
    private static final String BASE_PATH = "/android-mdm/";
    private static final String SCHEME = "https://";

    private static final String CHANGEMANAGEDSTATE_METHOD = "changeManagedState";
    private static final String ENROLL_METHOD = "enroll";
    private static final String GETJOB_METHOD = "getJob";
    private static final String GETNEWMANAGEDGOOGLEPLAY_METHOD = "getNewManagedGooglePlayAccount";
    private static final String GETRESETPASSWORDTOKEN_METHOD = "getResetPasswordToken";
    private static final String REQUEST_SENDERID_METHOD = "getSender";
    private static final String TRANSFERID_METHOD = "setRegistrationID";
    private static final String TRANSFEREXECSTATES_METHOD = "transferExecutionStates";
    public static final String UPDATEZEROTOUCHDEVICEPROFILETYPE_METHOD = "updateZeroTouchDeviceProfileType";
    public static final String SETANDROIDID_METHOD = "setAndroidId";
    public static final String SETUSERID_METHOD = "setUserId";

    private static final String MESSAGE = "message";
    private static final String CONTENT_TYPE_APPLICATION_X_PROTOBUF = "Content-Type: application/x-protobuf";

    /**
     * Called again for every URL built, so a changed server address takes effect on the next
     * request without rebuilding this controller.
     */
    private Callable<String> getServerCallable;
    private SignatureHelper signatureHelper;
    private Factory factory;

    /**
     * Leaves the Factory null, so it is created from a Context on first use in
     * getExecutionStatesResultRequest.
     */
    public DataTransferController(Callable<String> serverCallable, KeyStore.Entry clientCertificate) {
        this(serverCallable, clientCertificate, null);
    }

    public DataTransferController(Callable<String> serverCallable, KeyStore.Entry clientCertificate, Factory factory) {
        // Both arguments are checked up front with AssertionError, so a controller never exists
        // without a signer or an address source.
        if (clientCertificate == null) {
            throw new AssertionError("clientCertificate cannot be null");
        }
        if (serverCallable == null) {
            throw new AssertionError("getServerCallable cannot be null");
        }
        // The server address is resolved anew for every request.
        getServerCallable = serverCallable;
        // The single signer shared by every request this controller builds.
        signatureHelper = new SignatureHelper(clientCertificate);

        // Created lazily from the context when null
        this.factory = factory;
    }

    /**
     * Any exception from the server callable yields null. String.format renders a null argument as
     * the text "null", so a failed lookup produces a URL such as "nullgetJob"; only the methods
     * that call URLUtil.isValidUrl reject it before sending.
     */
    private String getBasePathAndroid() {
        try {
            return getBasePathAndroid(getServerCallable.call());
        } catch (Exception ex) {
            return null;
        }

    }

    static String getBasePathAndroid(String serverAddress) {
        try {
            return String.format("%s%s%s", SCHEME, serverAddress, BASE_PATH);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same as the android variant but ends in "/generic/"; a failing callable again yields null.
     */
    private String getBasePathGeneric() {
        try {
            return String.format("%s%s%s", SCHEME, getServerCallable.call(), GENERIC_PATH);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Creates an AndroidNetworking Request for PostMethods with String Body.
     *
     * @param url  Built url
     * @param body String body of the request
     * @return Request object
     */
    Rx2ANRequest buildRequest(final String url, final String body) {
        // Generic POST builder used by callEnrollmentUrlAsync; the body is signed exactly as
        // given, so callers must pass the final text.
        Rx2ANRequest.PostRequestBuilder requestBuilder = Rx2AndroidNetworking.post(url)
                .addStringBody(body).setPriority(Priority.LOW);

        // The header is computed over the same string that was added as the body; signing
        // different text than is sent would not describe this request.
        signatureHelper.addMDMHeader(requestBuilder, body);

        return requestBuilder.build();
    }

    /**
     * Sends to "<base>enroll/<methodName>". If the URL is invalid, the method only logs and
     * returns, and the listener is never called.
     */
    public void callEnrollmentUrlAsync(final String methodName, final String body, final OkHttpResponseListener responseListener) {
        String url = String.format("%s%s/%s", getBasePathAndroid(), ENROLL_METHOD, methodName);

        if (!URLUtil.isValidUrl(url)) {
            Logger.error("Url '{}' not valid! Invalid Parameter?", url);
            return;
        }

        Logger.info("Client is trying to call server side url '{}' with body '{}'", url, body);


        final Rx2ANRequest request = buildRequest(url, body);

        request.getAsOkHttpResponse(responseListener);
    }

    /**
     * Transfer the new management state of the endpoint.
     *
     * @param newManagementState New state of the management
     */
    public void changeManagementStateAsync(final EndpointManagementState newManagementState, final OkHttpResponseListener responseListener) {
        Logger.info("changeManagementStateAsync()");
        String url = String.format("%s%s/%s", getBasePathAndroid(), ENROLL_METHOD, CHANGEMANAGEDSTATE_METHOD);

        Logger.info("URL '{}'", url);

        if (!URLUtil.isValidUrl(url)) {
            Logger.error("Url '{}' not valid! Invalid Parameter?", url);
            return;
        }

        Logger.info("Client is trying to change management state to '{}' on server side with url '{}'", newManagementState.name(), url);
        final Rx2ANRequest request = changeManagementStateRequest(newManagementState, url);

        request.getAsOkHttpResponse(responseListener);
    }

    /**
     * The code is converted to a string twice; both calls give the same text, so the signed string
     * matches the body.
     */
    Rx2ANRequest changeManagementStateRequest(final EndpointManagementState newManagementState, final String url) {
        Rx2ANRequest.PostRequestBuilder requestBuilder = Rx2AndroidNetworking.post(url)
                .addStringBody(String.valueOf(newManagementState.getCode())).setPriority(Priority.LOW);
        signatureHelper.addMDMHeader(requestBuilder, String.valueOf(newManagementState.getCode()));

        return requestBuilder.build();
    }

    /**
     * PUT to the generic endpoint with RequestType GetState and Version 1, and no data entries
     * added here. Unlike buildRequest, no priority is set.
     */
    public Rx2ANRequest getEndpointStateRequest() {
        Logger.debug("getEndpointStateRequest() called.");

        // Create Generic data transfer object
        String url = String.format("%s%s", getBasePathGeneric(), MESSAGE);

        Logger.debug("URL '{}'", url);

        GenericRequest req = new GenericRequest();
        req.RequestType = RequestType.GetState;
        req.Version = 1;

        // The request is serialized as the base type GenericStreamTransferBase rather than its own
        // class; the same call is used by every generic-endpoint request here.
        String json = GsonUtil.toJson(req, GenericStreamTransferBase.class);
        Logger.debug("Payload: " + json);

        // Transfer data
        Rx2ANRequest.PutRequestBuilder requestBuilder = (Rx2ANRequest.PutRequestBuilder) Rx2AndroidNetworking.put(url).addStringBody(json);
        signatureHelper.addMDMHeader(requestBuilder, json);

        return requestBuilder.build();
    }

    /**
     * Only the first list element is changed, and an empty list makes get(0) throw. Its PostResult
     * is chosen in this order: the last result stored in the DB; otherwise the element's existing
     * PostResult; otherwise a new JobHasFailedSteps wrapper. In both fallback cases IsSucceeded is
     * set to false. The whole list is then sent as a JSON array.
     */
    Rx2ANRequest getExecutionStatesResultRequest(Context context, List<ExecutionResultContainer> container) {
        Logger.info("Loading ExecutionResult from DB and adding it to the ExecutionResultContainer.");

        String url = String.format("%s%s", getBasePathAndroid(), TRANSFEREXECSTATES_METHOD);
        Logger.info("URL '{}'", url);

        // Created once from the first Context given and reused afterwards; later Context arguments
        // are ignored.
        if (factory == null) {
            factory = new Factory(context);
        }

        ExecutionResult result = factory.getExecutionResultDB().getLast();

        if (result == null) {
            Logger.error("Could not deserialize ExecutionResult object from the DB, the result for the job can't be transmitted.");
            container.get(0).IsSucceeded = false;

            if (container.get(0).PostResult != null) {
                result = container.get(0).PostResult;
            } else {
                result = new AndroidJobstepResultWrapper(ErrorCode.JobHasFailedSteps, "Could not deserialize ExecutionResult object from the DB, the result for the job can't be transmitted.");
            }
        }

        // When the existing PostResult was kept as the fallback, this assigns it to itself.
        container.get(0).PostResult = result;

        // A plain Gson instance is used here, not GsonUtil, so the array is serialized with Gson's
        // defaults.
        String jsonContent = new Gson().toJson(container);

        final Rx2ANRequest.PostRequestBuilder requestBuilder = Rx2AndroidNetworking.post(url)
                .addStringBody(jsonContent);
        signatureHelper.addMDMHeader(requestBuilder, jsonContent);

        return requestBuilder.build();
    }

    /**
     * Gets the job from the MDM Api.
     *
     * @return Single emitting the string result from the rest api.
     */
    public Single getJobAsync() {
        Logger.info("getJobAsync()");
        final Rx2ANRequest request = getJobRequest();

        return request.getStringSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Rx2ANRequest getJobRequest() {
        Logger.info("getJobRequest()");

        String url = String.format("%s%s", getBasePathAndroid(), GETJOB_METHOD);
        Logger.info("URL '{}'", url);

        Rx2ANRequest.GetRequestBuilder requestBuilder = Rx2AndroidNetworking.get(url);
        // A GET has no body, so a fixed three-space string is signed in its place; every GET in
        // this class uses the same string.
        signatureHelper.addMDMHeader(requestBuilder, "   ");

        return requestBuilder.build();
    }

    /**
     * Same threading as getJobAsync, but typed as Single<String>.
     */
    public Single<String> getNewManagedGooglePlayAccountAsync() {
        return getNewManagedGooglePlayAccountRequest()
                .getStringSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Rx2ANRequest getNewManagedGooglePlayAccountRequest() {
        Logger.info("getNewManagedGooglePlayAccountRequest()");

        String url = String.format("%s%s/%s", getBasePathAndroid(), ENROLL_METHOD, GETNEWMANAGEDGOOGLEPLAY_METHOD);
        Logger.info("URL '{}'", url);

        Rx2ANRequest.GetRequestBuilder requestBuilder = Rx2AndroidNetworking.get(url);
        signatureHelper.addMDMHeader(requestBuilder, "   ");

        return requestBuilder.build();
    }

    /**
     * GET to "<base>getResetPasswordToken", directly under the android path rather than under
     * enroll.
     */
    public Rx2ANRequest getResetPasswordTokenRequest() {
        Logger.info("getResetPasswordTokenRequest()");

        String url = String.format("%s%s", getBasePathAndroid(), GETRESETPASSWORDTOKEN_METHOD);
        Logger.info("URL '{}'", url);

        Rx2ANRequest.GetRequestBuilder requestBuilder = Rx2AndroidNetworking.get(url);
        signatureHelper.addMDMHeader(requestBuilder, "   ");

        return requestBuilder.build();
    }

    /**
     * Generic request of type GetSCEPCertificate; the configuration goes into the request's own
     * Data map under the key "SCEPRequest".
     */
    public Rx2ANRequest getSCEPCertificate(GenericSCEPConfiguration configuration) {
        Logger.debug("getSCEPCertificate() called.");

        // Create Generic data transfer object
        String url = String.format("%s%s", getBasePathGeneric(), MESSAGE);

        Logger.debug("URL '{}'", url);

        GenericRequest req = new GenericRequest();
        req.RequestType = RequestType.GetSCEPCertificate;
        req.Version = 1;
        req.Data.put("SCEPRequest", configuration);

        String json = GsonUtil.toJson(req, GenericStreamTransferBase.class);
        Logger.debug("Payload: " + json);

        // Transfer data
        Rx2ANRequest.PutRequestBuilder requestBuilder = (Rx2ANRequest.PutRequestBuilder) Rx2AndroidNetworking.put(url).addStringBody(json);
        signatureHelper.addMDMHeader(requestBuilder, json);

        return requestBuilder.build();
    }

    /**
     * Runs the GET on the calling thread and blocks until the response arrives.
     */
    public ANResponse getSenderID(Context context) {
        return getSenderIDRequest()
                .executeForOkHttpResponse();
    }

    public Single<String> getSenderIDAsync() {
        return getSenderIDRequest()
                .getStringSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The log text names the async method, but the blocking getSenderID uses this builder too.
     */
    Rx2ANRequest getSenderIDRequest() {
        Logger.info("getSenderIDAsync()");

        String url = String.format("%s%s/%s", getBasePathAndroid(), ENROLL_METHOD, REQUEST_SENDERID_METHOD);
        Logger.info("URL '{}'", url);

        Rx2ANRequest.GetRequestBuilder requestBuilder = Rx2AndroidNetworking.get(url);
        signatureHelper.addMDMHeader(requestBuilder, "   ");

        return requestBuilder.build();
    }

    /**
     * The caller supplies the URL, already validated. Data always holds the version name, "Rooted"
     * as the string "false", and the default time zone ID. The result and nonce are added only
     * when both are non-null, under keys for the chosen API. For example, PlayIntegrity with both
     * values adds PlayIntegrityVerdict and PlayIntegrityNonce, plus RootDetectionVariant from the
     * enum's toString(). With SafetyNet, the SafetyNet keys are used instead.
     */
    Rx2ANRequest getTransferMiniInventoryRequest(Context context, String rootCheckResult, String rootCheckNonce, RootCheckApis rootCheckApi, String url) {
        GenericRequest genericRequest = new GenericRequest();
        genericRequest.RequestType = RequestType.ReportState;
        genericRequest.Version = 1;

        HashMap<String, Object> data = new HashMap<>();
        data.put("BMAVersion", HelperUtils.getVersionNameString(context));
        data.put("Rooted", "false");

        if (rootCheckResult != null && rootCheckNonce != null && rootCheckApi == RootCheckApis.SafetyNet) {
            data.put("SafetyNetSignedResult", rootCheckResult);
            data.put("SafetyNetNonce", rootCheckNonce);
        }

        if (rootCheckResult != null && rootCheckNonce != null && rootCheckApi == RootCheckApis.PlayIntegrity) {
            data.put("PlayIntegrityVerdict", rootCheckResult);
            data.put("PlayIntegrityNonce", rootCheckNonce);
        }

        if (rootCheckApi != null) {
            data.put("RootDetectionVariant", rootCheckApi.toString());
        }

        data.put("TimeZoneId", TimeZone.getDefault().getID());

        // Replaces the request's Data map as a whole rather than adding to it.
        genericRequest.Data = data;

        String jsonContent = GsonUtil.toJson(genericRequest, GenericStreamTransferBase.class);

        Logger.trace("Payload: " + jsonContent);
        final Rx2ANRequest.PutRequestBuilder requestBuilder = (Rx2ANRequest.PutRequestBuilder) Rx2AndroidNetworking.put(url)
                .addStringBody(jsonContent);
        signatureHelper.addMDMHeader(requestBuilder, jsonContent);

        return requestBuilder.build();
    }

    /**
     * A null dataDictionary leaves GenericRequest's own Data in place; otherwise the caller's map
     * is used as given.
     */
    public Rx2ANRequest queryServer(RequestType requestType, HashMap<String, Object> dataDictionary) {
        Logger.debug("queryServer() called with " + requestType);

        // Create Generic data transfer object
        String url = String.format("%s%s", getBasePathGeneric(), MESSAGE);

        Logger.debug("URL '{}'", url);

        GenericRequest req = new GenericRequest();
        req.RequestType = requestType;
        req.Version = 1;

        if (dataDictionary != null) {
            req.Data = dataDictionary;
        }

        String json = GsonUtil.toJson(req, GenericStreamTransferBase.class);
        Logger.debug("Payload: " + json);

        // Transfer data
        Rx2ANRequest.PutRequestBuilder requestBuilder = (Rx2ANRequest.PutRequestBuilder) Rx2AndroidNetworking.put(url).addStringBody(json);
        signatureHelper.addMDMHeader(requestBuilder, json);

        return requestBuilder.build();
    }

    /**
     * Sends the container as the same one-element JSON array that getExecutionStatesResultRequest
     * produces, but without the DB lookup, so no Context or Factory is needed.
     */
    public Rx2ANRequest transferExecutionStateForWipeJob(ExecutionResultContainer resultContainer) {
        Logger.info("transferExecutionStateForWipeJob()");

        String url = String.format("%s%s", getBasePathAndroid(), TRANSFEREXECSTATES_METHOD);
        Logger.info("URL '{}'", url);

        List<ExecutionResultContainer> container = new ArrayList<>();
        container.add(resultContainer);

        String jsonContent = new Gson().toJson(container);

        final Rx2ANRequest.PostRequestBuilder requestBuilder = Rx2AndroidNetworking.post(url)
                .addStringBody(jsonContent);
        signatureHelper.addMDMHeader(requestBuilder, jsonContent);

        return requestBuilder.build();
    }

    /**
     * Wraps the single container in a list so the list overload, and its DB lookup that replaces
     * PostResult, applies to it.
     */
    public ANResponse transferExecutionStates(Context context, ExecutionResultContainer object) {
        List<ExecutionResultContainer> container = new ArrayList<>();
        container.add(object);

        return transferExecutionStates(context, container);
    }

    /**
     * Builds the request and executes it on the calling thread.
     */
    public ANResponse transferExecutionStates(Context context, List<ExecutionResultContainer> container) {
        return getExecutionStatesResultRequest(context, container)
                .executeForOkHttpResponse();
    }

    /**
     * rootCheckApi must be non-null, because the log line calls toString() on it before the
     * request builder's null checks run. It returns null instead of a Single when the URL is
     * invalid, so callers must check for null.
     */
    public Single<String> transferMiniInventoryAsync(Context context, String rootCheckResult, String rootCheckNonce, RootCheckApis rootCheckApi) {
        Logger.info("transferMiniInventoryAsync with root check result of type:" + rootCheckApi.toString());

        String url = String.format("%s%s", getBasePathGeneric(), MESSAGE);
        Logger.info("URL '{}'", url);

        if (!URLUtil.isValidUrl(url)) {
            Logger.error("Url '{}' not valid! Invalid Parameter?", url);
            return null;
        }

        // Transfer data
        final Rx2ANRequest request = getTransferMiniInventoryRequest(context, rootCheckResult, rootCheckNonce, rootCheckApi, url);

        return request.getStringSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same request as the async variant, but blockingGet waits on the calling thread, and a failed
     * request surfaces as an exception from it. It returns null for an invalid URL.
     */
    public String transferMiniInventoryBlocking(Context context, String rootCheckResult, String rootCheckNonce, RootCheckApis rootCheckApi) {
        Logger.info("transferMiniInventory with root check result of type:" + rootCheckApi.toString());

        String url = String.format("%s%s", getBasePathGeneric(), MESSAGE);
        Logger.info("URL '{}'", url);

        if (!URLUtil.isValidUrl(url)) {
            Logger.error("Url '{}' not valid! Invalid Parameter?", url);
            return null;
        }

        // Transfer data
        final Rx2ANRequest request = getTransferMiniInventoryRequest(context, rootCheckResult, rootCheckNonce, rootCheckApi, url);

        return request.getStringSingle().blockingGet();
    }

    /**
     * The token is serialized by Gson as a JSON string literal, so abc is sent and signed as "abc"
     * in quotes. No URL check is made, and the POST blocks the calling thread.
     */
    public ANResponse transferPushToken(final Context context, String firebaseToken) {
        Logger.info("transferPushToken()");

        String url = String.format("%s%s/%s", getBasePathAndroid(), ENROLL_METHOD, TRANSFERID_METHOD);
        Logger.info("URL '{}'", url);

        String jsonContent = new Gson().toJson(firebaseToken);
        final Rx2ANRequest.PostRequestBuilder requestBuilder = Rx2AndroidNetworking.post(url)
                .addStringBody(jsonContent);
        signatureHelper.addMDMHeader(requestBuilder, jsonContent);

        return requestBuilder
                .build()
                .executeForOkHttpResponse();
    }
}
