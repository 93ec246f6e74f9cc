package com.telledex.dpc;

import android.content.Context;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telledex.dpc.common.PreferencesUtil;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/**
 * Test helper: makes the device look enrolled (a self-signed certificate as client certificate in the
 * private keystore file and as server CA, the enrollment preferences) and serves HTTPS with that
 * certificate on localhost.
 */
public final class EnrolledDevice {
    private static final char[] PASSWORD = "telledex".toCharArray();
    private static KeyStore keyStore;

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
            X500Principal name = new X500Principal("CN=localhost");
            certificateGenerator.setSerialNumber(BigInteger.ONE);
            certificateGenerator.setIssuerDN(name);
            certificateGenerator.setSubjectDN(name);
            certificateGenerator.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
            certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
            certificateGenerator.setPublicKey(keys.getPublic());
            certificateGenerator.setSignatureAlgorithm("SHA256WithRSA");
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(certificateGenerator.generate(keys.getPrivate()).getEncoded()));
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", keys.getPrivate(), PASSWORD, new Certificate[]{certificate});
        }
        return keyStore;
    }

    /** Enrolled with the server at the given address ("localhost:port"). */
    public static void enroll(Context context, String serverAddress) throws Exception {
        X509Certificate certificate = (X509Certificate) keyStore().getCertificate("client");
        try (OutputStream out = context.openFileOutput("bara_client_cert", Context.MODE_PRIVATE)) {
            keyStore().store(out, PASSWORD);
        }
        try (OutputStream out = context.openFileOutput("serverCert.cer", Context.MODE_PRIVATE)) {
            out.write(certificate.getEncoded());
        }
        StringBuilder thumbprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
            thumbprint.append(String.format("%02x", b));
        }
        PreferencesUtil prefs = new PreferencesUtil(context);
        prefs.save("CLIENT_CERT_THUMBPRINT", thumbprint.toString());
        prefs.save("server_address", serverAddress);
        prefs.saveBoolean("enrollment_successful", true);
        prefs.save("server_version", "24R2");
        prefs.saveInt("server_version_int", 242);
    }

    /** An HTTPS server on a free localhost port answering GET {@code path} with {@code body}. */
    public static HttpsServer serve(String path, String body) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(), PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(path, exchange -> {
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }
}
