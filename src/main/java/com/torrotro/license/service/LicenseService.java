/*
 * Declares how a license and its CI counter are held, reloaded and validated, and how transactions
 * on that counter are started and rolled back. initialize supplies the repository that the counter
 * is read against.
 */
package com.torrotro.license.service;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;

public interface LicenseService {

    public boolean isLicenseExpired();

    void validate();

    void validate(License license);

    /**
     * re-read license (from file)
     */
    void reload();

    LicenseCiCounter getCounter();

    void initialize(RepositoryService repoService);

    License getLicense();

    LicenseTransaction startTransaction();

    void rollbackTransaction(LicenseTransaction transaction);

}
