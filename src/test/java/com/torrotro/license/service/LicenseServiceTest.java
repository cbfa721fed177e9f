/*
 * Runs the example host's service over a license file in a temporary folder and an in-memory
 * repository. It checks that reload refuses an unverifiable file and that validate enforces
 * product, expiry, minimum version and CI limits. It also checks that rolling back a transaction
 * undoes only the count changes it recorded. Licenses are built directly from property maps, so
 * validate can be tested without signed files.
 */
package com.torrotro.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.license.InvalidLicenseException;
import com.torrotro.license.InvalidProductException;
import com.torrotro.license.License;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicensePropertyMap;
import com.torrotro.license.LicenseReaderTest;
import com.torrotro.license.LicenseTest;
import com.torrotro.license.LicenseVersion1;
import com.torrotro.license.LicenseVersion2;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.example.LicenseCheck.ExampleLicenseService;
import com.torrotro.license.example.LicenseCheck.InMemoryRepositoryService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the service as the example host joins it: its subclass reads through LicenseReader.
 */
class LicenseServiceTest {

    /**
     * Type equality goes by name, so this Type and any other Type.valueOf("app.Server") reach the
     * same counter entry.
     */
    private static final Type SERVER = Type.valueOf("app.Server");

    @TempDir
    Path folder;

    @BeforeAll
    static void registerProvider() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The file path need not exist yet, since tests that call reload write the file first. The
     * typeCounts become the repository's per-type counts.
     */
    private AbstractLicenseService service(String... typeCounts) throws IOException {
        AbstractLicenseService service = new ExampleLicenseService(folder.resolve("license.lic").toString());
        service.initialize(new InMemoryRepositoryService(typeCounts));
        return service;
    }

    private static License license(String product, String maxNumberOfCis) {
        LicensePropertyMap values = LicenseTest.values("2", product);
        if (maxNumberOfCis != null) {
            values.set(LicenseProperty.MAX_NUMBER_OF_CIS, maxNumberOfCis);
        }
        return new LicenseVersion2(values);
    }

    @Test
    void reloadRefusesUnsignedFile() throws IOException {
        AbstractLicenseService service = service();
        Files.writeString(folder.resolve("license.lic"), LicenseReaderTest.UNSIGNED_LICENSE);
        // The example service rethrows the reader's exception after logging it, so no license is
        // kept.
        assertThrows(InvalidLicenseException.class, service::reload);
        assertNull(service.getLicense());
    }

    @Test
    void validatesProductExpiryAndVersion() throws IOException {
        AbstractLicenseService service = service();
        service.validate(license(License.PRODUCT_XL_DEPLOY, null));
        // The service is constructed for one product, so a license for another product is refused.
        assertThrows(InvalidProductException.class, () -> service.validate(license(License.PRODUCT_XL_RELEASE, null)));
        LicensePropertyMap expired = LicenseTest.values("2", License.PRODUCT_XL_DEPLOY);
        expired.set(LicenseProperty.EXPIRES_AFTER, LocalDate.now().minusDays(1).toString());
        assertThrows(LicensePeriodExpiredException.class, () -> service.validate(new LicenseVersion2(expired)));
        License version1 = new LicenseVersion1(LicenseTest.values(null, License.PRODUCT_XL_DEPLOY));
        // A version 1 license is below the example's minimum of "2", which validate refuses.
        assertThrows(InvalidLicenseException.class, () -> service.validate(version1));
    }

    @Test
    void holdsRepositoryCisAgainstLimits() throws IOException {
        AbstractLicenseService service = service("app.Server=3");
        // The repository holds 3 servers. A limit of 2 is exceeded since 3 > 2, while a limit of 3
        // passes because only a count above the limit fails.
        assertThrows(LicenseViolationException.class, () -> service.validate(license(License.PRODUCT_XL_DEPLOY, "app.Server=2")));
        service.validate(license(License.PRODUCT_XL_DEPLOY, "app.Server=3"));
    }

    @Test
    void rollbackTakesBackRecordedChanges() throws IOException {
        AbstractLicenseService service = service();
        Type database = Type.valueOf("app.Database");
        // This change comes before the transaction and is not recorded, so rollback must leave it
        // at 1.
        service.getCounter().getAtomicCiCount(database).addAndGet(1);

        LicenseTransaction transaction = service.startTransaction();
        service.getCounter().getAtomicCiCount(SERVER).addAndGet(2);
        // The two recorded changes merge to +1 for servers, matching the counter's 2 - 1 = 1, so
        // rolling back brings it to 0.
        transaction.addCiCount(SERVER, 2);
        service.getCounter().getAtomicCiCount(SERVER).addAndGet(-1);
        transaction.addCiCount(SERVER, -1);
        service.rollbackTransaction(transaction);

        assertEquals(0, service.getCounter().getAtomicCiCount(SERVER).get());
        assertEquals(1, service.getCounter().getAtomicCiCount(database).get());
    }
}
