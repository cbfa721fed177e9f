/*
 * Version 2 license, chosen when the version property is exactly "2"; it adds CI, plugin and
 * support-policy properties and also requires the version property itself.
 */
package com.torrotro.license;

import com.google.common.collect.Lists;

import java.util.List;

public class LicenseVersion2 extends License {

    public static final String VERSION = "2";

    public LicenseVersion2(LicensePropertyMap values) {
        super(values);
    }

    @Override
    public String getLicenseVersion() {
        return VERSION;
    }

    @Override
    public List<LicenseProperty> getLicenseProperties() {
        // The order here sets the output order of toLicenseContent and toString.
        return Lists.newArrayList(
                LicenseProperty.LICENSE_VERSION, LicenseProperty.PRODUCT, LicenseProperty.LICENSED_TO, LicenseProperty.CONTACT,
                LicenseProperty.REPOSITORY_ID, LicenseProperty.EXPIRES_AFTER,
                LicenseProperty.MAX_NUMBER_OF_USERS, LicenseProperty.MAX_NUMBER_OF_CIS,
                LicenseProperty.LICENSED_PLUGINS, LicenseProperty.SUPPORT_POLICY);
    }

    @Override
    public List<LicenseProperty> getRequiredProperties() {
        // Each of these four must be present, or construction fails with InvalidLicenseException.
        return Lists.newArrayList(LicenseProperty.LICENSE_VERSION, LicenseProperty.PRODUCT, LicenseProperty.LICENSED_TO, LicenseProperty.CONTACT);
    }
}
