/*
 * Holds a message signature and its certificate as Base64 text, built from raw signature bytes and
 * a java.security Certificate.
 */
package com.telledex.dpc.common.model;

import android.util.Base64;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class AndroidSignature {
    /**
     * Message signature, Base64 encoding
     */
    private String messageSignature;
    /**
     * Encoded certificate, Base64 encoding
     */
    private String certificate;

    public AndroidSignature() {
    }

    public AndroidSignature(byte[] messageSignature, Certificate certificate) throws CertificateEncodingException {
        this.messageSignature = Base64.encodeToString(messageSignature, Base64.NO_WRAP);
        // The certificate is encoded with DEFAULT flags, which insert line breaks, unlike the
        // NO_WRAP signature; getEncoded can throw CertificateEncodingException out of the
        // constructor.
        this.certificate = Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT);
    }
}
