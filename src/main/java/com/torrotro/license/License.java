package com.torrotro.license;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parsed license whose subclasses fix which properties a version lists and requires. The
 * constructor validates, so every instance has passed the format checks.
 */
public abstract class License {
    public static final String PRODUCT_XL_DEPLOY = "XL Deploy";
    public static final String PRODUCT_OLD_DEPLOYIT = "Deployit";
    public static final String PRODUCT_XL_RELEASE = "XL Release";
    public static final String PRODUCT_XL_TESTVIEW = "XL TestView";
    public static final Set<String> PRODUCTS = Sets.newHashSet(PRODUCT_XL_DEPLOY, PRODUCT_XL_RELEASE, PRODUCT_OLD_DEPLOYIT, PRODUCT_XL_TESTVIEW);

    public static final DateTimeFormatter LICENSE_DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

    private LicensePropertyMap values;

    protected License(LicensePropertyMap values) {
        this.values = values;
        // values must be assigned first, because validation reads it through getters and methods
        // that subclasses override.
        validateLicenseFormat();
    }

    /**
     * @return license version.
     */
    public abstract String getLicenseVersion();

    /**
     * @return a list of all properties for this license version.
     */
    public abstract List<LicenseProperty> getLicenseProperties();

    /**
     * @return a list of required properties for this license version.
     */
    public abstract List<LicenseProperty> getRequiredProperties();

    /**
     * Runs during construction, so overrides must not rely on subclass instance fields.
     */
    protected void validateProperties() {
        validateRequired();
    }

    private void validateRequired() {
        for (LicenseProperty licenseProperty : getRequiredProperties()) {
            if (!hasLicenseProperty(licenseProperty)) {
                throw new InvalidLicenseException(emptyErrorMessage(licenseProperty));
            }
        }
    }

    /**
     * A missing product gives null, which is not in PRODUCTS, so it is rejected here too.
     */
    private void validateProduct() {
        String product = (String) values.get(LicenseProperty.PRODUCT);
        if (!PRODUCTS.contains(product)) {
            throw new InvalidLicenseException(String.format("product should be one of: %s got '%s'", PRODUCTS, product));
        }
    }

    /**
     * Required properties are checked before the product. Every version requires PRODUCT, so a
     * missing product reports the "cannot be empty" message.
     */
    public void validateLicenseFormat() {
        validateProperties();
        validateProduct();
    }

    /**
     * A license without EXPIRES_AFTER never expires. The expiry day itself is still valid; only
     * later days count as expired.
     */
    public boolean isDateExpired() {
        LocalDate localDateValue = getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
        return (localDateValue != null) && (LocalDate.now().isAfter(localDateValue));
    }

    public String getStringValue(LicenseProperty key) {
        return values.getAsString(key);
    }

    /**
     * Returns true if this license was not generated from an actual license
     */
    public boolean isDummyLicense() {
        return false;
    }

    public LocalDate getLocalDateValue(LicenseProperty key) {
        return (LocalDate) values.get(key);
    }

    public Map<String, Integer> getMapValue(LicenseProperty key) {
        return (Map) values.get(key);
    }

    /**
     * Returns a new list, so callers can modify it without changing the stored value.
     */
    public List<String> getListValue(LicenseProperty property) {
        return Lists.newArrayList((List<String>) values.get(property));
    }

    public boolean hasLicenseProperty(LicenseProperty key) {
        return values.containsKey(key);
    }

    private String emptyErrorMessage(LicenseProperty property) {
        return String.format("'%s' cannot be empty", property.getName().toLowerCase());
    }

    /**
     * Output follows the order of getLicenseProperties, so each subclass's list fixes the line
     * order.
     */
    private String formatAll(String format) {
        StringBuilder collector = new StringBuilder();
        for (LicenseProperty licenseProperty : getLicenseProperties()) {
            values.format(collector, format, licenseProperty);
        }
        return collector.toString();
    }

    public String toLicenseContent() {
        return formatAll("%s: %s\n");
    }

    @Override
    public String toString() {
        // Pads names to the longest property name so the values line up. For a longest name of 20,
        // the pattern is "%-20s: %s\n".
        return formatAll("%-" + LicenseProperty.getLongerNameLength() + "s: %s\n");
    }

    /**
     * Verify if the license version is greater then or equal to the given minimum version.
     * This method compares the string values of the versions supplied. This will work if all versions
     * that need to be compared only have 1 number (so no 1.2 or 2.1). This should suffice for this use case.
     */
    public boolean isAtLeastVersion(String minimumLicenseVersion) {
        return getLicenseVersion().compareTo(minimumLicenseVersion) >= 0;
    }

}
