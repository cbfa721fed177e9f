package com.torrotro.license;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The live number of CIs per type, held against the most CIs of each type that the license allows.
 */
public class LicenseCiCounter {

    private final Map<Type, Integer> allowedCiAmounts = new HashMap<>();

    private final ConcurrentMap<Type, AtomicInteger> ciCounts = new ConcurrentHashMap<>();

    /**
     * Takes the limits from the license's MAX_NUMBER_OF_CIS, none without a license or that
     * property, and starts each limited type's count at what the repository holds, zero without a
     * repository.
     */
    public static LicenseCiCounter readFrom(License license, RepositoryService repositoryService) {
        LicenseCiCounter counter = new LicenseCiCounter();
        if ((license == null) || !license.hasLicenseProperty(LicenseProperty.MAX_NUMBER_OF_CIS)) {
            return counter;
        }
        for (Map.Entry<String, Integer> amount : license.getMapValue(LicenseProperty.MAX_NUMBER_OF_CIS).entrySet()) {
            Type type = Type.valueOf(amount.getKey());
            counter.allowedCiAmounts.put(type, amount.getValue());
            counter.getAtomicCiCount(type).set(repositoryService == null ? 0 : repositoryService.count(type));
        }
        return counter;
    }

    public Map<Type, Integer> allowedCiAmounts() {
        return allowedCiAmounts;
    }

    /**
     * @return the live count of the type; a type the license does not limit is counted from zero.
     */
    public AtomicInteger getAtomicCiCount(Type type) {
        return ciCounts.computeIfAbsent(type, t -> new AtomicInteger());
    }

    public void validate() {
        for (Map.Entry<Type, Integer> amount : allowedCiAmounts.entrySet()) {
            int count = getAtomicCiCount(amount.getKey()).get();
            if (count > amount.getValue()) {
                throw new LicenseViolationException(String.format("The license allows %d CIs of type %s, but %d are in use.",
                        amount.getValue(), amount.getKey(), count));
            }
        }
    }
}
