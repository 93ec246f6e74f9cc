/*
 * Runs device enrollment as a chain of asynchronous steps: each step, when done, calls
 * finishedStep with its own STEPS value, and the switch there starts the next one. Token
 * enrollment begins from server and code fields filled by hand, by QR code or by link; zero-touch
 * enrollment begins from a provisioning extras bundle. Both paths reach setupDevice and then run
 * the root checks, the package download, the certificate install, push sender registration,
 * managed Google Play account setup, the Android ID and user ID calls, and finally the
 * managed-state report. A failing step records errorDuringEnrollment and enrollmentErrorDetails
 * and usually clears isBusy; the activity reads these through the getters and LiveData fields.
 * Validated server, token, thumbprint, enrollment mode and the transfer controller pass between
 * steps through fields and shared preferences, so later steps depend on earlier ones having set
 * them.
 */
package com.telledex.dpc.ui.viewmodels;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.databinding.Observable;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.FirebaseMessagingService;
import com.telledex.dpc.R;
import com.telledex.dpc.common.AppsUtil;
import com.telledex.dpc.common.ConnectivityUtils;
import com.telledex.dpc.common.Factory;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.IPreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.SettingsConstants;
import com.telledex.dpc.common.SharedPreferenceCryptoHandler;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.http.EndpointManagementState;
import com.telledex.dpc.controller.http.EnrollmentDataTransferController;
import com.telledex.dpc.controller.http.HTTPClientFactory;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.provision.PostProvisioningTask;
import com.telledex.dpc.tinylog.LogWrapper;
import com.telledex.dpc.util.EnrollmentInfoProcessingUtils;
import com.telledex.dpc.util.rootcheck.RootCheckApis;
import com.telledex.dpc.util.rootcheck.RootCheckUtil;
import com.telledex.dpc.workers.GetJobWorker;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.EnterpriseAccount;
import com.google.android.apps.work.dpcsupport.EnterpriseAccountSetupCallback;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.tinylog.Level;
import org.tinylog.Logger;

/**
 * As an AndroidViewModel this object outlives activity recreation, so a running step chain and its
 * fields survive a rotation. The activity observes the MutableLiveData fields and binds the
 * ObservableFields to its input views.
 */
public class EnrollmentActivityVM extends AndroidViewModel {
    // Set once 'ensure working environment' has finished successfully.
    boolean ensureWorkingEnvironmentFinished;

    /**
     * The ObservableFields declared further down already exist here, because Java runs all field
     * initializers right after super() returns and before the rest of this body.
     */
    public EnrollmentActivityVM(@NonNull Application application) {
        super(application);
        factory = new Factory(application);
        prefsUtil = factory.getPreferencesUtil();
        prefsCryptoHandler = new SharedPreferenceCryptoHandler(factory);

        // The certificate installer reads from this path in processEnrollmentData, and
        // postEnrollmentCleanup deletes certs.zip from it.
        internalFilesDir = getApplication().getFilesDir().getAbsolutePath();
        // The code field's callback forwards to a new server-field callback, so editing either
        // field reruns the same token-enrollment validation. The zero-touch callback is attached
        // to the username field.
        serverFieldObservable.addOnPropertyChangedCallback(
                getServerFieldObservableChangedCallback());
        codeFieldObservable.addOnPropertyChangedCallback(getCodeFieldObservableChangedCallback());
        usernameFieldObservable.addOnPropertyChangedCallback(
                getZeroTouchFieldsObservableChangedCallback());
        // The lock is static, so each new instance of this view model replaces the lock that all
        // instances share.
        setupDeviceLock = new ReentrantLock();
    }

    // Enrollment steps
    private enum STEPS {
        /**
         * Declaration order is not run order. The switch in finishedStep decides what follows each
         * step; for example, ENSURE_WORKING_ENVIRONMENT is followed by the SafetyNet check, not by
         * the package download.
         */
        START_ENROLLMENT,
        ENSURE_WORKING_ENVIRONMENT,
        GET_ENROLLMENT_PACKAGE,
        PROCESS_ENROLLMENT_DATA,
        GET_SENDER_ID,
        ADD_GOOGLE_PLAY_ACCOUNT,
        SET_ANDROID_ID,
        SET_USER_ID,
        REQUEST_ROOT_CHECK_SAFETYNET,
        REQUEST_ROOT_CHECK_INTEGRITY,
        ZERO_TOUCH_ASK_USER_FOR_PROFILE,
    }

    private final Factory factory;
    private final IPreferencesUtil prefsUtil;
    /**
     * Set only when the enterprise account's email does not match the registered user. The
     * activity reads it through isGoogleAccountError, and resetErrorDuringEnrollmentWithDetails
     * clears it.
     */
    private boolean googleAccountError = false;
    private SharedPreferenceCryptoHandler prefsCryptoHandler;
    /**
     * Guards setupDevice against starting a second device setup while one is running.
     * ensureWorkingEnvironment's callbacks release it, and so does a failed post-provisioning
     * task.
     */
    private static Lock setupDeviceLock;
    /**
     * These three fields are set together by validateAndSaveTokenEnrollment.
     * getEnrollmentDataTokenEnrollment and the QR string built in startProfileOwnerEnrollment read
     * them, so validation has to run first.
     */
    private String validServerAddress;
    private String validSSLThumbprint;
    private String validOneTimeToken;
    private final String internalFilesDir;
    /**
     * Provisioning extras for zero-touch enrollment. setZeroTouchExtrasBundle sets it, and
     * ProcessZeroTouchExtrasBundleInfo reads the URL, CA and secret keys from it.
     */
    private PersistableBundle zeroTouchExtrasBundle;
    /**
     * Built fresh by each addEnterpriseAccount call. The observer of
     * addEnterpriseAccountObservable fetches it through getEnterpriseAccountSetupCallback to
     * report the outcome.
     */
    private EnterpriseAccountSetupCallback enterpriseAccountSetupCallback;
    private String enrollmentErrorDetails;
    /**
     * Set only after the server accepts the Managed state in setDeviceManaged, and stored as the
     * enrollment_successful preference at the same moment.
     */
    private boolean enrollmentSuccessful;

    public boolean wasErrorDuringEnrollment() {
        return errorDuringEnrollment;
    }

    private DataTransferController transferController;
    /**
     * Starts true and is reset to true before each device setup. Error paths that the user cannot
     * fix by retrying set it to false, for example a 412 reply or a failed CA install.
     */
    private boolean userRecoverableError = true;

    /**
     * Retry budget for adding the Google account, shared by both account paths. The post-decrement
     * test in addGoogleAccount allows four automatic retries after the first failure; setting it
     * to 0 makes the next failure final.
     */
    private final int[] retriesForFinalProvisioning = {4};

    // CompositeDisposable for disposing of any disposables belonging to the VM when finished.
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Filled by ProcessZeroTouchExtrasBundleInfo, then decoded by startZeroTouchEnrollment into
     * serverCert.cer.
     */
    private String base64EncodedCaCerFromZeroTouchProfile = "";
    /**
     * Shows the bundle's enrollment_url in the server field, or "-" when the key is absent. The
     * bundle must already be set, which setZeroTouchExtrasBundle ensures by calling this right
     * after assigning it.
     */
    public void UpdateHostnameFromExtrasBundle() {
        this.serverFieldObservable.set(zeroTouchExtrasBundle.getString("enrollment_url", "-"));
    }

    /**
     * Shared by token and zero-touch downloads. Every error is routed to the listener passed in,
     * which is the calling listener itself, so each failure reaches
     * OnErrorHandlingGetEnrollmentData. Only a saved package moves the chain on to
     * GET_ENROLLMENT_PACKAGE.
     */
    @SuppressLint("CheckResult")
    private void HandleOnResposeGetEnrollmentPackage(
            Response response, OkHttpResponseListener enrollmentPackageResponseListener, Context context) {
        if (response.isSuccessful()) {
            // A response without the header is treated as version 19.1.0, so it is saved as that
            // and, unless this app is device owner, the enrollment is refused.
            String bMSVersion = response.header("bMSVersion", "19.1.0");
            Logger.info("bMSVersion from Header: {}", bMSVersion);
            factory.getUtil().saveServerVersion(prefsUtil, bMSVersion);
            // Work profiles are not supported by a 19.1.0 server, cancel the enrollment unless this app is device owner.
            if ("19.1.0".equals(bMSVersion) && !isDeviceOwnerTelledexDPC(context)) {
                ANError anError = new ANError();
                anError.setErrorDetail(getApplication().getString(R.string.work_profiles_not_supported_pre19r2));
                anError.setErrorCode(HttpURLConnection.HTTP_FORBIDDEN);
                enrollmentPackageResponseListener.onError(anError);
                return;
            }
            // Reading the body and writing certs.zip run on an io thread; the result comes back on
            // the main thread, where the LiveData and finishedStep calls that follow may run. A
            // null or false result counts as a failed save.
            Single.fromCallable(() -> new FileUtil(getApplication().getApplicationContext()).saveToFile("certs.zip", response.body().bytes()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((success) -> {
                        if (success != null && success) {
                            Logger.info("Download complete");
                            finishedStep(STEPS.GET_ENROLLMENT_PACKAGE);
                        } else {
                            ANError anError = new ANError();
                            anError.setErrorDetail(getApplication().getString(R.string.enrollment_package_save_failed));
                            enrollmentPackageResponseListener.onError(anError);
                        }
                    }, (throwable) -> enrollmentPackageResponseListener.onError(new ANError(throwable)));
        } else {
            // A non-2xx reply carries its HTTP status into the ANError, so the error handler can
            // map it to a message and to the recoverable flag.
            ANError anError = new ANError();
            anError.setErrorCode(response.code());
            anError.setErrorDetail(getApplication().getString(R.string.enrollment_package_download_failed));
            enrollmentPackageResponseListener.onError(anError);
        }
    }

    /**
     * Builds the user-facing error from an ANError. It prefers the cause's message and otherwise
     * uses the detail text. Code 0 leaves the text unchanged and keeps the recoverable flag as it
     * was.
     */
    private void OnErrorHandlingGetEnrollmentData(ANError anError, Context context) {
        errorDuringEnrollment = true;
        enrollmentErrorDetails = anError.getCause() != null ? anError.getCause().getMessage() : anError.getErrorDetail();
        // Worked cases: 404 appends a hint chosen by enrollment type; 403, 406 and 412 replace the
        // text; any other code, such as 500, appends " Code: 500".
        if (anError.getErrorCode() != 0) {
            if (anError.getErrorCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                if (isZeroTouchEnrollment) {
                    enrollmentErrorDetails += " " + context.getString(R.string.enrollment_package_download_code_404_zero_touch);
                } else {
                    enrollmentErrorDetails += " " + context.getString(R.string.enrollment_package_download_code_404);
                }
            } else if (anError.getErrorCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                enrollmentErrorDetails = context.getString(R.string.enrollment_integrity_check_failed);
            } else if (anError.getErrorCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                enrollmentErrorDetails = context.getString(R.string.enrollment_package_download_code_406_zero_touch);
            } else if (anError.getErrorCode() == HttpURLConnection.HTTP_PRECON_FAILED) {
                enrollmentErrorDetails = context.getString(R.string.enrollment_error_412_zero_touch);
                userRecoverableError = false;
            } else {
                enrollmentErrorDetails += " Code: " + anError.getErrorCode();
            }

            // For 403, 404, 406 and 409 the user cannot recover by retrying. 412 is made
            // non-recoverable above, so for example a 409 ends as "<detail> Code: 409" with the
            // flag false.
            if (anError.getErrorCode() == HttpURLConnection.HTTP_FORBIDDEN || anError.getErrorCode() == HttpURLConnection.HTTP_NOT_FOUND || anError.getErrorCode() == HttpURLConnection.HTTP_CONFLICT || anError.getErrorCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE)
                userRecoverableError = false;
        }
        Logger.error("Download EnrollmentData error: {}. User Recoverable: {}", enrollmentErrorDetails, userRecoverableError);
        Logger.debug(anError.getErrorCode() + " " + anError.getErrorBody() + " " + anError.getErrorDetail());
        // Clearing isBusy ends the progress display. No further step is started, so the chain
        // stops here.
        isBusy.setValue(false);
    }

    /**
     * Returns false when the extras are invalid or the CA or the secret could not be stored; the
     * error has then been shown.
     */
    private boolean ProcessZeroTouchExtrasBundleInfo() {
        // Check for valid configuration bundle
        if (ValidateZeroTouchExtrasBundleAndShowError()) { return false; }

        // Example: a URL with host h and explicit port 8443 is saved as "h:8443", dropping scheme
        // and path. Without an explicit port, getPort() is -1 and the full URL is saved unchanged.
        String enrollmentUrl = zeroTouchExtrasBundle.getString("enrollment_url");
        // Making sure to only use hostname and port
        Uri enrollmentUri = Uri.parse(enrollmentUrl);
        if (Strings.isEmptyOrWhitespace(enrollmentUri.getHost()) || enrollmentUri.getPort() == -1) {
            // if did not find domain and port -> enrollment url stays the same
            prefsUtil.save("server_address", enrollmentUrl);
        } else {
            // save properly formated domain:port string
            prefsUtil.save("server_address", enrollmentUri.getHost() + ":" + enrollmentUri.getPort());
        }
        Logger.debug("Saved server enrollment url to shared prefs:" + prefsUtil.get("server_address"));

        // Save CA certificate to allow server verification
        base64EncodedCaCerFromZeroTouchProfile = zeroTouchExtrasBundle.getString("ca_public_key_base64");
        // A failed CA install is recorded as non-recoverable; the secret is still saved, and the
        // enrollment stops once this method returns.
        try {
            // The same base64 string is also kept in base64EncodedCaCerFromZeroTouchProfile, which
            // startZeroTouchEnrollment later decodes into serverCert.cer.
            CertificateInstallLogicPrivate.installZeroTouchProfileCA(getApplication().getApplicationContext(), zeroTouchExtrasBundle.getString("ca_public_key_base64"));
        } catch (Throwable t) {
            Logger.error("Error during installation of CA file. Which is expected to be a base64 encoded CER file in the zero touch profile admin extras. Server certificate validation will fail probably if a baramunid server certificate is used during enrollment.");
            this.setErrorDuringEnrollment("Could not install CA certificate: " + t.getLocalizedMessage(), false);
        }

        // Saving the zero touch profile secret to encrypted shared preferences value
        try {
            // Stored under ZERO_TOUCH_PROFILE_SECRET through the crypto handler.
            // postEnrollmentCleanup removes the preference of that name once the account has been
            // added or the profile-type update fails.
            prefsCryptoHandler.saveSharedPrefEncrypted("ZERO_TOUCH_PROFILE_SECRET", zeroTouchExtrasBundle.getString("zero_touch_profile_key"));
        } catch (Throwable t) {
            Logger.error(t, "Could not save zero touch profile secret as encrypted shared pref value: " + t.getMessage());
            this.setErrorDuringEnrollment("Could not save zero touch profile secret as encrypted shared pref value: " + t.getMessage(), false);
        }
        // Both catch blocks set errorDuringEnrollment through setErrorDuringEnrollment, so a
        // failure in either one makes this return false and startZeroTouchEnrollment stops.
        return !errorDuringEnrollment;
    }

    /**
     * Clears every error flag and message so that a new attempt starts clean. setupDevice calls
     * this before ensuring the working environment.
     */
    public void resetErrorDuringEnrollmentWithDetails() {
        errorDuringEnrollment = false;
        enrollmentErrorDetails = "";
        userRecoverableError = true;
        googleAccountError = false;
    }

    public boolean isGoogleAccountError() {
        return googleAccountError;
    }

    /**
     * Used when no enrollment_token is stored. The library adds the account from the stored
     * managed Google Play token and reports the result asynchronously through the callback below.
     */
    private void addAndroidForWorkAccount(ManagedGooglePlayAccountAddedCallback cb) {
        Logger.info("addAndroidForWorkAccount method started.");

        String authenticationToken = prefsUtil.get("managed_google_play_authentication_token");
        AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(
                getApplication(), new ComponentName(getApplication(), DeviceAdminReceiver.class));
        androidForWorkAccountSupport.addAndroidForWorkAccount(
                authenticationToken, new WorkAccountAddedCallback() {
                    @Override
                    public void onAccountReady(Account account, String authenticationToken) {
                        cb.onSuccess();
                    }

                    @Override
                    public void onFailure(WorkAccountAddedCallback.Error error) {
                        // The library's error enum name becomes the message. It goes through the
                        // retry logic in addGoogleAccount's failure handler, since cb is that
                        // handler.
                        cb.onFailure(cb, error.name());
                    }
                });
        Logger.debug("WorkAccountAddedCallback registered, waiting for onAccountReady or onFailure...");
    }

    /**
     * Used when an enrollment_token is stored. Nothing is started here directly: the callback is
     * stored, and the token is published on addEnterpriseAccountObservable for the observing
     * activity to run the account setup.
     */
    private void addEnterpriseAccount(ManagedGooglePlayAccountAddedCallback cb) {
        Logger.info("addEnterpriseAccount method started.");
        final String enrollmentToken = prefsUtil.get("enrollment_token");
        final Context context = getApplication().getApplicationContext();
        AccountManager accountManager = AccountManager.get(context);

        this.enterpriseAccountSetupCallback = new EnterpriseAccountSetupCallback() {
            @Override
            public void onAccountReady(EnterpriseAccount enterpriseAccount) {
                boolean userAuthenticatedByGoogle = enterpriseAccount.isUserAuthenticatedByGoogle();
                String emailAddress = enterpriseAccount.getEmailAddress();
                String userId = enterpriseAccount.getUserId();
                Logger.info(String.format("addEnterpriseAccount: onAccountReady: id = %s, email = '%s', authenticated = %b", userId, emailAddress, userAuthenticatedByGoogle));

                // Validate email from google account to email we processed during registration.
                String expectedEnrollmentUserEmail = prefsUtil.get("USER_VALIDATION_ENROLLMENT_EMAIL");
                // An account authenticated by Google without a user ID cannot be reported to the
                // server. The retry budget is set to 0, so the onFailure call below becomes final
                // at once.
                if (userAuthenticatedByGoogle && userId == null) {
                    retriesForFinalProvisioning[0] = 0;
                    enrollmentErrorDetails = "UserId was null";
                    errorDuringEnrollment = true;
                } else {
                    // Accepted if Google did not authenticate the user, or if the Google email
                    // equals the registered one ignoring case with Locale.ROOT. Two spellings of
                    // the same address that differ only in letter case therefore match, while an
                    // empty expected email never matches an authenticated user.
                    if (!userAuthenticatedByGoogle || (!expectedEnrollmentUserEmail.isEmpty() && emailAddress.toLowerCase(Locale.ROOT).equals(expectedEnrollmentUserEmail.toLowerCase(Locale.ROOT)))) {
                        //Update user id for enrollment (is needed to be set as agent setting)
                        prefsUtil.save("enrollment_user_id", userId);
                        cb.onSuccess();
                        return;
                    }

                    // Email mismatch: retries are disabled so the failure is final, and
                    // googleAccountError lets the activity tell this case from others.
                    retriesForFinalProvisioning[0] = 0;
                    enrollmentErrorDetails = context.getString(R.string.text_enrollment_error_user_email_mismatch, emailAddress, expectedEnrollmentUserEmail);
                    googleAccountError = true;
                    errorDuringEnrollment = true;

                    // Remove the mismatching google account, so that the device is not left with another google account logged in
                    try {
                        // Only accounts whose name equals the Google email exactly are removed. A
                        // failure here is logged and does not change the error already recorded.
                        Account[] accounts = accountManager.getAccounts();
                        for (int index = 0; index < accounts.length; index++) {
                            if (accounts[index].name.equals(emailAddress)) {
                                Logger.info("Remove google account %s because it does not match the registered user email " + emailAddress);
                                accountManager.removeAccount(accounts[index], null, null, null);
                            }
                        }
                    } catch (Exception e) {
                        Logger.info("An error occurred while trying to remove google account: " + e.getMessage());
                    }
                }

                // Both error branches above end here, and because the budget is 0 the failure
                // handler records the final error.
                cb.onFailure(cb, enrollmentErrorDetails);
            }

            @Override
            public void onFailure(EnterpriseAccountSetupCallback.ErrorStatus errorStatus, Throwable t) {
                Logger.info("addEnterpriseAccount: onFailure", t);
                // A null status becomes "", which goes through the normal retry path; only the
                // name ENTERPRISE_AUTH_CANCELED is treated as a user cancel.
                cb.onFailure(cb, errorStatus != null ? errorStatus.name() : "");
            }
        };
        // setValue publishes to observers on the main thread, and the observer is expected to
        // start setup with this token and getEnterpriseAccountSetupCallback.
        addEnterpriseAccountObservable.setValue(enrollmentToken);
        Logger.debug("WorkAccountAddedCallback registered, waiting for onAccountReady or onFailure...");
    }

    public EnterpriseAccountSetupCallback getEnterpriseAccountSetupCallback() {
        return enterpriseAccountSetupCallback;
    }

    /**
     * Entered from the GET_SENDER_ID step. One callback object is built and reused for every
     * retry, so the retry counter and its handling stay the same across attempts.
     */
    private void addGoogleAccount() {
        ManagedGooglePlayAccountAddedCallback managedGooglePlayAccountAddedCallback = new ManagedGooglePlayAccountAddedCallback() {
            @Override
            void onFailure(ManagedGooglePlayAccountAddedCallback cb, String errorMessage) {
                final Context context = getApplication().getApplicationContext();
                // A cancel by the user only clears isBusy and sets no error, so the enrollment can
                // be continued later, for example through startAddingGoogleUser.
                if ("ENTERPRISE_AUTH_CANCELED".equals(errorMessage)) {
                    // The user canceled adding the enterprise account.
                    isBusy.setValue(false);
                    Logger.info("Process addEnterpriseAccount() aborted by user.");
                } else {
                    // Trace with the initial 4: failures one to four see 4, 3, 2 and 1, which are
                    // greater than 0, so they retry, and the counter drops to 0. The fifth sees 0,
                    // which is not, so it records the error and leaves the counter at -1.
                    if (retriesForFinalProvisioning[0]-- > 0) {
                        Logger.error("Error while adding Google account: {}", errorMessage);
                        Logger.warn("Agent will retry automatically. Retries left: " + retriesForFinalProvisioning[0]);
                        // Existing work accounts are removed first; the next attempt, reusing cb,
                        // starts only after the removal callback.
                        Util.removeWorkAccounts(context, () -> addGoogleAccount(cb));
                    } else {
                        errorDuringEnrollment = true;
                        enrollmentErrorDetails = errorMessage;
                        isBusy.setValue(false);
                        Logger.error("Error while adding Google account: {}", errorMessage);
                    }
                }
            }

            @Override
            void onSuccess() {
                Logger.info("The Google account was successfully added and can be used now.");
                Logger.info("Continuing enrollment.");
                // The downloaded package and the zero-touch secret are deleted only once the
                // account is ready, then the Android ID step begins.
                postEnrollmentCleanup();
                finishedStep(STEPS.ADD_GOOGLE_PLAY_ACCOUNT);
            }
        };
        addGoogleAccount(managedGooglePlayAccountAddedCallback);
    }

    /**
     * Internal success and failure contract for both account paths. onFailure gets its own
     * callback so it can pass it on to a retry.
     */
    private abstract static class ManagedGooglePlayAccountAddedCallback {
        abstract void onSuccess();

        abstract void onFailure(ManagedGooglePlayAccountAddedCallback cb, String errorMessage);
    }

    /**
     * The stored enrollment_token selects the path: empty means the managed Google Play token
     * flow, anything else means the enterprise account flow.
     */
    private void addGoogleAccount(ManagedGooglePlayAccountAddedCallback cb) {
        if (prefsUtil.get("enrollment_token").isEmpty()) {
            addAndroidForWorkAccount(cb);
        } else {
            addEnterpriseAccount(cb);
        }
    }

    /**
     * True only between startZeroTouchEnrollment and the next QR scan. It selects the zero-touch
     * download and the 404 message, and makes token validation return false.
     */
    private boolean isZeroTouchEnrollment = false;
    /**
     * Posts one enrollment method to the server and, on a 2xx reply, runs finishedStep(nextStep).
     * transferController must already be built, which getAndRegisterSenderID does earlier in the
     * chain.
     */
    private void callServerMethod(String method, String body, STEPS nextStep) {
        // A null or empty body stops the chain before any request is made. For example, an empty
        // Android ID fails with "Missing body for server request setAndroidId."
        if(body == null || body.isEmpty()) {
            errorDuringEnrollment = true;
            enrollmentErrorDetails = "Missing body for server request " + method + ".";
            isBusy.setValue(false);
            return;
        }

        transferController.callEnrollmentUrlAsync(method, body, new OkHttpResponseListener() {
            @Override
            public void onError(ANError anError) {
                Logger.error(anError, method + " not possible! An error occurred");
                enrollmentErrorDetails = method + " - " + anError.getMessage();
                errorDuringEnrollment = true;
                isBusy.setValue(false);
            }

            @Override
            public void onResponse(Response response) {
                // Non-2xx replies do not reach onError, so they are turned into the same error
                // state here, with the status code in the message.
                if (response.isSuccessful()) {
                    Logger.info("Server was called with method '{}' and body '{}'", method, body);
                    finishedStep(nextStep);
                } else {
                    Logger.error("'{}' not possible! An error occurred: Response code '{}'", method, response.code());
                    enrollmentErrorDetails = method + " - Response Code: " + response.code();
                    errorDuringEnrollment = true;
                    isBusy.setValue(false);
                }
            }
        });
    }

    /**
     * Runs after the server accepts the Managed state. It stops the user from adding or removing
     * accounts, and a SecurityException is only logged.
     */
    private void disallowModifyAccounts() {
        DevicePolicyManager devicePolicyManager = ((DevicePolicyManager) getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE));
        if (devicePolicyManager != null) {
            try {
                devicePolicyManager.addUserRestriction(DeviceAdminReceiver.getComponentName(getApplication()), UserManager.DISALLOW_MODIFY_ACCOUNTS);
            } catch (SecurityException sx) {
                Logger.error(sx, "Can not set DISALLOW_MODIFY_ACCOUNTS flag.");
            }
        }
    }

    /**
     * Called once, right after the working environment is ready, before the enrollment data is
     * fetched.
     */
    private void enableManagedConfigurationSupport() {
        Logger.info("Enabling managed configuration support");
        ManagedConfigurationsSupport managedConfigurationsSupport = new ManagedConfigurationsSupport(getApplication(), DeviceAdminReceiver.getComponentName(getApplication()));
        managedConfigurationsSupport.enableManagedConfigurations();
    }

    /**
     * The single place that orders the chain. Each async step calls this with its own value when
     * it succeeds, and the next action is started. SET_USER_ID leads to setDeviceManaged, the last
     * step.
     */
    private void finishedStep(STEPS step) {
        switch (step) {
            case START_ENROLLMENT:
                setupDevice();
                break;
            case ENSURE_WORKING_ENVIRONMENT:
                requestRootCheckSafetyNet();
                break;
            case REQUEST_ROOT_CHECK_SAFETYNET:
                requestRootCheckIntegrity();
                break;
            case REQUEST_ROOT_CHECK_INTEGRITY:
                getEnrollmentDataFromServer();
                break;
            case GET_ENROLLMENT_PACKAGE:
                processEnrollmentData();
                break;
            case PROCESS_ENROLLMENT_DATA:
                showZeroTouchEnrollmentTypeQuestionDialog();
                break;
            case ZERO_TOUCH_ASK_USER_FOR_PROFILE:
                getAndRegisterSenderID();
                break;
            case GET_SENDER_ID:
                addGoogleAccount();
                break;
            case ADD_GOOGLE_PLAY_ACCOUNT:
                setAndroidId();
                break;
            case SET_ANDROID_ID:
                setUserId();
                break;
            case SET_USER_ID:
                setDeviceManaged();
                break;
        }
    }

    /**
     * Entered through START_ENROLLMENT. It ensures the working environment once per view model,
     * then continues with the root checks.
     */
    private void setupDevice() {
        // A repeated start, for example after a later step failed, skips post provisioning and the
        // environment check and goes straight to the SafetyNet step.
        if (ensureWorkingEnvironmentFinished) {
            LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "skipping device setup (ensureWorkingEnvironment was already finished successfully)");
            finishedStep(STEPS.ENSURE_WORKING_ENVIRONMENT);
            return;
        }
        LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "starting device setup");
        // tryLock does not wait: if the lock is held, the call does nothing and relies on the
        // running setup to continue the chain.
        if (!ensureWorkingEnvironmentFinished && setupDeviceLock.tryLock()) {
            if (!CheckNetworkAndShowErrorIfNeeded()) {
                return;
            }
            setupDevice.setValue(true);
            // The reset comes after the network check, so a missing network leaves its own error
            // in place.
            resetErrorDuringEnrollmentWithDetails();
            PostProvisioningTask postProvisioningTask = new PostProvisioningTask(getApplication().getApplicationContext());
            // Post provisioning runs on an io thread when not yet done, and the environment check
            // starts on the main thread after it finishes. Its disposable joins
            // compositeDisposable so onCleared can cancel it.
            if (postProvisioningTask.isPostProvisioningDone()) {
                ensureWorkingEnvironment(serverFieldObservable.get(), codeFieldObservable.get());
            } else {
                // Run the post provisioning operations in the background first
                Disposable disposable = Completable.fromAction(() -> postProvisioningTask.performPostProvisioningOperations(null))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> ensureWorkingEnvironment(serverFieldObservable.get(), codeFieldObservable.get()),
                                (throwable) -> {
                                    // A failing post provisioning counts as recoverable and
                                    // releases the lock, so the user can start the setup again.
                                    Logger.error(throwable, "Post provisioning operations failed.");
                                    setErrorDuringEnrollment("Post provisioning operations failed: " + throwable.getLocalizedMessage(), true);
                                    setupDeviceLock.unlock();
                                });
                compositeDisposable.add(disposable);
            }
        }
    }

    private Disposable senderIDdisposable;

    /**
     * Entered after the zero-touch profile question. It first rebuilds the transfer controller
     * with the client certificate installed from the package, because this and later server calls
     * use it.
     */
    private void getAndRegisterSenderID() {
        initializeTransferControllerWithClientCert();
        senderIDdisposable = transferController.getSenderIDAsync().subscribe(
                (senderID) -> {
                    Logger.info("Sender ID: '{}'", senderID);
                    // The sender ID is saved before Firebase is initialized with prefsUtil, so
                    // initialization can read it from the preferences.
                    prefsUtil.save("GOOGLE_SENDER_ID", senderID);
                    FirebaseMessagingService.initializeFirebase(prefsUtil, getApplication());
                    // Token generation runs on an io thread; the push worker starts and the
                    // GET_SENDER_ID step ends only after it completes, back on the main thread.
                    Completable.fromAction(FirebaseMessagingService::TriggerTokenGenerationAsyncTask)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                FirebaseMessagingService.startTransferPushWorker(getApplication().getApplicationContext());
                                finishedStep(STEPS.GET_SENDER_ID);
                            });
                },
                (throwable) -> {
                    // A failed request marks the error and clears isBusy but leaves
                    // enrollmentErrorDetails as it was.
                    Logger.error(throwable, "Error while trying to get SenderID:" + throwable.getLocalizedMessage());
                    errorDuringEnrollment = true;
                    isBusy.setValue(false);
                });
    }

    // All observables in viewModel to support data binding
    public MutableLiveData isBusy = new MutableLiveData();
    /**
     * True while setupDevice is preparing the device; error paths and ensureWorkingEnvironment's
     * callbacks set it back to false.
     */
    public MutableLiveData setupDevice = new MutableLiveData();
    public MutableLiveData createWorkProfileObservable = new MutableLiveData();
    /**
     * Carries an EnrollmentErrorMessage with title and text; either may be null when a resource ID
     * of -1 is passed.
     */
    public MutableLiveData showErrorMessage = new MutableLiveData();
    /**
     * Set to true only in ZeroTouchAskUser mode. The activity's answer comes back through
     * processZeroTouchAskUserAnswerProfileType.
     */
    public MutableLiveData showZeroTouchEnrollmentTypeQuestion = new MutableLiveData();
    /**
     * Carries the enterprise enrollment token; see addEnterpriseAccount for how the callback is
     * handed over.
     */
    public MutableLiveData addEnterpriseAccountObservable = new MutableLiveData();

    /**
     * Holds the server address, or the zero-touch enrollment_url shown by
     * UpdateHostnameFromExtrasBundle.
     */
    public ObservableField<String> serverFieldObservable = new ObservableField<>("");
    /**
     * Holds "<token>-<thumbprint>". saveTextFieldValuesToSharedPrefs and
     * validateAndSaveTokenEnrollment split it on "-".
     */
    public ObservableField<String> codeFieldObservable = new ObservableField<>("");
    public ObservableField<String> usernameFieldObservable = new ObservableField<>("");
    public ObservableField<String> passwordFieldObservable = new ObservableField<>("");
    /**
     * Holds "" when the server field is valid; otherwise the message from the URL validator or the
     * empty-field message.
     */
    public ObservableField<String> serverFieldErrorTextObservable = new ObservableField<>("");
    public ObservableField<String> usernameFieldErrorTextObservable = new ObservableField<>("");
    /**
     * True only when the server URL validates and the code field is not empty; reset by field
     * changes, QR parsing and resetTextFieldValues.
     */
    public ObservableField<Boolean> valuesTokenEnrollmentValidObservable = new ObservableField<>();
    public ObservableField<Boolean> valuesZeroTouchEnrollmentValidObservable = new ObservableField<>();

    /**
     * Delegates so that a code change reevaluates valuesTokenEnrollmentValidObservable, which
     * depends on both fields.
     */
    private Observable.OnPropertyChangedCallback getCodeFieldObservableChangedCallback() {
        return new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                getServerFieldObservableChangedCallback().onPropertyChanged(sender, propertyId);
            }
        };
    }

    /**
     * The HTTP client is built with validSSLThumbprint and installed as the global
     * AndroidNetworking client before the download. initializeTransferControllerWithClientCert
     * later restores the defaults.
     */
    private void getEnrollmentDataTokenEnrollment() {
        LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "starting token enrollment");
        final Context context = getApplication().getApplicationContext();
        OkHttpClient enrollmentClient = new HTTPClientFactory(context).getEnrollmentClient(validSSLThumbprint).build();
        AndroidNetworking.initialize(context, enrollmentClient);
        Logger.info("Server:       {}", validServerAddress);
        Logger.info("Thumbprint:   {}", validSSLThumbprint);
        // The device-owner flag goes with the request. The same check also decides the 19.1.0
        // refusal in HandleOnResposeGetEnrollmentPackage.
        boolean isDeviceOwner = isDeviceOwnerTelledexDPC(context);
        EnrollmentDataTransferController enrollmentDataTransferController = new EnrollmentDataTransferController(context);
        enrollmentDataTransferController.getEnrollmentPackageAsync(
                validServerAddress, validSSLThumbprint, validOneTimeToken, isDeviceOwner, new OkHttpResponseListener() {
                    @Override
                    public void onError(ANError anError) {
                        OnErrorHandlingGetEnrollmentData(anError, context);
                    }

                    @Override
                    public void onResponse(Response response) {
                        HandleOnResposeGetEnrollmentPackage(response, this, context);
                    }
                });
    }

    /**
     * Zero-touch uses the default HTTP client and the username and password fields instead of a
     * token and thumbprint; the replies go through the same handlers as token enrollment.
     */
    private void getEnrollmentDataZeroTouchEnrollment() {
        LogWrapper.log(Level.INFO, LogWrapper.TOPIC.ENROLLMENT, "starting zero touch enrollment");
        final Context context = getApplication().getApplicationContext();
        OkHttpClient defaultClient = new HTTPClientFactory(context).getDefaultClient();
        AndroidNetworking.initialize(context, defaultClient);

        EnrollmentDataTransferController enrollmentDataTransferController = new EnrollmentDataTransferController(context);
        enrollmentDataTransferController.getZeroTouchEnrollmentPackageAsync(usernameFieldObservable.get(),
                passwordFieldObservable.get(),
                new OkHttpResponseListener() {
                    @Override public void onError(ANError anError) { OnErrorHandlingGetEnrollmentData(anError, context); }
                    @Override public void onResponse(Response response) { HandleOnResposeGetEnrollmentPackage(response, this, context); }
                });
    }

    /**
     * Asks the Play support library to prepare the device for managed Google Play. The success
     * callback continues the chain; the failure callback stops it and releases the setup lock.
     */
    void ensureWorkingEnvironment(String serverAddress, String oneTimeToken) {
        Logger.debug("ensureWorkingEnvironment()");
        AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(getApplication(), new ComponentName(getApplication(), DeviceAdminReceiver.class));
        androidForWorkAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(WorkingEnvironmentCallback.Error error) {
                errorDuringEnrollment = true;
                enrollmentErrorDetails = error.name();
                Logger.error("Error while ensuring working environment: {}", error);
                isBusy.setValue(false);
                setupDevice.setValue(false);
                // The failure records the library's error name, clears both busy flags and
                // releases the lock so setup can be started again.
                setupDeviceLock.unlock();
            }

            @Override
            public void onSuccess() {
                // Set before anything else, so a later setupDevice skips this check even if the
                // code below stops early.
                ensureWorkingEnvironmentFinished = true;
                setupDevice.setValue(false);
                // ReentrantLock.unlock throws when the calling thread does not hold the lock, for
                // example on a second callback after an earlier unlock. The catch keeps that from
                // ending the success handling.
                try {
                    setupDeviceLock.unlock();
                } catch (Exception e) {
                    Logger.error(e);
                }
                // Only continue once, even if the callback is triggered again
                if (!workingEnvironmentCallbackAlreadyTriggered) {
                    // The library may report success more than once; this flag lets only the first
                    // success continue the chain.
                    workingEnvironmentCallbackAlreadyTriggered = true;
                    enableManagedConfigurationSupport();

                    // Token enrollment is checked again with the current field values because post
                    // provisioning may have taken time. Zero-touch skips the check, because the
                    // null-safe validation always returns false in that mode.
                    if(!isZeroTouchEnrollment && !validateAndSaveTokenEnrollmentNullSafe(serverFieldObservable.get(), codeFieldObservable.get())) {
                        Logger.error("cannot continue with enrollment after 'ensure working environment' step. The server and token fields are not correctly filled");
                        return;
                    }
                    finishedStep(STEPS.ENSURE_WORKING_ENVIRONMENT);
                }
            }
        });
    }

    private boolean workingEnvironmentCallbackAlreadyTriggered = false;

    /**
     * Removes the downloaded package and the zero-touch secret. A missing file or empty preference
     * is skipped; a failed delete is only logged.
     */
    private void postEnrollmentCleanup() {
        File certsZip = new File(internalFilesDir, "certs.zip");
        if (certsZip.exists()) {
            Logger.info("Deleted certs zip package, result: {}", certsZip.delete());
        }
        if (!Strings.isEmptyOrWhitespace(prefsUtil.get("ZERO_TOUCH_PROFILE_SECRET"))) {
            Logger.debug("Deleted zero touch profile secret from shared prefs.");
            prefsUtil.removePreference("ZERO_TOUCH_PROFILE_SECRET");
        }
    }

    /**
     * Installs the certificates unpacked from the downloaded package in internalFilesDir. Any
     * exception stops the chain with the exception's message.
     */
    private void processEnrollmentData() {
        Logger.info("processEnrollmentData()");
        CertificateInstallLogicPrivate certificateInstallLogic = new CertificateInstallLogicPrivate(
                (TelledexDPCApplication) getApplication());
        try {
            certificateInstallLogic.installEnrollmentCerts(internalFilesDir);
        } catch (Exception ex) {
            errorDuringEnrollment = true;
            enrollmentErrorDetails = ex.getMessage();
            isBusy.setValue(false);
            return;
        }
        // The mode is reloaded from enrollment_mode without saving it again, so the question step
        // below sees whatever mode the preferences hold at this point.
        setEnrollmentMode(prefsUtil.get("enrollment_mode"), false);
        finishedStep(STEPS.PROCESS_ENROLLMENT_DATA);
    }

    private void setAndroidId() {
        // The GSF Android ID is the request body, so an empty ID stops the chain in
        // callServerMethod.
        callServerMethod("setAndroidId", EnrollmentInfoProcessingUtils.getGsfAndroidId(getApplication()), STEPS.SET_ANDROID_ID);
    }

    private void setUserId() {
        // Without an enrollment token no enterprise account was added and no enrollment_user_id
        // was saved, so the call is skipped and the chain moves straight on.
        if (prefsUtil.get("enrollment_token").isEmpty()) {
            finishedStep(STEPS.SET_USER_ID);
        } else {
            callServerMethod("setUserId", prefsUtil.get("enrollment_user_id"), STEPS.SET_USER_ID);
        }
    }

    /**
     * The old result is removed first so a failed check cannot leave an earlier result in the
     * preferences. Success, failure and a synchronous exception all move on to the package
     * download.
     */
    private void requestRootCheckIntegrity() {
        isBusy.setValue(true);
        prefsUtil.removePreference("ROOT_CHECK_RESULT_INTEGRITY");
        try {
            RootCheckUtil rootCheckUtil = new RootCheckUtil(getApplication().getApplicationContext());
            rootCheckUtil.RequestRootCheck(RootCheckApis.PlayIntegrity, result -> {
                // The enrollment continues regardless of the root check result
                String tokenResultFromGoogle = result.tokenResultFromGoogle;
                if(tokenResultFromGoogle != null) {
                    prefsUtil.save("ROOT_CHECK_RESULT_INTEGRITY", tokenResultFromGoogle);
                }
                else {
                    Logger.warn(result.lastOccurredError.toString());
                }

                finishedStep(STEPS.REQUEST_ROOT_CHECK_INTEGRITY);
            });
        }
        catch (Exception ex) {
            Logger.warn("Integrity API Exception: " + ex.getMessage());
            finishedStep(STEPS.REQUEST_ROOT_CHECK_INTEGRITY);
        }
    }

    /**
     * Clears the previous SafetyNet result and nonce first, then stores both only when Google
     * returned a token. Every outcome, including an exception, moves on to the Play Integrity
     * check.
     */
    private void requestRootCheckSafetyNet() {
        isBusy.setValue(true);
        prefsUtil.removePreference("ROOT_CHECK_RESULT_SAFETYNET");
        prefsUtil.removePreference("ROOT_CHECK_NONCE_SAFETYNET");
        try {
            RootCheckUtil rootCheckUtil = new RootCheckUtil(getApplication().getApplicationContext());
            rootCheckUtil.RequestRootCheck(RootCheckApis.SafetyNet, result -> {
                // The enrollment continues regardless of the root check result
                String jwsResult = result.tokenResultFromGoogle;
                if(jwsResult != null) {
                    prefsUtil.save("ROOT_CHECK_RESULT_SAFETYNET", jwsResult);
                    prefsUtil.save("ROOT_CHECK_NONCE_SAFETYNET", result.nonceBase64);
                }
                else {
                    Logger.warn(result.lastOccurredError.toString());
                }

                finishedStep(STEPS.REQUEST_ROOT_CHECK_SAFETYNET);
            });
        }
        catch (Exception ex) {
            Logger.warn("SafetyNet API Exception: " + ex.getMessage());
            finishedStep(STEPS.REQUEST_ROOT_CHECK_SAFETYNET);
        }
    }

    /**
     * Starts as Unknown; setEnrollmentMode, startZeroTouchEnrollment and resetTextFieldValues
     * change it.
     */
    EnrollmentMode enrollmentMode = EnrollmentMode.Unknown;
    public EnrollmentMode getEnrollmentMode() {
        return enrollmentMode;
    }
    /**
     * An unparsable string becomes Unknown rather than failing. With saveToPrefs the parsed value,
     * not the input, is written to enrollment_mode, so for example an unknown string is saved as
     * Unknown.
     */
    public void setEnrollmentMode(String enrollmentModeString, boolean saveToPrefs) {
        try {
            enrollmentMode = EnrollmentMode.Parse(enrollmentModeString);
        } catch (Exception e) {
            enrollmentMode = EnrollmentMode.Unknown;
        }
        if(saveToPrefs) {
            prefsUtil.save("enrollment_mode", enrollmentMode.toString());
        }
        Logger.debug("setEnrollmentMode called with String '{}' parsed to enum '{}' and saved to VM property. Shared Pref value is '{}', flag for saving was'{}'", enrollmentModeString, enrollmentMode.toString(), prefsUtil.get("enrollment_mode"), saveToPrefs);
    }

    /**
     * Disposes only the subscriptions added to compositeDisposable; the sender ID and managed Play
     * subscriptions are disposed in onDestroy.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        compositeDisposable.dispose();
    }

    protected void setWorkProfileObservableValue(String qrCodeContent) {
        createWorkProfileObservable.setValue(qrCodeContent);
    }

    /**
     * Disposes the two subscriptions kept in their own fields, each only when set and not yet
     * disposed.
     */
    public void onDestroy() {
        if(senderIDdisposable != null && !senderIDdisposable.isDisposed()) {
            senderIDdisposable.dispose();
        }
        if(managedPlayIDdisposable != null && !managedPlayIDdisposable.isDisposed()) {
            managedPlayIDdisposable.dispose();
        }
    }

    /**
     * The last step. It needs transferController, which getAndRegisterSenderID or
     * processZeroTouchAskUserAnswerProfileType built earlier in the chain.
     */
    public void setDeviceManaged() {
        // Load main controllers for communication with our backend from application scope.
        TelledexDPCApplication app = (TelledexDPCApplication)getApplication();
        // The app-wide controllers and the settings sync worker start before the Managed state is
        // reported, and they are started even when that report then fails.
        app.initializeControllers();
        app.initPeriodicSettingsSyncWorker();

        // Report the management state.
        transferController.changeManagementStateAsync(EndpointManagementState.Managed, new OkHttpResponseListener() {
            @Override
            public void onError(ANError anError) {
                Logger.error(anError, "Management state change not possible! An error occurred");
                enrollmentErrorDetails = "Management State - " + anError.getMessage();
                errorDuringEnrollment = true;
                isBusy.setValue(false);
            }

            @Override
            public void onResponse(Response response) {
                if (response.isSuccessful()) {
                    Logger.info("Server was informed about changing the clients management state to '{}'", EndpointManagementState.Managed);
                    // System apps are enabled only as device owner; broadcast receivers and the
                    // account restriction follow in every case.
                    if (isDeviceOwnerTelledexDPC(getApplication())) {
                        new AppsUtil(getApplication()).enableAllSystemApps();
                    }
                    new Factory(getApplication()).getUtil().enableBroadcastReceivers();
                    disallowModifyAccounts();
                    enrollmentSuccessful = true;
                    // The flag is stored before isBusy is cleared, so an observer reacting to
                    // isBusy can already read a successful enrollment.
                    prefsUtil.saveBoolean("enrollment_successful", enrollmentSuccessful);
                    isBusy.setValue(false);

                    // Schedule the periodic GetJobWorker
                    GetJobWorker.schedulePeriodic(getApplication().getApplicationContext(), SettingsConstants.POLLING_INTERVAL_SECONDS_DEFAULT);

                    // Runs once enrollment is already recorded as successful, so its outcome
                    // changes only the log.
                    performMiniInventory();
                } else {
                    Logger.error("Management state change not possible! An error occurred: Response code '{}'", response.code());
                    enrollmentErrorDetails = "Management State - Code: " + response.code();
                    errorDuringEnrollment = true;
                    isBusy.setValue(false);
                }
            }
        });
    }

    /**
     * Sends a fresh root check result to the server right after enrollment; an empty reply or a
     * network error is only logged.
     */
    private void performMiniInventory() {
        RootCheckUtil rootCheckUtil = new RootCheckUtil(getApplication());
        rootCheckUtil.RequestRootCheck(result -> {
            result.sendResultToServerAsync(getApplication().getApplicationContext())
                    .subscribe((commandResult) -> {
                        if (!Strings.isEmptyOrWhitespace(commandResult)) {
                            Logger.info("Root check update after enrollment has been sent to the server successfully.");
                        } else {
                            Logger.warn("Failed to send root check update after enrollment. (Miniinventory step after provisioning failed.):" + result.lastOccurredError.toString());
                        }
                        // Failures here do not block the enrollment process.
                    }, (throwable) -> {
                        Logger.error(throwable, "Mini inventory during enrollment failed because of networking exception.");
                    });
        });
    }

    public int onQrCodeScanned(String qrCodeContent) {
        isZeroTouchEnrollment = false;
        if (qrCodeContent.startsWith("bara://")) {
            return R.string.invalidQRCode;
        } else {
            Pattern p = Pattern.compile("\"bara:\\/\\/.*?\"");
            Matcher m = p.matcher(qrCodeContent);
            if (m.find()) {
                String uriString = m.group().replace("\"", "");
                Uri qrUri = Uri.parse(uriString);
                Logger.debug("Parsed URI from QRCode: '{}'", qrUri);

                // The second argument saves the fields to the preferences. The mode read from the
                // whole QR string then replaces any mode taken from the URI's enrollmentMode
                // parameter.
                setTextFieldValuesFromUri(qrUri, true);
                // Read the enrollment mode directly from the QR code string
                setEnrollmentMode(EnrollmentInfoProcessingUtils.parseEnrollmentModeFromQrCodeString(qrCodeContent), true);
            } else {
                return R.string.invalidQRCode;
            }
        }
        return 0;
    }

    /**
     * Clears the fields and the valid flag first, so every rejected URI leaves them empty. With
     * runningFromQrCode the outcome, filled or empty, is also written to the preferences.
     */
    public void setTextFieldValuesFromUri(Uri qrUri, boolean runningFromQrCode) {
        serverFieldObservable.set("");
        codeFieldObservable.set("");
        valuesTokenEnrollmentValidObservable.set(false);
        // Only the bara scheme for QR codes and https for links are handled; any other scheme or a
        // null URI leaves the cleared fields.
        if (qrUri != null && qrUri.getScheme() != null && (qrUri.getScheme().equals("bara") || qrUri.getScheme().equals("https"))) {
            //check if url is for android or something different
           String platformParameter = qrUri.getQueryParameter("platform");

            // A missing platform passes this test but still fails further down, because only an
            // explicit platform reaches the success branch.
            if (platformParameter == null || platformParameter.equals("GoogleAndroid")) {

                //get the other contents of the parameter, convert null to empty String
                String server = Objects.toString(qrUri.getQueryParameter("server"), "");
                String token = Objects.toString(qrUri.getQueryParameter("token"),"");
                String qrEnrollmentModeString = Objects.toString(qrUri.getQueryParameter("enrollmentMode"), "");

                String logMessage;
                if(qrUri.getScheme().equals("bara")) {
                    logMessage = "Enrollment via QR-Code. "
                            + "Host: " + server;
                }
                else {
                    logMessage = "Enrollment via Link. "
                            + "Host: " + server;
                }
                Logger.info(logMessage);

                // Scenario: No SSL thumbprint query parameter given. Process CANCELED.
                String sslThumbprintQueryParameter = Objects.toString(qrUri.getQueryParameter("sslThumbprint"), "");

                // Links must name a mode. Without one the mode becomes Unknown, saved when from a
                // QR code, and an error is shown while the fields stay empty.
                if(qrUri.getScheme().equals("https") && qrEnrollmentModeString.equals("")) {
                    setEnrollmentMode(EnrollmentMode.Unknown.toString(), runningFromQrCode);
                    int messageTypeRessourceId = R.string.text_enrollment_not_possible;
                    int messageRessourceId;

                    Logger.error("Enrollment via link, but no parameter 'enrollmentMode'");
                    messageRessourceId = R.string.enrollment_via_link_no_enrollmentMode;
                    showErrorMessage(messageTypeRessourceId, messageRessourceId);
                } else if(sslThumbprintQueryParameter.equals("")) {
                    Logger.error("Enrollment information is not valid, received certificate thumbprint was empty.");
                    int messageTypeRessourceId = R.string.text_enrollment_not_possible;
                    int messageRessourceId = R.string.enrollment_qr_code_invalid_no_ssl_thumbprint_parameter;
                    showErrorMessage(messageTypeRessourceId, messageRessourceId);
                } else if(platformParameter != null) {
                    //Code successfully scanned
                    serverFieldObservable.set(server);
                    // Example: token t and thumbprint AB.CD give the code field "t-AB.CD"; the
                    // dots are removed later in validateAndSaveTokenEnrollment.
                    codeFieldObservable.set(token + "-" + sslThumbprintQueryParameter);
                    valuesTokenEnrollmentValidObservable.set(true);
                    setEnrollmentMode(qrEnrollmentModeString, runningFromQrCode);
                } else {
                    // Reached only when the platform parameter is missing but a thumbprint is
                    // given.
                    Logger.error("Enrollment information is missing target platform. Verification of server identity on first connection enabled?");

                    int messageTypeRessourceId = R.string.text_enrollment_not_possible;
                    int messageRessourceId = R.string.enrollment_qr_code_invalid_no_platform_parameter;
                    showErrorMessage(messageTypeRessourceId, messageRessourceId);
                }

            } else {
                // Two known platform values get a display name for the message; any other value
                // shows an empty name.
                String platform = "";

                if(platformParameter != null) {
                    if (platformParameter.equals("AppleIos"))
                        platform = "Apple iOS";
                    else if (platformParameter.equals("WindowsPhone8"))
                        platform = "Windows Phone";
                }

                Logger.error("Enrollment information is not valid for Android enrollment, please contact your Administrator!");
                String messageByString = getApplication().getApplicationContext().getResources().getString(R.string.platformNotValid, platform);
                showErrorMessage(null, messageByString);
            }

        }
        // Runs after every branch, including the failing ones, so the preferences always match the
        // fields as this method left them.
        if(runningFromQrCode) {
            saveTextFieldValuesToSharedPrefs();
        }
    }

    /**
     * If either field is empty, all three preferences are cleared. Otherwise the code is split on
     * "-", so "tok-AB12" stores one_time_token "tok" and server_ssl_thumbprint "AB12".
     */
    public void saveTextFieldValuesToSharedPrefs() {
        String server, tId;

        if ("".equals(serverFieldObservable.get()) || "".equals(codeFieldObservable.get())) {
            server = "";
            tId = "";
            prefsUtil.save("server_address", server);
            prefsUtil.save("one_time_token", tId);
            prefsUtil.save("server_ssl_thumbprint", tId);
        } else {
            prefsUtil.save("server_address", serverFieldObservable.get());
            prefsUtil.save("one_time_token", codeFieldObservable.get().split("-")[0]);
            prefsUtil.save("server_ssl_thumbprint", codeFieldObservable.get().split("-")[1]);
        }
    }
    /**
     * Runs on every change of the server or code field and keeps serverFieldErrorTextObservable
     * and valuesTokenEnrollmentValidObservable up to date.
     */
    private Observable.OnPropertyChangedCallback getServerFieldObservableChangedCallback()
    {
        return new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                Logger.trace("onPropertyChanged: {}", sender);
                // Just after resetTextFieldValues, an empty server field shows no error. The first
                // non-empty value ends that grace period, and from then on an emptied field shows
                // the must-not-be-empty message.
                if (resetTextFieldValues && serverFieldObservable.get() != null && serverFieldObservable.get().trim().length() == 0) {
                    serverFieldErrorTextObservable.set("");
                    valuesTokenEnrollmentValidObservable.set(false);
                    return;
                }
                if (resetTextFieldValues && serverFieldObservable.get() != null && serverFieldObservable.get().trim().length() > 0) {
                    resetTextFieldValues = false;
                }

                if (serverFieldObservable.get() != null &&
                    serverFieldObservable.get().trim().length() > 0) {
                    // The validator returns "" for a valid URL. Example: a valid server and code
                    // "t-x" give valid true; the same server with an empty code gives valid false
                    // and no error text.
                    String errorInformation = EnrollmentInfoProcessingUtils.validateServerUrl(serverFieldObservable.get(), getApplication().getApplicationContext());
                    serverFieldErrorTextObservable.set(errorInformation);
                    valuesTokenEnrollmentValidObservable.set(
                            errorInformation.equals("") &&
                                    codeFieldObservable.get() != null &&
                                    !codeFieldObservable.get().isEmpty());
                } else {
                    serverFieldErrorTextObservable.set(getApplication().getString(R.string.server_address_must_not_be_empty));
                    valuesTokenEnrollmentValidObservable.set(false);
                }
            }
        };
    }

    /**
     * Returns true when the bundle is invalid and the error has been posted, so callers return
     * early on true.
     */
    public boolean ValidateZeroTouchExtrasBundleAndShowError() {
        EnrollmentErrorMessage errorMessage = EnrollmentInfoProcessingUtils.validateZeroTouchExtrasBundle(getZeroTouchExtrasBundle(), getApplication().getApplicationContext());
        if(errorMessage != null) {
            showErrorMessage.setValue(errorMessage);
            return true;
        }
        return false;
    }

    private Observable.OnPropertyChangedCallback getZeroTouchFieldsObservableChangedCallback()
    {
        // Builds the validation callback for the zero-touch username and password fields; it
        // writes the username error text and valuesZeroTouchEnrollmentValidObservable.
        return new EnrollmentCallbacks.ZeroTouchEnrollmentTextFieldsChangedCallback(
                usernameFieldObservable,
                usernameFieldErrorTextObservable,
                passwordFieldObservable,
                valuesZeroTouchEnrollmentValidObservable,
                getApplication().getApplicationContext());
    }

    /**
     * While true, an empty server field shows no error text; see the server-field callback.
     */
    private boolean resetTextFieldValues;

    public boolean wasEnrollmentSuccessful() {
        return enrollmentSuccessful;
    }

    public String getEnrollmentErrorDetails() { return enrollmentErrorDetails;}

    public void resetTextFieldValues() {
        // The flag is set before the fields are cleared, because each set below fires the change
        // callbacks, which must already see it.
        resetTextFieldValues = true;
        serverFieldObservable.set("");
        codeFieldObservable.set("");
        usernameFieldObservable.set("");
        passwordFieldObservable.set("");
        valuesTokenEnrollmentValidObservable.set(false);
        enrollmentMode = EnrollmentMode.Unknown;
    }

    /**
     * Handles the activity's answer to the profile-type question. The choice is saved as the new
     * mode before the server is told, so a repeated question step sees the chosen mode.
     */
    public void processZeroTouchAskUserAnswerProfileType(EnrollmentMode enrollmentModeChoice){
        setEnrollmentMode(enrollmentModeChoice.toString(), true);
        initializeTransferControllerWithClientCert();
        // The transfer controller is rebuilt with the client certificate because this request is
        // sent before the sender ID step would build it.
        transferController.callEnrollmentUrlAsync("updateZeroTouchDeviceProfileType", enrollmentModeChoice.getLegacyValueValue(), getResponseListenerForZeroTouchProfileTypeUpdate(getApplication().getApplicationContext()));
    }

    private Disposable managedPlayIDdisposable;
    @NonNull
    private OkHttpResponseListener getResponseListenerForZeroTouchProfileTypeUpdate(Context context) {
        return new OkHttpResponseListener() {
            // The profile choice can change which managed Google Play account fits, so the old
            // token is removed, a new one is fetched and the chain reenters
            // PROCESS_ENROLLMENT_DATA. Since the mode now holds the choice, the question is
            // skipped unless ZeroTouchAskUser itself was chosen.
            private void getAndSaveManageGooglePlayAccountZeroTouchAskUserFlow() {
                Logger.info("The user was asked what profile type he wants to use, calling the server to get the managed google play account that matches to the user profile decision.");
                prefsUtil.removePreference("managed_google_play_authentication_token");

                managedPlayIDdisposable = transferController.getNewManagedGooglePlayAccountAsync().subscribe(
                        (androidForWorkToken) -> {
                            if (!Strings.isEmptyOrWhitespace(androidForWorkToken)) {
                                Logger.info("Successfully saved managed google play account token to shared prefs.");
                                prefsUtil.save("managed_google_play_authentication_token", androidForWorkToken);
                                finishedStep(STEPS.PROCESS_ENROLLMENT_DATA);
                            } else {
                                setErrorDuringEnrollment("Unexpected enrollment error, could not retrieve the managed google play account.", false);
                            }
                        },
                        (throwable) -> {
                            Logger.error(throwable, "Unexpected enrollment error, could not retrieve the managed google play account.");
                            setErrorDuringEnrollment("Unexpected enrollment error, could not retrieve the managed google play account.", false);
                        }
                );
            }

            @Override
            public void onError(ANError anError) {
                // Any failure first deletes the package and the secret. A 412 cannot be fixed by
                // retrying; any other code is treated as recoverable.
                postEnrollmentCleanup();
                if(anError.getErrorCode() == HttpURLConnection.HTTP_PRECON_FAILED) {
                    setErrorDuringEnrollment(context.getString(R.string.enrollment_error_412_zero_touch), false);
                } else {
                    setErrorDuringEnrollment("The management type could not be changed during zero-touch profile workflow ('Ask-user'). Unexpected Http status code from server:" + anError.getErrorCode(), true);
                }
            }

            @Override
            public void onResponse(Response response) {
                if (response.isSuccessful()) {
                    Logger.info("Successfully updated the endpoint profile type. Continue the enrollment.");
                    getAndSaveManageGooglePlayAccountZeroTouchAskUserFlow();
                } else {
                    // Treat unsuccessful responses as errors
                    ANError anError = new ANError("Request failed with http status: " + response.code(), response);
                    // The status code is copied into the ANError so that onError can tell a 412
                    // apart.
                    anError.setErrorCode(response.code());
                    onError(anError);
                }
            }
        };
    }

    /**
     * Assigning the bundle and then filling the server field keeps the field in step with the
     * bundle's enrollment_url.
     */
    public void setZeroTouchExtrasBundle(PersistableBundle zeroTouchExtrasBundle) {
        this.zeroTouchExtrasBundle = zeroTouchExtrasBundle;
        UpdateHostnameFromExtrasBundle();
    }

    public PersistableBundle getZeroTouchExtrasBundle() {return this.zeroTouchExtrasBundle;}

    /**
     * These four checks are protected and marked for tests so that a subclass can replace the
     * platform and provisioning queries.
     */
    @VisibleForTesting
    protected boolean isProvisioningAllowed(Context context) { return ProvisioningStateUtil.isProvisioningAllowed(context, DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE); }
    @VisibleForTesting
    protected boolean isDeviceOwnerTelledexDPC(Context context) {
        return ProvisioningStateUtil.isDeviceOwnerTelledexDPC(context);
    }
    @VisibleForTesting
    protected boolean isProfileOwnerTelledexDPC(Context context) { return ProvisioningStateUtil.isProfileOwnerTelledexDPC(context); }
    @VisibleForTesting
    protected boolean isWorkProfileSupported(Context context) {
        // Reports whether the device supports managed users, which work profiles need.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
    }

    /**
     * Reached after PROCESS_ENROLLMENT_DATA. Only ZeroTouchAskUser stops the chain for the user's
     * choice; every other mode goes straight on to the sender ID step.
     */
    public void showZeroTouchEnrollmentTypeQuestionDialog() {
        if (this.enrollmentMode == EnrollmentMode.ZeroTouchAskUser) {
            showZeroTouchEnrollmentTypeQuestion.setValue(true);
        } else {
            // Skip the dialog unless the user has to choose the profile type.
            finishedStep(STEPS.ZERO_TOUCH_ASK_USER_FOR_PROFILE);
        }
    }

    // Shows an error message built from string resources; -1 means no text.
    void showErrorMessage(int errorTypeRessourceId, int errorMessageRessourceId) {
        // Example: (-1, id) posts a message with no title and the text of id.
        String errorTitle, errorMessage;
        Context applicationContext = getApplication().getApplicationContext();
        errorTitle = (errorTypeRessourceId != -1) ? applicationContext.getString(errorTypeRessourceId) : null;
        errorMessage = (errorMessageRessourceId != -1) ? applicationContext.getString(errorMessageRessourceId) : null;
        showErrorMessage(errorTitle, errorMessage);
    }

    /**
     * Posts through LiveData.setValue, which must be called on the main thread.
     */
    private void showErrorMessage(String errorTitle, String errorMessage) {
        EnrollmentErrorMessage message = new EnrollmentErrorMessage();
        message.title = errorTitle;
        message.message = errorMessage;
        showErrorMessage.setValue(message);
    }

    /**
     * Without a network, the error is recorded as recoverable and both busy flags are cleared
     * before false is returned.
     */
    boolean CheckNetworkAndShowErrorIfNeeded() {
        if (ConnectivityUtils.hasNetworkConnection(getApplication())) {
            return true;
        }
        setErrorDuringEnrollment(getApplication().getApplicationContext().getString(R.string.enrollment_error_no_network), true);
        return false;
    }

    /**
     * Entered after both root checks. The network is checked again because the checks may take a
     * while, then the download path follows the enrollment type.
     */
    void getEnrollmentDataFromServer() {
        if (!CheckNetworkAndShowErrorIfNeeded()) { return; }

        isBusy.setValue(true);
        if(isZeroTouchEnrollment) {
            getEnrollmentDataZeroTouchEnrollment();
        } else {
            getEnrollmentDataTokenEnrollment();
        }
    }

    private boolean zeroTouchUserSwitchedToDedicated = false;

    /**
     * Starts token enrollment from the current fields. Failed validation has already shown its
     * error and starts nothing.
     */
    public void startTokenEnrollment() {
        Context applicationContext = getApplication().getApplicationContext();
        Logger.info("Starting enrollment or setup as " + enrollmentMode);
        // Revalidating before start plus safety against null pointer exceptions, for example if using automated UI tests.
        if (validateAndSaveTokenEnrollmentNullSafe(serverFieldObservable.get(), codeFieldObservable.get())) {
            // Work profiles go through the profile-owner checks; fully managed and dedicated modes
            // require device owner and show an error otherwise.
            if (enrollmentMode == EnrollmentMode.WorkProfile) {
                startProfileOwnerEnrollment(applicationContext);
            } else if (enrollmentMode == EnrollmentMode.FullyManagedDevice || enrollmentMode == EnrollmentMode.DedicatedDevice) {
                startDeviceOwnerEnrollment(true);
            } else if (enrollmentMode == EnrollmentMode.Unknown) {
                // Unknown mode is decided by the device: as device owner it continues without any
                // error message, otherwise the mode is saved as WorkProfile and the profile-owner
                // path runs.
                if(isDeviceOwnerTelledexDPC(applicationContext)) {
                    startDeviceOwnerEnrollment(false);
                    return;
                }
                // Not device owner: continue as work profile enrollment.
                setEnrollmentMode(EnrollmentMode.WorkProfile.toString(), true);
                startProfileOwnerEnrollment(applicationContext);
            } else {
                Logger.error("Enrollment mode " + enrollmentMode + " is not known");
            }
        }
    }

    /**
     * Checked in order: device owner, work profile support, already profile owner, provisioning
     * allowed. Only profile owner continues the chain; provisioning allowed publishes a string for
     * the activity; every other case shows an error.
     */
    protected void startProfileOwnerEnrollment(Context applicationContext) {
        boolean workProfileSupported = isWorkProfileSupported(applicationContext);
        boolean provisioningAllowed = isProvisioningAllowed(applicationContext);
        boolean isProfileOwner = isProfileOwnerTelledexDPC(applicationContext);
        int messageRessourceId;

        if(isDeviceOwnerTelledexDPC(applicationContext)) {
            messageRessourceId = R.string.toast_enrollment_device_admin;
        } else if(!workProfileSupported) {
            messageRessourceId = R.string.toast_no_wp_support;
        } else {
            // As profile owner the app already manages this profile, so device setup starts
            // without new provisioning.
            if (isProfileOwner) {
                finishedStep(STEPS.START_ENROLLMENT);
                return;
            }
            if (provisioningAllowed) {
                // Signal to show qr code view.
                String s = String.format("bara://enroll?server=%s&platform=GoogleAndroid&token=%s&sslThumbprint=%s", validServerAddress, validOneTimeToken, validSSLThumbprint);
                // The string is built from the fields set by validateAndSaveTokenEnrollment, so
                // validation must come before this path.
                setWorkProfileObservableValue(s);
                return;
            }
            messageRessourceId = R.string.toast_provisioning_not_allowed;
        }
        showErrorMessage(R.string.text_enrollment_not_possible, messageRessourceId);
    }

    /**
     * Returns true once the chain has started. When not device owner, only token enrollment shows
     * the reason; zero-touch returns false without a message.
     */
    protected boolean startDeviceOwnerEnrollment(boolean isTokenEnrollment) {
        if(!isDeviceOwnerTelledexDPC(getApplication())) {
            if(isTokenEnrollment) {
                int messageRessourceId = (enrollmentMode == EnrollmentMode.DedicatedDevice) ? R.string.toast_enrollment_missing_device_admin_for_dedicated_device : R.string.toast_enrollment_missing_device_admin_for_fully_managed_device;
                showErrorMessage(R.string.text_enrollment_not_possible, messageRessourceId);
            }
            return false;
        }
        finishedStep(STEPS.START_ENROLLMENT);
        return true;
    }

    /**
     * Resumes the chain at the Google account step without rerunning earlier steps, for example
     * after the user canceled adding the enterprise account.
     */
    public void startAddingGoogleUser() {
            finishedStep(STEPS.GET_SENDER_ID);
    }

    /**
     * Forces the fully managed mode for zero-touch; processEnrollmentData may later replace it
     * with the mode stored in the preferences.
     */
    public void startZeroTouchEnrollment() {
        this.enrollmentMode = EnrollmentMode.FullyManagedDevice;
        isZeroTouchEnrollment = true;

        // Processing zero touch extra bundle (set params for enrollment)
        if (!ProcessZeroTouchExtrasBundleInfo()) {
            return;
        }

        // Handling CA cert, if needed for server verification
        FileUtil fileUtil = new FileUtil(getApplication().getApplicationContext());
        // The CA from the extras is written to serverCert.cer, and any older file of that name is
        // deleted first so the new certificate replaces it.
        byte[] cerBytesOfCertPublicKeyB64Encoded = Base64.decode(this.base64EncodedCaCerFromZeroTouchProfile, Base64.DEFAULT);
        String certFileName = "serverCert.cer";
        fileUtil.deleteFile(certFileName);
        fileUtil.saveToFile(certFileName, cerBytesOfCertPublicKeyB64Encoded);

        startDeviceOwnerEnrollment(false);
    }

    /**
     * The common error exit. Besides the message and recoverable flag, it clears both busy flags,
     * so the activity stops its progress display.
     */
    private void setErrorDuringEnrollment(String errorMessageForNotificationExtra, boolean isUserRecoverable) {
        errorDuringEnrollment = true;
        this.enrollmentErrorDetails = errorMessageForNotificationExtra;
        this.userRecoverableError = isUserRecoverable;
        isBusy.setValue(false);
        setupDevice.setValue(false);
    }

    // Set to true if something unexpected happened during enrollment.
    private boolean errorDuringEnrollment;

    /**
     * Tells the activity whether a retry can help. The 404, 403, 406, 409 and 412 download errors,
     * a failed zero-touch CA install or secret save, and a failed managed Play token fetch are not
     * recoverable.
     */
    public boolean isUserRecoverableError() {
        return userRecoverableError;
    }

    public boolean validateAndSaveTokenEnrollmentNullSafe(String serverAddress, String TokenEnrollmentString) {
        // Zero-touch enrollment always returns false here, so a token check can never pass while
        // that flag is set. Null or empty input also returns false without showing an error.
        if (isZeroTouchEnrollment || TokenEnrollmentString == null || serverAddress == null || serverAddress.isEmpty()) {
            return false;
        }
        return validateAndSaveTokenEnrollment(serverAddress, TokenEnrollmentString);
    }

    /**
     * Returns true only when the URL validates and the code splits into token and thumbprint of an
     * accepted length. Failures post an error and return false; success stores server, token,
     * thumbprint and mode in the preferences.
     */
    public boolean validateAndSaveTokenEnrollment(String serverAddress, String TokenEnrollmentString) {

        Logger.info("Enrollment preparation started");
        //check server url
        String errorInformation = EnrollmentInfoProcessingUtils.validateServerUrl(serverAddress, getApplication());

        if (!TextUtils.isEmpty(errorInformation)) {
            showErrorMessage(null, errorInformation);
            Logger.error("The configured URL was not used by the agent. Enrollment preparation failed");
        } else {
            serverAddress = serverAddress.replace("https://", "");
            prefsUtil.save("server_address", serverAddress);
            this.validServerAddress = serverAddress;

            // Check and split token and thumprint string
            if (TokenEnrollmentString.contains("-")) {
                // The total length, including dots, must be 55, 58, 64 or 67, and there must be
                // exactly one "-". For example, "a-b-c" yields three parts and is rejected
                // whatever its length.
                String[] split = TokenEnrollmentString.split("-");
                // check the number of elements in resulting array and the accepted total lengths
                if (split.length != 2 ||
                        !(TokenEnrollmentString.length() == 67
                                || TokenEnrollmentString.length() == 55
                                || TokenEnrollmentString.length() == 58
                                || TokenEnrollmentString.length() == 64)
                ) {
                    showErrorMessage(-1, R.string.token_invalid_validate);
                    return false;
                } else {
                    // Dots are removed only after the length check, so a thumbprint written with
                    // dots passes on its full length and is stored without them.
                    validOneTimeToken = split[0];
                    // remove all "." from the thumbprint string
                    validSSLThumbprint = split[1].replace(".", "");
                }
            } else {
                Logger.error("Enrollment information is not valid, received certificate thumbprint was empty.");
                int messageTypeRessourceId = R.string.text_enrollment_not_possible;
                int messageRessourceId = R.string.enrollment_qr_code_invalid_no_ssl_thumbprint_parameter;
                showErrorMessage(messageTypeRessourceId, messageRessourceId);
                validSSLThumbprint = "";
                return false;
            }

            // server_address is written again here. The early save already happened before the
            // token check, so a rejected token still leaves the new server address stored.
            prefsUtil.save("server_address", this.validServerAddress);
            prefsUtil.save("server_ssl_thumbprint", validSSLThumbprint);
            prefsUtil.save("one_time_token", validOneTimeToken);

            Logger.info("Enrollment preparation finished (input data valid)");

            // Stores the mode as it stands now; processEnrollmentData later reads it back from the
            // preferences.
            prefsUtil.save("enrollment_mode", enrollmentMode.toString());

            return true;
        }

        return false;
    }

    /**
     * Called before server calls that need the client certificate installed from the package. It
     * replaces the thumbprint-pinned client set up for the download with the defaults.
     */
    private void initializeTransferControllerWithClientCert() {
        Logger.info("Initializing transfer controller with the client certificate from our enrollment.");
        TelledexDPCApplication app = (TelledexDPCApplication) getApplication();
        app.reconfigureHTTPLibraryToDefaults();
        CertificateInstallLogicPrivate certHelper = new CertificateInstallLogicPrivate(app.getApplicationContext());
        KeyStore.Entry certEntry = certHelper.loadClientCertEntryFromPrivateKeyStore();
        // The controller gets a lambda that reads server_address from the preferences each time it
        // runs, not a fixed copy, together with the client certificate entry from the private key
        // store.
        transferController = new DataTransferController(() -> prefsUtil.get("server_address"), certEntry);
    }

}
