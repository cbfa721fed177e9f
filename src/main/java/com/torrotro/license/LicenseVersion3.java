package com.torrotro.license;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Used when the version is exactly "3". It has the version 2 properties plus EDITION, which is
 * required, so a version 3 license without it fails construction.
 * Bit of copy/paste code here, how can we work around this?
 */
public class LicenseVersion3 extends License {

    public static final String VERSION = "3";

    public LicenseVersion3(LicensePropertyMap values) {
        super(values);
    }

    @Override
    public String getLicenseVersion() {
        return VERSION;
    }

    @Override
    public List<LicenseProperty> getLicenseProperties() {
        // The list order is the order in which toLicenseContent and toString write the properties.
        return Lists.newArrayList(LicenseProperty.LICENSE_VERSION, LicenseProperty.PRODUCT, LicenseProperty.LICENSED_TO, LicenseProperty.CONTACT,
                LicenseProperty.REPOSITORY_ID,
                LicenseProperty.EXPIRES_AFTER,
                LicenseProperty.MAX_NUMBER_OF_USERS, LicenseProperty.MAX_NUMBER_OF_CIS,
                LicenseProperty.LICENSED_PLUGINS, LicenseProperty.SUPPORT_POLICY,
                LicenseProperty.EDITION);
    }

    @Override
    public List<LicenseProperty> getRequiredProperties() {
        return Lists.newArrayList(LicenseProperty.LICENSE_VERSION, LicenseProperty.PRODUCT, LicenseProperty.LICENSED_TO, LicenseProperty.CONTACT, LicenseProperty.EDITION);
    }

}
