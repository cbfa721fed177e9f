/*
 * Keeps a product license read from a file, plus a CI counter built from that license, and checks
 * both. A subclass supplies readLicense. reload reads the file, rebuilds the counter from the new
 * license, then validates. Transactions record per-type count changes so that rollbackTransaction
 * can subtract them from the shared counter.
 */
package com.torrotro.license.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.InvalidLicenseException;
import com.torrotro.license.InvalidProductException;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProperty;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicenseService implements LicenseService {
    protected static final Logger log = LoggerFactory.getLogger(AbstractLicenseService.class);

    protected final File licenseFile;

    protected final String product;

    private String minimumLicenseVersion;

    protected License license;

    protected LicenseCiCounter ciCounter;

    protected RepositoryService repositoryService;

    /**
     * Only records the path and settings; no file is read here, so license stays null until reload
     * assigns it.
     */
    public AbstractLicenseService(String licensePath, String product, String minimumLicenseVersion) throws IOException {

        this.product = product;
        this.minimumLicenseVersion = minimumLicenseVersion;

        licenseFile = new File(licensePath);
    }

    /**
     * The counter is built from whichever license is held when this is called, so if reload has
     * not run yet, a later reload rebuilds it from the file's license.
     */
    public void initialize(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        reLoadCiCounter();
    }

    protected void logLicenseError(File licenseFile) {
        log.warn("*** Please contact your Acme sales representative to obtain a valid license.");
        log.warn("*** Place a valid license in {} to continue using the product.", licenseFile.getAbsolutePath());
    }

    protected void logLicenseVersionError(License license, String minimumLicenseVersion) {
        log.error("*** Your license has version {}, however you need a minimum version of {}", license.getLicenseVersion(), minimumLicenseVersion);
        log.error("*** Please contact your Acme sales representative to obtain a valid license.");
    }

    protected void reLoadCiCounter() {
        log.debug("Loading License CI counter using current license.");
        ciCounter = LicenseCiCounter.readFrom(license, repositoryService);
        log.debug("License CI counter loaded and contains {} allowed CI amounts.", ciCounter.allowedCiAmounts().size());
    }

    protected abstract License readLicense(File file);

    public LicenseCiCounter getCounter() {
        return ciCounter;
    }

    @Override
    public boolean isLicenseExpired() {
        return license.isDateExpired();
    }

    /**
     * The held license is checked first, so a product, expiry or version failure throws before the
     * counter is checked.
     */
    public void validate() {
        validateLicenseProperties(license);
        ciCounter.validate();
    }

    public void validate(License license) {
        validateLicenseProperties(license);

        // A separate counter is built so a candidate license can be checked without replacing the
        // shared ciCounter.
        LicenseCiCounter tmpCiCounter = LicenseCiCounter.readFrom(license, repositoryService);

        tmpCiCounter.validate();
    }

    /**
     * The counter must be rebuilt from the newly read license before validate checks it. If
     * validation throws, the new license and counter stay in place.
     */
    public void reload() {
        license = readLicense(licenseFile);
        reLoadCiCounter();
        validate();
    }

    public License getLicense() {
        return license;
    }

    public LicenseTransaction startTransaction() {
        return new LicenseTransaction();
    }

    /**
     * For each type it reverses the change on the shared atomic count; for example, a transaction
     * that added 3 for a type brings that count back down by 3.
     */
    public void rollbackTransaction(LicenseTransaction transaction) {
        for (Type type : transaction.getCiCountTypes()) {
            // We add here the negative change to roll back the positive
            // change made in the first place by the transaction.
            ciCounter.getAtomicCiCount(type).addAndGet(-transaction.getCiCount(type));
        }
    }

    /**
     * A dummy license skips every check. Otherwise the checks run as product, then expiry, then
     * version, and the first failure throws. A license with no product value fails the first
     * check, because equals is called on the non-null product field.
     */
    protected void validateLicenseProperties(License license) {
        if (license.isDummyLicense()) {
            return;
        }

        final String licenseProduct = license.getStringValue(LicenseProperty.PRODUCT);
        if (!product.equals(licenseProduct)) {
            throw new InvalidProductException(String.format("License is issued for %s, but used in %s",
                    licenseProduct, product));
        }
        if (license.isDateExpired()) {
            throw new LicensePeriodExpiredException("The license has expired.");
        }

        if (!license.isAtLeastVersion(minimumLicenseVersion)) {
            throw new InvalidLicenseException(
                    String.format(
                            "For this version of %s, a license that is version %s or higher is required.",
                            license.getStringValue(LicenseProperty.PRODUCT),
                            minimumLicenseVersion));
        }
    }

}
