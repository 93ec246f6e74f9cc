/*
 * Room entity storing a certificate's raw bytes with its password, type and usage, linked to a
 * profile and a profile entry. The full constructor validates its input and starts every
 * certificate with the default usage, while Room loads rows through the no-argument constructor
 * and the setters. The string constants give the type and usage values that callers compare
 * against.
 */
package com.telledex.dpc.persistence.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class CertificateWithPW {

    public static final String CERT_TYPE_CA = "CA_CERT";
    public static final String CERT_TYPE_SCEP = "SCEP_CERT";
    public static final String CERT_USE_DEFAULT = "UNKNOWN";
    public static final String CERT_USE_STANDALONE = "STANDALONE";
    public static final String CERT_USE_WIFI = "WIFI";
    /**
     * Left at 0 by both constructors; autoGenerate treats 0 as unset, so Room assigns a fresh id
     * on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;
    private String certPassword;
    /**
     * Room keeps a byte array in a BLOB column.
     */
    private byte[] certificate;
    private boolean isAlreadyUsed;
    private String profileIdentifier;
    private String profileEntryId;
    private String certificateType;

    /*
      Indicates where the certificate is used, like standalone or for WiFi
     */
    private String certificateUsage;

    public CertificateWithPW() {
        // needed for room class instantiation
    }

    public CertificateWithPW(String profileIdentifier, String profileEntryId, byte[] cert, String certPassword, boolean isAlreadyUsed, String certType) {
        // Rejects a null certificate or password, and an empty password only for SCEP
        // certificates. For example, CA_CERT with "" is accepted, but SCEP_CERT with "" throws.
        if (cert == null || certPassword == null || (certType.equals(CERT_TYPE_SCEP) && certPassword.equals(""))) {
            throw new RuntimeException("Invalid certificate data");
        }
        this.certificate = cert;

        this.certificateType = certType;
        this.certPassword = certPassword;
        this.isAlreadyUsed = isAlreadyUsed;

        this.profileIdentifier = profileIdentifier;
        this.profileEntryId = profileEntryId;

        // New certificates start as UNKNOWN; callers change the usage to STANDALONE or WIFI
        // through setCertificateUsage.
        this.certificateUsage = CERT_USE_DEFAULT;
    }

    public String getCertPassword() {
        return certPassword;
    }

    /**
     * Returns the stored array itself, so a caller that changes its contents changes this entity
     * too.
     */
    public byte[] getCertificate() {
        return certificate;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public String getCertificateUsage() {
        return certificateUsage;
    }

    public String getProfileEntryId() {
        return profileEntryId;
    }

    public String getProfileIdentifier() {
        return profileIdentifier;
    }

    public int getUid() {
        return uid;
    }

    public boolean isAlreadyUsed() {
        return isAlreadyUsed;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public void setCertificateUsage(String certificateUsage) {
        this.certificateUsage = certificateUsage;
    }

    public void setIsAlreadyUsed(boolean isAlreadyUsed) {
        this.isAlreadyUsed = isAlreadyUsed;
    }

    public void setProfileEntryId(String profileEntryId) {
        this.profileEntryId = profileEntryId;
    }

    public void setProfileIdentifier(String profileIdentifier) {
        this.profileIdentifier = profileIdentifier;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * The certificate bytes are left out of the text entirely, not only the password.
     */
    @Override
    public String toString() {
        // the password is masked so it never ends up in logs
        return "CertificateWithPW{" +
                "uid=" + uid +
                ", certPassword='***'" +
                ", isAlreadyUsed=" + isAlreadyUsed +
                ", profileIdentifier='" + profileIdentifier + '\'' +
                ", profileEntryId='" + profileEntryId + '\'' +
                ", certificateType='" + certificateType + '\'' +
                ", certificateUsage='" + certificateUsage + '\'' +
                '}';
    }
}
