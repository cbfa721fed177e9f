package com.torrotro.license.service;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Records the CI count changes made while it is open, so that rollbackTransaction can take them back.
 */
public class LicenseTransaction {

    private final Map<Type, Integer> ciCounts = new HashMap<>();

    /**
     * Records a change made to the counter's count of the type; changes to one type add up.
     */
    public void addCiCount(Type type, int change) {
        ciCounts.merge(type, change, Integer::sum);
    }

    public Set<Type> getCiCountTypes() {
        return ciCounts.keySet();
    }

    public int getCiCount(Type type) {
        return ciCounts.get(type);
    }
}
