package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Stand-in for the host product's repository, which is not available here; the host hands its own
 * in through AbstractLicenseService.initialize.
 */
public interface RepositoryService {

    /**
     * @return the number of CIs of the given type that the repository holds.
     */
    int count(Type type);
}
