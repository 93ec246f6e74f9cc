/*
 * Encrypts string values before they are saved through the preferences utility and decrypts them
 * on read, using one AES key held in the Android keystore in GCM mode without padding. The
 * keystore is loaded and the key created lazily on the first get or save, and later calls reuse
 * them. A saved value is the Base64 ciphertext, a dash, then the Base64 IV, and reading splits on
 * that dash to rebuild the cipher.
 */
package com.telledex.dpc.common;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

public class SharedPreferenceCryptoHandler
{

    /**
     * Every value is tied to this alias; changing it makes a new key get generated and earlier
     * saved values can no longer be decrypted.
     */
    private static final String KEY_ALIAS = "DPC_SHARED_PREFS_ENCRYPT_KEY";

    /**
     * Evaluates to "AES/GCM/NoPadding", which must match the block mode and padding the key is
     * generated with below, or the keystore rejects cipher init.
     */
    private static final String AES_MODE = KeyProperties.KEY_ALGORITHM_AES
                + "/" + KeyProperties.BLOCK_MODE_GCM
                + "/" + KeyProperties.ENCRYPTION_PADDING_NONE;

    private static final String AndroidKeyStore = "AndroidKeyStore";

    private KeyStore mKeystore;

    private final IPreferencesUtil mPrefsUtil;

    private Factory mFactory;

    private boolean isInitialized = false;

    public SharedPreferenceCryptoHandler(Context context)
    {
        this(new Factory(context));
    }

    /**
     * Takes the keystore and preferences utility from the factory, so tests can substitute both.
     */
    public SharedPreferenceCryptoHandler(Factory factory)
    {
        mPrefsUtil = factory.getPreferencesUtil();
        mFactory = factory;
    }

    private void InitializeCryptoHandler() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        // The keystore is fetched once; load(null) is required on the Android keystore before
        // aliases or keys can be read.
        if (mKeystore == null)
        {
            mKeystore = mFactory.getKeyStore(AndroidKeyStore);
            if(mKeystore != null)
            {
                mKeystore.load( null );
            }
        }

        // Create the keys if necessary
        if (mKeystore != null && !mKeystore.containsAlias(KEY_ALIAS))
        {
            // Create new key if needed
            KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore);

            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();

            keyGenerator.init(keySpec);
            keyGenerator.generateKey();
        }

        // When the factory yields no keystore the flag stays false and this throws, so the next
        // get or save retries initialization.
        if (mKeystore != null ){
            isInitialized = true;
        } else {
            throw new IllegalStateException("Keystore could not be initialized properly.");
        }
    }


    /**
     * Expects "ciphertext-iv"; standard Base64 never contains '-', so the split always yields the
     * two parts for values this class wrote, while a value with no dash throws
     * ArrayIndexOutOfBoundsException.
     */
    private String decryptSharedPrefString(String encryptedString) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        String[] parts = encryptedString.split("-");

        final byte[] encryptionIv = BaseEncoding.base64().decode(parts[1]);
        Cipher c = Cipher.getInstance(AES_MODE);
        // The 128-bit tag length matches the keystore's GCM default; doFinal checks the tag
        // appended to the ciphertext and throws AEADBadTagException, a BadPaddingException, if
        // data or key don't match.
        GCMParameterSpec spec = new GCMParameterSpec(128, encryptionIv);
        c.init(Cipher.DECRYPT_MODE, getSecretKey(mKeystore), spec);

        byte[] bytesOfMessage = c.doFinal(BaseEncoding.base64().decode(parts[0]));

        return new String(bytesOfMessage, StandardCharsets.UTF_8);
    }

    private String encryptSharedPrefString(String sharedPrefsString) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        String encryptionIvString;
        String encryptedKey;

        Cipher c = Cipher.getInstance(AES_MODE);
        // No IV is passed, so the keystore provider generates a fresh random one for each
        // encryption, which is read back with getIV and saved next to the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, getSecretKey(mKeystore));

        encryptionIvString = BaseEncoding.base64().encode(c.getIV());
        // getBytes uses the platform default charset, which on Android is UTF-8, matching the
        // UTF-8 decoding on read.
        byte[] encodedBytes = c.doFinal(sharedPrefsString.getBytes());
        encryptedKey = BaseEncoding.base64().encode(encodedBytes);

        return encryptedKey + "-" + encryptionIvString;
    }

    private Key getSecretKey(KeyStore keystore) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // Keystore keys here have no password, hence null.
        return keystore.getKey(KEY_ALIAS, null);
    }

    public String getEncryptedSharedPref(String prefsKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        if (!isInitialized) {
            InitializeCryptoHandler();
        }

        String encryptedString = mPrefsUtil.get(prefsKey);
        // A missing or blank stored value returns "" without decrypting, so callers can't tell an
        // absent value from a saved empty string.
        if (Strings.isEmptyOrWhitespace(encryptedString)) {
            return "";
        }

        return decryptSharedPrefString(encryptedString);
    }

    public void saveSharedPrefEncrypted(String prefsKey, String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // Null is rejected before any keystore work; an empty string is allowed and still yields a
        // non-empty ciphertext and IV pair.
        if (value == null)
        {
            throw new IllegalArgumentException("value cannot be null!");
        }

        if (!isInitialized) {
            InitializeCryptoHandler();
        }

        String encryptedString = encryptSharedPrefString(value);
        mPrefsUtil.save(prefsKey, encryptedString);
    }
}
