/*
 * Creates OkHttp clients whose TLS server check is done by trust managers defined here instead of
 * the platform default. The default client tries, in order, the stored server CA file, a rollover
 * CA file, CAs held in the certificate database, and finally the system trust store, and accepts
 * the connection on the first success. A success from a file or database CA stores that CA's SHA-1
 * fingerprint in default shared preferences under "SERVER_CA_THUMBPRINT"; a success from the
 * system store saves nothing. The enrollment client instead compares the SHA-1 of the server's
 * leaf certificate with an expected thumbprint and is returned as an unbuilt builder so callers
 * can add timeouts. Both clients use a TLSv1.2 context and reject every client-certificate check.
 */
package com.telledex.dpc.controller.http;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.telledex.dpc.R;
import com.telledex.dpc.common.FileUtil;
import com.telledex.dpc.persistence.databases.CertificateWithPWDatabase;
import com.telledex.dpc.persistence.entities.CertificateWithPW;
import com.telledex.dpc.util.X509Utils;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.tinylog.Logger;

public class HTTPClientFactory {

    /**
     * Used for the certificate database, the CA files, default shared preferences and string
     * resources.
     */
    private Context mContext;

    public HTTPClientFactory(Context context) {
        mContext = context;
    }

    /**
     * Walks every trusted CA from the database and returns true at the first one whose public key
     * verifies the signature of the certificate at index 0. A CA that fails to parse or verify is
     * logged and skipped, and an empty list returns false.
     */
    private boolean checkAgainstInstalledCAs(X509Certificate[] x509Certificates) {
        List<CertificateWithPW> certificatesWithPW = CertificateWithPWDatabase
                .getInstance(mContext)
                .certificateWithPWDao()
                .getAllTrustedCAs();

        Logger.debug("Trying to load certificates from DB");
        for (CertificateWithPW curCertWithPw : certificatesWithPW) {
            try {
                X509Certificate curCertificate = X509Utils.getCertificate(
                        curCertWithPw.getCertificate());
                Logger.debug("Finished loading cert from db. Issuer is " +
                        curCertificate.getIssuerDN().getName());

                // verify throws on a signature mismatch; the catch below treats that as "try the
                // next CA".
                x509Certificates[0].verify(curCertificate.getPublicKey());
                Logger.info("Certificate from DB successfully verified");
                // save thumbprint in order to be able to show on info page
                saveThumbprintForInfoPage(curCertificate);
                return true;
            } catch (Exception ignored) {
                // does not match, check next cert
                Logger.debug("Certificate mismatch");
            }
        }
        Logger.info("None of the installed CAs did match the given server certificate.");
        return false;
    }

    /**
     * The primary serverCert.cer is tried first, and the rollover file only after it fails. A
     * failure in the rollover step is thrown to the outer catch, which returns false.
     */
    private boolean checkAgainstServerCAFile(X509Certificate[] x509Certificates) {
        FileUtil fileUtil = new FileUtil(mContext);
        try {
            try {
                CertificateFactory certificateFactory =
                        CertificateFactory.getInstance("X.509");
                Logger.debug("Trying to load serverCert.cer (Server-CA file)");
                X509Certificate curCertificate = (X509Certificate) certificateFactory
                        .generateCertificate(fileUtil.readStreamFromFile("serverCert.cer"));
                Logger.debug("Finished loading serverCert.cer (Server-CA file). Issuer is " +
                        curCertificate.getIssuerDN().getName());

                x509Certificates[0].verify(curCertificate.getPublicKey());
                Logger.info("Certificate successfully verified with the serverCert.cer (Server-CA file)");
                // save thumbprint in order to be able to show on info page
                saveThumbprintForInfoPage(curCertificate);
                return true;
            } catch (Exception ignored) {
                // does not match, check the rollover cert
                Logger.info("Certificate verification with serverCert.cer (Server-CA file) failed" +
                        (ignored.getMessage() != null ? ": " + ignored.getMessage() : "."));
            }

            // If the rollover file is absent, or its stream is null, the method falls through to
            // return false.
            if (fileUtil.fileExists("rolloverServerCert.cer")) { // Try rollover cert
                InputStream context =
                        fileUtil.readStreamFromFile("rolloverServerCert.cer");
                if (context != null) {
                    Logger.debug("Trying to verify the communication with the rollover CA");
                    X509Certificate rolloverCert =
                            (X509Certificate) CertificateFactory.getInstance("X.509")
                                    .generateCertificate(context);

                    x509Certificates[0].verify(rolloverCert.getPublicKey());

                    saveThumbprintForInfoPage(rolloverCert);
                    return true;
                }
            }

            return false;
        } catch (Exception ignored) {
            Logger.info("Certificate verification with rolloverServerCert.cer failed: " +
                    ignored.getMessage());
            return false;
        }
    }

    /**
     * Validates the whole chain with the platform's default trust manager; authType is always
     * passed as "RSA", whatever the connection negotiated.
     */
    private boolean checkAgainstSystemStore(X509Certificate[] x509Certificates) {
        Logger.debug("Trying to verify the certificate using the system store");
        try {
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmFactory = 
                    TrustManagerFactory.getInstance(tmfAlgorithm);
            // A null KeyStore makes the factory load the platform's default trusted CAs.
            tmFactory.init((KeyStore) null);
            TrustManager[] tm = tmFactory.getTrustManagers();
            ( (X509TrustManager) tm[0]).checkServerTrusted(x509Certificates, "RSA");

            Logger.info("Certificate successfully verified with the system store");
            return true;
        } catch (Exception ignored) {
            Logger.info("Server certificate did not match any certificate in the system store");
            return false;
        }
    }

    /**
     * Returns the SHA-1 of the certificate's DER encoding as lowercase hex, 20 bytes giving 40
     * characters, or null if encoding or hashing fails.
     */
    private String getThumbPrint(X509Certificate cert) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(cert.getEncoded());
            return hexify(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each byte becomes two hex digits. For byte 0xA7 (−89), the int promotion gives 0xFFFFFFA7,
     * which & 0xf0 reduces to 0xA0, and >> 4 gives 10, 'a'; & 0x0f gives 7, so the result is "a7".
     * The masks keep every index within 0..15.
     */
    private String hexify(byte[] bytes) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
                'e', 'f'};
        StringBuilder buf = new StringBuilder(bytes.length * 2);

        for (byte aByte : bytes) {
            buf.append(hexDigits[(aByte & 0xf0) >> 4]);
            buf.append(hexDigits[aByte & 0x0f]);
        }

        return buf.toString();
    }

    /**
     * Stores the fingerprint of the CA that matched, not of the server's own certificate, and
     * overwrites any earlier value. apply() writes to disk asynchronously.
     */
    private void saveThumbprintForInfoPage(X509Certificate curCertificate) {
        String SSLThumbprint = X509Utils.getCertificateSHA1Fingerprint(curCertificate);

        SharedPreferences.Editor prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        prefs.putString("SERVER_CA_THUMBPRINT", SSLThumbprint).apply();
    }

    public OkHttpClient getDefaultClient() {
        Logger.info("Creating new OKHTTP Default Client");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only logs the host name; the decision is left to OkHttp's standard host name verifier.
        builder.hostnameVerifier((hostname, session) -> {
            Logger.info("Hostname '{}'", hostname);
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        });
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    public void checkClientTrusted(
                            X509Certificate[] x509CertificateList, String authType) throws CertificateException {
                        throw new CertificateException("All incoming client certificate communication is untrusted.");
                    }

                    public void checkServerTrusted(
                            X509Certificate[] x509Certificates, String authType) throws CertificateException {
                        Logger.debug("checkServerTrusted()");
                        // will throw java.security.cert.CertificateException if invalid
                        if (!checkAgainstServerCAFile(x509Certificates)) {
                            if (!checkAgainstInstalledCAs(x509Certificates)) {
                                if (!checkAgainstSystemStore(x509Certificates)) {
                                    throw new CertificateException("Certificate validation failed.");
                                }
                            }
                        }
                    }

                    // An empty issuer list, so no CA hints are offered during the handshake.
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }
                }
        };

        SSLContext sslContext;
        try {
            // A missing TLSv1.2 surfaces as an unchecked IllegalStateException; the callers in
            // EnrollmentDataTransferController catch it and pass it to their listener.
            sslContext = SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            Logger.error("TLSv1.2 not available");
            throw new IllegalStateException("Cannot instantiate TLSv1.2 Connection");
        }

        try {
            // Null key managers means the client presents no certificate of its own.
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
        } catch (KeyManagementException e) {
            throw new IllegalStateException("Cannot instantiate SSL Context", e);
        }
        // The same trust manager is also handed to OkHttp, which needs it alongside the socket
        // factory when it builds a client from that factory.
        builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAllCerts[0]);

        // Only read and write timeouts are set, so the connect timeout stays at OkHttp's default.
        final int timeout = 60;
        builder.readTimeout(timeout, TimeUnit.SECONDS);
        builder.writeTimeout(timeout, TimeUnit.SECONDS);

        return builder.build();
    }

    /**
     * The expected thumbprint is captured by the trust manager and compared during every handshake
     * made with a client built from this builder.
     */
    public OkHttpClient.Builder getEnrollmentClient(final String SSLThumbprint) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Logger.info("Creating new OKHTTP Enrollment Client");
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    public void checkClientTrusted(
                            X509Certificate[] x509CertificateList, String authType) throws CertificateException {
                        throw new CertificateException("All incoming client certificate communication is untrusted.");
                    }

                    public void checkServerTrusted(
                            X509Certificate[] x509CertificateList, String authType) throws CertificateException {
                        Logger.debug("checkServerTrusted()");
                        try {
                            // The comparison ignores case, so an expected thumbprint in uppercase
                            // hex matches the lowercase output of hexify. A null expected value or
                            // a failed digest ends in the catch below.
                            String thumbprint = getThumbPrint(x509CertificateList[0]);
                            Logger.debug("Received SSL Thumbprint '{}'", thumbprint);
                            if (!SSLThumbprint.equalsIgnoreCase(thumbprint)) {
                                throw new CertificateException(mContext.getResources()
                                        .getString(R.string.error_thumbprint_mismatch));
                            } else {
                                Logger.info("Thumbprints match.");
                            }
                        } catch (Exception e) {
                            // Every failure, including the mismatch thrown above, is rethrown as a
                            // new CertificateException that carries only the original message,
                            // which may be null.
                            throw new CertificateException(e.getMessage());
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }
                }
        };

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            Logger.error("TLSv1.2 not available");
            throw new IllegalStateException("Cannot instantiate TLSv1.2 Connection");
        }

        // Create an ssl socket factory with the thumbprint-checking manager
        try {
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
        } catch (KeyManagementException e) {
            throw new IllegalStateException("Cannot instantiate SSL Context", e);
        }
        builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAllCerts[0]);

        builder.hostnameVerifier((hostname, session) -> {
            Logger.info("Hostname '{}'", hostname);
            return true;
        });

        // Returned unbuilt so the caller can set timeouts before calling build().
        return builder;
    }
}
