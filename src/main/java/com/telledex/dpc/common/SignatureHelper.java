/*
 * Signs a request's JSON body so it can be sent with an identifying header. The private key of the
 * client certificate entry signs the text with SHA1withRSA, the signature bytes and certificate
 * are packed into an AndroidSignature, serialized with Gson and Base64-encoded, and addMDMHeader
 * attaches the result along with a fixed comScheme header.
 */
package com.telledex.dpc.common;

import android.util.Base64;

import com.androidnetworking.common.RequestBuilder;
import com.telledex.dpc.common.model.AndroidSignature;
import com.google.gson.Gson;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.tinylog.Logger;

public class SignatureHelper
{
    private KeyStore.Entry clientCertificateEntry;

    public SignatureHelper(KeyStore.Entry clientCertificateEntry)
    {
        this.clientCertificateEntry = clientCertificateEntry;

        if (this.clientCertificateEntry == null)
        {
            throw new IllegalStateException("Client certificate should not be null");
        }
    }

    private static AndroidSignature createDetachedSignature(String jsonRequest,
                                                            KeyStore.Entry clientCertificateEntry)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException
    {
        // The entry must be a private key entry; any other kind throws ClassCastException, which
        // getSignature turns into IllegalStateException.
        KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) clientCertificateEntry;

        byte[] signatureBytes = signMessage(pke.getPrivateKey(), jsonRequest);
        Certificate certificate = pke.getCertificate();

        return new AndroidSignature(signatureBytes, certificate);
    }

    private static String getSignature(String jsonRequest, KeyStore.Entry secretKey)
    {
        AndroidSignature detachedSignature;
        try {
            detachedSignature = createDetachedSignature(jsonRequest, secretKey);
        } catch (Exception e)
        {
            Logger.error(e,"Could not create detached signature");
            throw new IllegalStateException("Could not create detached signature", e);
        }

        Gson gson = new Gson();
        String string = gson.toJson(detachedSignature);

        // NO_WRAP keeps the Base64 text on one line, since a line break would break the HTTP
        // header value.
        return Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);
    }

    private static byte[] signMessage(PrivateKey privateKey, String orgMessage)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException
    {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(privateKey);

        // Signs the default-charset bytes of the text, so the exact JSON string sent as the body
        // must be the one passed here.
        sig.update(orgMessage.getBytes());
        return sig.sign();
    }

    public void addMDMHeader(RequestBuilder request, String jsonData)
    {
        String signature = getSignature(jsonData, clientCertificateEntry);
        request.addHeaders("mdm-signature", signature);
        request.addHeaders("comScheme", "880");
    }
}
