/*
 * Declares storage access for CertificateWithPW records, which are selected mostly by a profile
 * identifier and entry ID pair. It covers inserts, lookups narrowed further by usage or to the
 * newest entry, counts, deletes, updates of the used flag and the usage, and a query for trusted
 * CAs.
 */
package com.telledex.dpc.persistence.daos;

import com.telledex.dpc.persistence.entities.CertificateWithPW;

import java.util.List;

public interface CertificateWithPWDao
{
    void insert (CertificateWithPW certificateWithPW);

    List<CertificateWithPW> getAll ();

    List<CertificateWithPW> getNewestByProfileIdentifierAndEntryID (String profileIdentifier, String entryId);

    List<CertificateWithPW> getByProfileIdentifierAndEntryID (String profileIdentifier, String entryId);

    List<CertificateWithPW> getByProfileIdentifierAndEntryIDAndUsage (String profileIdentifier, String entryId, String usage);

    Integer getCount ();

    Integer getCount (String profileIdentifier, String entryId);

    void deleteAllWith (String profileIdentifier, String entryId);

    void deleteAllWith (String profileIdentifier, String entryId, int maxVersion);

    /**
     * setIsAlreadyUsed and setCertificateUsage address records by a profile identifier and entry
     * ID pair, not by passing an entity.
     */
    void setIsAlreadyUsed (String profileIdentifier, String entryId, boolean isAlreadyUsed);

    List<CertificateWithPW> getAllWithUsageAndAlreadyUsed (String usage, boolean isAlreadyUsed);

    List<CertificateWithPW> getAllTrustedCAs ();

    void setCertificateUsage (String profileIdentifier, String entryId, String usage);
}
