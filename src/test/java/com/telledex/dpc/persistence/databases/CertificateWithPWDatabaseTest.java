package com.telledex.dpc.persistence.databases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telledex.dpc.persistence.daos.CertificateWithPWDao;
import com.telledex.dpc.persistence.entities.CertificateWithPW;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

// Through the DAO as ControllerCertificate, CertificateInstallLogicSystem and HTTPClientFactory (the
// trusted CAs) call it; off the main thread, which Room refuses.
@RunWith(RobolectricTestRunner.class)
public class CertificateWithPWDatabaseTest {

    @Test
    public void certificatesAreKeptWithPasswordsAndTrustedCAsFound() {
        Completable.fromAction(() -> {
            CertificateWithPWDatabase database = CertificateWithPWDatabase.getInstance(RuntimeEnvironment.getApplication());
            database.clearAllTables(); // the instance outlives a test
            CertificateWithPWDao dao = database.certificateWithPWDao();
            byte[] ca = {1, 2, 3};
            dao.insert(new CertificateWithPW("profile", "CA-ENTRY", ca, "", false, CertificateWithPW.CERT_TYPE_CA));
            dao.insert(new CertificateWithPW("profile", "SCEP-ENTRY", new byte[]{4}, "secret", false, CertificateWithPW.CERT_TYPE_SCEP));
            dao.insert(new CertificateWithPW("profile", "WIFI-CA", new byte[]{5}, "", false, CertificateWithPW.CERT_TYPE_CA));
            assertEquals(3, dao.getAllWithUsageAndAlreadyUsed("UNKNOWN", false).size());

            // installStandaloneCertificates marks installed ones; ControllerWiFi marks its own
            dao.setCertificateUsage("profile", "CA-ENTRY", "STANDALONE");
            dao.setIsAlreadyUsed("profile", "CA-ENTRY", true);
            dao.setCertificateUsage("profile", "WIFI-CA", "WIFI");
            dao.setIsAlreadyUsed("profile", "WIFI-CA", true);
            List<CertificateWithPW> trusted = dao.getAllTrustedCAs();
            assertEquals(1, trusted.size());
            assertArrayEquals(ca, trusted.get(0).getCertificate());

            CertificateWithPW scep = dao.getNewestByProfileIdentifierAndEntryID("profile", "SCEP-ENTRY").get(0);
            assertEquals("secret", scep.getCertPassword());
            dao.deleteAllWith("profile", "SCEP-ENTRY", scep.getUid());
            assertEquals(Integer.valueOf(2), dao.getCount());
        }).subscribeOn(Schedulers.io()).blockingAwait();
    }
}
