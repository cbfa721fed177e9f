/*
 * Version 1 license, chosen when the version property is null or empty; it requires product,
 * licensee and contact.
 */
package com.torrotro.license;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class LicenseVersion1 extends License {

    public static final String VERSION = "1";

    public LicenseVersion1(LicensePropertyMap values) {
        super(values);
    }

    @Override
    public String getLicenseVersion() {
        return VERSION;
    }

    @Override
    public List<LicenseProperty> getLicenseProperties() {
        // The order here sets the output order of toLicenseContent and toString; the version
        // property is not listed.
        return Lists.newArrayList(LicenseProperty.PRODUCT, LicenseProperty.LICENSED_TO, LicenseProperty.CONTACT,
                LicenseProperty.REPOSITORY_ID, LicenseProperty.EXPIRES_AFTER, LicenseProperty.MAX_NUMBER_OF_USERS);
    }

    @Override
    public List<LicenseProperty> getRequiredProperties() {
        return Lists.newArrayList(LicenseProperty.PRODUCT, LicenseProperty.LICENSED_TO, LicenseProperty.CONTACT);
    }

    @Override
    public void validateLicenseFormat() {
        // The shared required-property and product checks run first, then the product is narrowed
        // to three; an XL TestView V1 license passes the shared check but fails here.
        super.validateLicenseFormat();
        Set<String> validProducts = Sets.newHashSet(PRODUCT_XL_DEPLOY, PRODUCT_OLD_DEPLOYIT, PRODUCT_XL_RELEASE);
        if (!validProducts.contains(getStringValue(LicenseProperty.PRODUCT))) {
            throw new InvalidProductException("License V1 only supports product 'XL Deploy', 'Deployit' or 'XL Release'");
        }
    }

}
