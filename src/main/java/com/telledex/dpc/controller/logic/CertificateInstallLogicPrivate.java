/*
 * Unpacks an enrollment zip package and routes each entry by its exact file name. The server
 * certificate is written to a file, the PKCS12 client store is re-saved as a private app keystore,
 * and the server address and tokens go to default shared preferences. A JSON entry can change the
 * enrollment mode, and a reset-password token is handed to the device policy manager. Handlers for
 * mandatory entries set instance flags, which installEnrollmentCerts checks last through
 * ValidateAllMandatoryComponentsExist. loadClientCertEntryFromPrivateKeyStore later reads the
 * saved keystore back with the same fixed passphrase.
 */
package com.telledex.dpc.controller.logic;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.telledex.dpc.DeviceAdminReceiver;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.ProvisioningStateUtil;
import com.telledex.dpc.common.model.EnrollmentMode;
import com.telledex.dpc.util.X509Utils;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.tinylog.Logger;

public class CertificateInstallLogicPrivate {

    /**
     * File name in app-private storage under which the client keystore is written, deleted before
     * each new install and read back by loadClientCertEntryFromPrivateKeyStore.
     */
    public static final String KEYSTORE_NAME = "bara_client_cert";
    /**
     * Name of the zip package that installEnrollmentCerts looks for inside the directory it is
     * given.
     */
    public static final String ENROLLMENT_CERTS_ZIP_NAME = "certs.zip";
    /**
     * Fixed passphrase used to open the incoming PKCS12 bytes, to store the private keystore and
     * to reload and unlock its entry, so all these uses must agree.
     */
    private static final String DEFAULT_PASS = "telledex";

    private Context context;
    private final DevicePolicyManager mDpm;
    private SharedPreferences prefs;
    /**
     * These flags are set by the per-entry handlers in installEnrollmentCerts and read by
     * ValidateAllMandatoryComponentsExist. They are not reset at the start of a call, so a value
     * from an earlier package on the same instance survives.
     */
    private boolean isServerCertAvailable = false;
    private boolean isClientCertAvailable = false;
    private boolean isServerAddressAvailable = false;
    private boolean isGoogleAuthTokenAvailable = false;
    private boolean isEnrollmentTokenAvailable = false;

    public CertificateInstallLogicPrivate(Context c) {
        mDpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        context = c;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Throws when any of the server certificate, client certificate or server address flags is
     * false, or when neither token was read. The token condition is waived only when the stored
     * enrollment mode parses to ZeroTouchAskUser, and the exception message lists all five flags.
     */
    private void ValidateAllMandatoryComponentsExist() throws Exception {

        boolean
            isZeroTouch
                =
                EnrollmentMode.Parse(prefs.getString("enrollment_mode", ""))
                    == EnrollmentMode.ZeroTouchAskUser;
        if (isZeroTouch) {
            Logger.debug(
                "Validation for managed google play account in enrollment package is overrided because we will ask the user first what profile type it shall be.");
        }

        // Example: certificates and address present and both tokens absent gives a throw when the
        // mode is FullyManagedDevice, but passes when the mode is ZeroTouchAskUser.
        boolean isFatalErrorOccuring =
            !isServerCertAvailable
                || !isClientCertAvailable
                || !isServerAddressAvailable
                || (!isZeroTouch
                && !isGoogleAuthTokenAvailable
                && !isEnrollmentTokenAvailable);

        if (isFatalErrorOccuring) {
            String
                message
                =
                "Fatal error: Enrollment package is missing at least one mandatory component: "
                    + System.lineSeparator()
                    + "Server certificate - "
                    + isServerCertAvailable
                    + System.lineSeparator()
                    + "Client certificate - "
                    + isClientCertAvailable
                    + System.lineSeparator()
                    + "ServerAddress  - "
                    + isServerAddressAvailable
                    + System.lineSeparator()
                    + "Google auth Token  - "
                    + isGoogleAuthTokenAvailable
                    + System.lineSeparator()
                    + "Enrollment token  - "
                    + isEnrollmentTokenAvailable
                    + System.lineSeparator();
            throw new Exception(message);
        }
    }

    /**
     * Installs client certificates and private keys into a keyStore. This keyStore can be used
     * everytime the device wants to access certificates or private keys.
     *
     * @param bytes that decoded from the ssl certificate.
     */
    private boolean installClientCertificateToPrivateKeyStore(byte[] bytes) {
        //Delete the keyStore if already existed.
        boolean isSuccessful = false;
        // Deleting first means that if the load below fails, no keystore file is left behind,
        // rather than the previous one.
        if (context.deleteFile(KEYSTORE_NAME))
            Logger.info("KeyStore '{}' already existed and was deleted", KEYSTORE_NAME);

        Logger.info("App is trying to create the Keystore (container for client-certificates).");
        try {
            KeyStore ks;
            InputStream keystoreStream = new ByteArrayInputStream(bytes);
            // Create keystore and add client certificate to it
            char[] passphrase = DEFAULT_PASS.toCharArray();
            ks = KeyStore.getInstance("PKCS12");
            // Load throws if the bytes are not a PKCS12 store or the passphrase does not match.
            // The outer catch then logs it and the method returns false.
            ks.load(keystoreStream, passphrase);

            try (OutputStream out =
                     new BufferedOutputStream(
                         context.openFileOutput(KEYSTORE_NAME, Context.MODE_PRIVATE), 512)) {
                ks.store(out, passphrase);
                // Success is decided once the store is written. Failures while reading the
                // thumbprint afterwards only log a warning and do not change the result.
                isSuccessful = true;
                // Only the first alias whose certificate yields a thumbprint is saved, under
                // CLIENT_CERT_THUMBPRINT, and the break then ends the loop. An alias whose entry
                // throws, such as a null or non-X509 certificate, moves the loop on to the next
                // alias.
                Enumeration<String> p = ks.aliases();
                while (p.hasMoreElements()) {
                    String alias = p.nextElement();
                    Logger.debug("Alias: '{}'", alias);
                    try {
                        X509Certificate
                            cert
                            =
                            (X509Certificate) ks.getCertificate(alias);
                        Logger.debug("X509Cert : " + cert.toString());
                        String
                            thumbprint
                            =
                            X509Utils.getCertificateSHA1Fingerprint(cert);
                        PreferencesUtil pu = new PreferencesUtil(context);
                        pu.save("CLIENT_CERT_THUMBPRINT", thumbprint);
                        break;

                    } catch (Exception e) {
                        Logger.warn("Could not save client certificate thumbprint to shared prefs.");
                    }
                }
            }

            Logger.info("Keystore was successfully created and filled with client-certificates.");
        } catch (Exception e) {
            Logger.error(e, "Error while accessing keystore");
        }
        return isSuccessful;
    }

    /**
     * Base64-decodes the string, writes the bytes to serverCert.cer (the same file
     * saveServerCertFileFromStream writes), then parses that file back as an X.509 certificate.
     * Invalid base64 makes the decoder throw IllegalArgumentException, and non-certificate bytes
     * throw CertificateException.
     */
    public static X509Certificate installZeroTouchProfileCA(Context context, String decodedEnrollmentToken) throws CertificateException {
        FileUtil fileUtil = new FileUtil(context);
        fileUtil.saveToFile("serverCert.cer", BaseEncoding.base64().decode(decodedEnrollmentToken));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(fileUtil.readStreamFromFile("serverCert.cer"));
        Logger.info(cert.toString());
        return cert;
    }

    /**
     * Parses the entry as a flat JSON object of strings and mostly checks only which keys exist.
     * Each mode key writes enrollment_mode in the order below, so the last present key wins. For
     * example, with both ZeroTouchDeviceType.FullyManaged and ZeroTouchDeviceType.AskUser present,
     * the stored mode ends as ZeroTouchAskUser.
     */
    @SuppressLint("ApplySharedPref")
    private void processAdditionalInfoTxt(
        ByteArrayOutputStream stream
    ) {
        try {
            final String
                responseBody
                =
                stream.toString("UTF-8");

            Type
                type
                =
                new TypeToken<HashMap<String, String>>() {
                }.getType();
            Map<String, String> additionalInfoObj = new Gson().fromJson(responseBody, type);

            SharedPreferences.Editor edit = prefs.edit();

            // Switch to dedicated device enrollment if the server requests it.
            if (additionalInfoObj.containsKey("SwitchToDedicatedDeviceEnrollment")) {
                EnrollmentMode currentMode = ProvisioningStateUtil.getEnrollmentMode(context);
                if (currentMode != EnrollmentMode.DedicatedDevice) {
                    Logger.info("Switching to dedicated device enrollment because the server told us to during enrollment.");
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    edit.putString("enrollment_mode", EnrollmentMode.DedicatedDevice.toString()).apply();
                }
            }

            if (additionalInfoObj.containsKey("ZeroTouchDeviceType.FullyManaged")) {
                Logger.info("Setting enrollment mode to 'fully managed' based on additional enrollment info json object, during zero touch enrollment flow.");
                edit.putString("enrollment_mode", EnrollmentMode.FullyManagedDevice.toString()).apply();
            }

            if (additionalInfoObj.containsKey("ZeroTouchDeviceType.Dedicated")) {
                Logger.info("Setting enrollment mode to 'dedicated device' based on additional enrollment info json object, during zero touch enrollment flow.");
                edit.putString("enrollment_mode", EnrollmentMode.DedicatedDevice.toString()).apply();
            }

            if (additionalInfoObj.containsKey("ZeroTouchDeviceType.AskUser")) {
                Logger.info("Setting enrollment mode to 'ZeroTouchAskUser' based on additional enrollment info json object, during zero touch enrollment flow.");
                Logger.info("This means the user will be asked what type of profile should be set.");
                edit.putString("enrollment_mode", EnrollmentMode.ZeroTouchAskUser.toString()).apply();
            }

            if (additionalInfoObj.containsKey("RegisteredUserEmail")) {
                edit.putString("USER_VALIDATION_ENROLLMENT_EMAIL", additionalInfoObj.get("RegisteredUserEmail")).apply();
            }

                prefs.edit().commit();

        } catch (
            UnsupportedEncodingException unsupportedEncodingException
        ) {
            Logger.error(unsupportedEncodingException, "Fatal encoding error during enrollment.");
        }
    }

    /**
     * Stores the entry text untrimmed as enrollment_token with a synchronous commit. It returns
     * true whenever UTF-8 decoding works, so even an empty entry counts as a present token.
     */
    @SuppressLint("ApplySharedPref")
    private boolean saveEnrollmentTokenToSharedPrefs(ByteArrayOutputStream stream) {
        try {
            final String
                responseBody
                =
                stream.toString("UTF-8");

            prefs.edit().putString("enrollment_token",responseBody).commit();
            Logger.info("### Successfully read enrollment token");
            return true;

        } catch (
            UnsupportedEncodingException unsupportedEncodingException
        ) {
            Logger.error(unsupportedEncodingException, "Fatal encoding error during enrollment.");
            return false;
        }
    }

    /**
     * The result depends only on whether decoding produced a string, so it is false only when the
     * UTF-8 conversion throws.
     */
    @SuppressLint("ApplySharedPref")
    private boolean saveManagedGooglePlayAccountTokenToSharedPrefs(
        ByteArrayOutputStream stream
    ) {
        String responseBody = null;
        try {
            responseBody = stream.toString("UTF-8");

            prefs.edit().putString("managed_google_play_authentication_token",responseBody).commit();
            Logger.info("### Successfully read Managed Google Play Authentication Token");

        } catch (
            UnsupportedEncodingException unsupportedEncodingException
        ) {
            Logger.error(unsupportedEncodingException, "Fatal encoding error during enrollment.");
        }
        return responseBody != null ? true : false;
    }

    /**
     * Decodes the entry as base64, sets it as this admin's reset-password token, then logs whether
     * the token is active. Nothing is stored and no flag is set, so this entry never affects
     * validation.
     */
    private void saveResetPasswordToken(ByteArrayOutputStream stream) {

        try {
            String base64String = stream.toString("UTF-8");
            String logMessage;
            // setResetPasswordToken and isResetPasswordTokenActive exist only from API 26, so
            // older devices just log and skip.
            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.O) {

                // The basic decoder rejects any non-alphabet character, including a trailing
                // newline, with IllegalArgumentException. That exception reaches the generic catch
                // below.
                byte[] tokenBytes = Base64.getDecoder().decode(base64String);
                boolean success = mDpm.setResetPasswordToken(DeviceAdminReceiver.getComponentName(context), tokenBytes);
                Logger.info("Setting the reset password token was " + (success ? "successful" : "not successful"));
                boolean active = mDpm.isResetPasswordTokenActive(DeviceAdminReceiver.getComponentName(context));
                logMessage = "Reset password token is " + (active ? "active" : "inactive");
            } else {
                logMessage = "Didn't set the reset password token, because the device's firmware is below Oreo";
            }
            Logger.info(logMessage);

        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Logger.error(unsupportedEncodingException, "Fatal encoding error during enrollment.");
        } catch (SecurityException se) {
            Logger.warn("SecurityException: " + se.getMessage());
            if (ProvisioningStateUtil.isManagedByTelledexDPC(context)) {
                Logger.warn("setResetPasswordToken() does not work if admin was set via 'dpm set-device-owner'.");
            } else {
                Logger.error("Device or work profile is not managed.");
            }
        } catch (Exception ex) {
            Logger.warn(ex, "Could not set reset password token: " + ex.getMessage());
        }
    }


    /**
     * Trims the entry and appends :443 when it has no colon, so "host" becomes "host:443" while
     * "host:8443" is kept. The result is committed as server_address, and the method returns true
     * for any content, including an empty entry, which becomes ":443".
     */
    @SuppressLint("ApplySharedPref")
    private boolean saveServerAddressToSharePrefs(ByteArrayOutputStream stream)
        throws UnsupportedEncodingException {
        String serverAddressIpPort = stream.toString("UTF-8").trim();

        //If the server address received does not contain a port, default to 443
        if (!serverAddressIpPort.contains(":")) serverAddressIpPort = serverAddressIpPort + ":443";

        prefs.edit().putString("server_address",serverAddressIpPort).commit();

        Logger.info("Updated Server Address to '{}'", serverAddressIpPort);
        return true;
    }

    /**
     * Writes the raw entry bytes without parsing them, so any content marks the server certificate
     * as available.
     */
    private boolean saveServerCertFileFromStream(ByteArrayOutputStream baos) {
        FileUtil fileUtil = new FileUtil(context);
        fileUtil.saveToFile("serverCert.cer", baos.toByteArray());
        return true;
    }

    /**
     * Reads path/certs.zip, buffering each entry fully in memory and dispatching on its exact
     * name. Unlisted names are read and ignored, and a repeated name is processed again,
     * overwriting the earlier result. Exceptions that handlers let through, such as the server
     * address encoding error, abort the call before validation.
     */
    @SuppressLint("ApplySharedPref")
    public void installEnrollmentCerts(String path) throws Exception {
        File file = new File(path, ENROLLMENT_CERTS_ZIP_NAME);
        Logger.info("installEnrollmentCerts() file path: '{}'", file.getAbsolutePath());

        if (!file.exists()) throw new Exception("Enrollment certificate zip package does not exist.");

        //Delete the previously stored enrollment token before reading the new one.
        prefs.edit().remove("enrollment_token").commit();

        // Only FileNotFoundException is caught here, and it is only logged. Other I/O errors from
        // reading the zip propagate to the caller and skip the mode default and validation.
        try (ZipInputStream inputStream = new ZipInputStream(new FileInputStream(file))
        ) {
            ZipEntry entry;
            while ((entry = inputStream.getNextEntry()) != null) {
                try (
                    ByteArrayOutputStream baos = new ByteArrayOutputStream()
                ) {
                    //Parse the stream of bytes of file
                    int i;
                    // getSize returns -1 when the size is not recorded, which passes the check
                    // below.
                    long tempSize = entry.getSize();

                    // The declared entry size has to fit into an int.
                    int limit = 2147483647;
                    if (tempSize > limit) throw new Exception("Enrollment package entry too big!");

                    // The entry is read in chunks, independent of its declared size.
                    byte[] buffer = new byte[1024];
                    // ZipInputStream.read returns -1 at the end of the current entry, not the
                    // whole archive, so each buffer holds exactly one entry.
                    while ((i = inputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, i);
                    }
                    if (entry.getName().equals("serverCert.cer"))
                        isServerCertAvailable = saveServerCertFileFromStream(baos);
                    else if (entry.getName().equals("baraClientStore.pfx"))
                        isClientCertAvailable =
                            installClientCertificateToPrivateKeyStore(baos.toByteArray());
                    else if (entry.getName().equals("serverAddress.txt")) {
                        isServerAddressAvailable = saveServerAddressToSharePrefs(baos);
                    } else if (entry.getName().equals("managedGooglePlayAccountToken.txt")) {
                        isGoogleAuthTokenAvailable = saveManagedGooglePlayAccountTokenToSharedPrefs(baos);
                    } else if (entry.getName().equals("enrollmentToken.txt")) {
                        // The field might already have been set by a previous call.
                        isEnrollmentTokenAvailable = saveEnrollmentTokenToSharedPrefs(baos);
                    } else if (entry.getName().equals("additionalEnrollmentInfo.txt")) {
                        processAdditionalInfoTxt(baos);
                    } else if (entry.getName().equals("resetPasswordToken.txt")) {
                        saveResetPasswordToken(baos);
                    }
                }
            }

        } catch (FileNotFoundException fileNotFoundException) {
            Logger.error("Enrollment certificate zip package does not exist");
        }

        //Activate fully managed mode if there is currently no enrollment mode set.
        EnrollmentMode mode = EnrollmentMode.Parse(new PreferencesUtil(context).get("enrollment_mode"));
        if (mode == EnrollmentMode.Unknown) {
            prefs.edit().putString("enrollment_mode", EnrollmentMode.FullyManagedDevice.toString()).commit();
        }

        // Validation runs last, so every entry present has already been applied even when this
        // then throws.
        ValidateAllMandatoryComponentsExist();
    }

    /**
     * Reopens the keystore file with the fixed passphrase and returns the entry of its first
     * alias. Any failure, such as a missing file or an empty store where nextElement throws, is
     * logged and yields null.
     */
    public KeyStore.Entry loadClientCertEntryFromPrivateKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(context.openFileInput(KEYSTORE_NAME),
                DEFAULT_PASS.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            return keyStore.getEntry(aliases.nextElement(), new KeyStore.PasswordProtection(DEFAULT_PASS.toCharArray()));
        } catch (Exception e) {
            Logger.error("Error while loading '{}'", KEYSTORE_NAME);
            return null;
        }
    }
}
