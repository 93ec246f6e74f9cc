/*
 * Builds X509 certificates from DER bytes and renders their SHA-1 fingerprints as uppercase hex.
 * getCertificate decodes the bytes through a CertificateFactory, and the certificate overloads
 * hash the certificate's encoded form and format it with byte2HexFormatted. The byte-array
 * overloads chain these two steps. Caught failures are logged and end in null from getCertificate
 * or in an empty fingerprint string.
 */
package com.telledex.dpc.util;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import org.tinylog.Logger;

public class X509Utils {

    /**
     * Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff", which is cut to its
     * last two digits "ff", while 10 gives "a", which is padded to "0a". With separator ":" the
     * bytes 0x0A and 0xFF become "0A:FF", and a null separator joins the pairs directly.
     */
    private static String byte2HexFormatted(byte[] arr, String separator) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase(Locale.ROOT));
            if (i < (arr.length - 1) && separator != null) {
                str.append(separator);
            }
        }
        return str.toString();
    }

    public static X509Certificate getCertificate(byte[] derBytes) {
        String hint = "";
        CertificateFactory fact = null;
        try {
            fact = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        // fact is null only when getInstance failed. A null or undecodable derBytes leaves cer
        // null and reaches the second hint.
        if (fact == null) {
            hint = "could not get certificate factory for X509 certificates...";
        } else {
            X509Certificate cer = null;
            if (derBytes != null) {
                try {
                    cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(derBytes));
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            }
            if (cer != null) {
                return cer;
            } else {
                hint = "could not get generate certificate from X509 certificate input stream...";
            }
        }
        Logger.error(hint);
        return null;
    }
    /**
     * return the SHA-1 hex fingerprint of the given certificate.
     */
    public static String getCertificateSHA1Fingerprint(X509Certificate cert) {
        return getCertificateSHA1Fingerprint(cert, ":");
    }

    /**
     * return the SHA-1 hex fingerprint of the given certificate.
     */
    public static String getCertificateSHA1Fingerprint(X509Certificate cert, String separator) {
        String fingerPrint = "";
        if (cert == null) {
            return fingerPrint;
        }

        try {
            // Get a SHA-1 digest of the encoded certificate
            MessageDigest md = MessageDigest.getInstance("SHA1");

            // The digest covers the full DER encoding and is 20 bytes long, so the ":" form has 40
            // hex digits and 19 colons.
            byte[] shaHash = md.digest(cert.getEncoded());
            fingerPrint = byte2HexFormatted(shaHash, separator);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            Logger.error("could not get generate sha-1 hash from X509 certificate...");
            e.printStackTrace();
        }

        return fingerPrint;
    }

    /**
     * return the SHA-1 hex fingerprint of the given certificate.
     */
    public static String getCertificateSHA1Fingerprint(byte[] derBytes){
        // Unlike the separator overload below, this checks for null itself. Both return "" when
        // decoding fails, because the overload taking a certificate also returns "" for null.
        X509Certificate cer = getCertificate(derBytes);
        if (cer != null) {
            return getCertificateSHA1Fingerprint(cer);
        } else {
            return "";
        }
    }

    /**
     * return the SHA-1 hex fingerprint of the given certificate.
     */
    public static String getCertificateSHA1Fingerprint(byte[] derBytes, String separator){
        X509Certificate cer = getCertificate(derBytes);
        return getCertificateSHA1Fingerprint(cer, separator);
    }


}
