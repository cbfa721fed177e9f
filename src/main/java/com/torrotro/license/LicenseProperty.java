package com.torrotro.license;

/**
 * The properties a license file can hold, each known by the key that the file writes.
 */
public enum LicenseProperty {
    LICENSE_VERSION("License version"),
    PRODUCT("Product"),
    LICENSED_TO("Licensed to"),
    CONTACT("Contact"),
    REPOSITORY_ID("Repository id"),
    EXPIRES_AFTER("Expires after"),
    MAX_NUMBER_OF_USERS("Max number of users"),
    MAX_NUMBER_OF_CIS("Max number of CIs"),
    LICENSED_PLUGINS("Licensed plugins"),
    SUPPORT_POLICY("Support policy"),
    EDITION("Edition");

    private final String name;

    LicenseProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the property whose name is the given key.
     */
    public static LicenseProperty get(String key) {
        for (LicenseProperty licenseProperty : values()) {
            if (licenseProperty.name.equals(key)) {
                return licenseProperty;
            }
        }
        throw new InvalidLicenseException(String.format("Unknown license property '%s'", key));
    }

    /**
     * @return the length of the longest property name.
     */
    public static int getLongerNameLength() {
        int length = 0;
        for (LicenseProperty licenseProperty : values()) {
            length = Math.max(length, licenseProperty.name.length());
        }
        return length;
    }
}
