/*
 * Builds licenses of each version straight from a LicensePropertyMap and checks the rules their
 * constructors enforce. It also checks expiry by day, version comparison, and that
 * toLicenseContent writes text which parses back into the same content. The values helper supplies
 * the common required properties, which tests then add to or leave out.
 */
package com.torrotro.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

public class LicenseTest {

    /**
     * A null version leaves LICENSE_VERSION unset, which the version 1 license accepts.
     */
    public static LicensePropertyMap values(String version, String product) {
        LicensePropertyMap values = new LicensePropertyMap();
        if (version != null) {
            values.set(LicenseProperty.LICENSE_VERSION, version);
        }
        values.set(LicenseProperty.PRODUCT, product);
        values.set(LicenseProperty.LICENSED_TO, "Acme");
        values.set(LicenseProperty.CONTACT, "ops@acme.test");
        return values;
    }

    @Test
    void buildsEachVersion() {
        // The version 1 license reports "1" even though the map holds no version.
        assertEquals("1", new LicenseVersion1(values(null, License.PRODUCT_OLD_DEPLOYIT)).getLicenseVersion());
        assertEquals("2", new LicenseVersion2(values("2", License.PRODUCT_XL_TESTVIEW)).getLicenseVersion());
        LicensePropertyMap version3 = values("3", License.PRODUCT_XL_RELEASE);
        version3.set(LicenseProperty.EDITION, "Enterprise");
        assertEquals("3", new LicenseVersion3(version3).getLicenseVersion());
    }

    @Test
    void refusesInvalidFormat() {
        LicensePropertyMap noContact = new LicensePropertyMap();
        noContact.set(LicenseProperty.LICENSE_VERSION, "2");
        noContact.set(LicenseProperty.PRODUCT, License.PRODUCT_XL_DEPLOY);
        noContact.set(LicenseProperty.LICENSED_TO, "Acme");
        // Leaving out the contact must fail at construction with exactly this message.
        assertEquals("'contact' cannot be empty",
                assertThrows(InvalidLicenseException.class, () -> new LicenseVersion2(noContact)).getMessage());
        assertTrue(assertThrows(InvalidLicenseException.class, () -> new LicenseVersion2(values("2", "Other")))
                .getMessage().startsWith("product should be one of"));
        // Version 2 accepts this product but version 1 refuses it, with the product-specific
        // exception.
        assertThrows(InvalidProductException.class, () -> new LicenseVersion1(values(null, License.PRODUCT_XL_TESTVIEW)));
        // Version 3 also requires an edition.
        assertEquals("'edition' cannot be empty",
                assertThrows(InvalidLicenseException.class, () -> new LicenseVersion3(values("3", License.PRODUCT_XL_DEPLOY))).getMessage());
    }

    @Test
    void expiresAfterTheExpiryDay() {
        LicensePropertyMap values = values("2", License.PRODUCT_XL_DEPLOY);
        assertFalse(new LicenseVersion2(values).isDateExpired());
        // set replaces the earlier value, and LocalDate.toString writes the ISO year-month-day
        // form that the parser must accept. A license ending today is still valid; one ending
        // yesterday is expired.
        values.set(LicenseProperty.EXPIRES_AFTER, LocalDate.now().toString());
        assertFalse(new LicenseVersion2(values).isDateExpired());
        values.set(LicenseProperty.EXPIRES_AFTER, LocalDate.now().minusDays(1).toString());
        assertTrue(new LicenseVersion2(values).isDateExpired());
    }

    @Test
    void comparesVersions() {
        License license = new LicenseVersion2(values("2", License.PRODUCT_XL_DEPLOY));
        assertTrue(license.isAtLeastVersion("2"));
        assertFalse(license.isAtLeastVersion("3"));
    }

    @Test
    void writesContentThatReadsBack() {
        LicensePropertyMap values = values("2", License.PRODUCT_XL_DEPLOY);
        values.set(LicenseProperty.SUPPORT_POLICY, "Gold");
        values.set(LicenseProperty.MAX_NUMBER_OF_CIS, "app.Server=5,app.Database=10");
        values.set(LicenseProperty.EXPIRES_AFTER, "2027-03-01");
        License license = new LicenseVersion2(values);
        String content = license.toLicenseContent();
        // Properties come out in enum declaration order, not the order they were set, and only the
        // ones present appear.
        assertEquals("License version: 2\nProduct: XL Deploy\nLicensed to: Acme\nContact: ops@acme.test\nExpires after: 2027-03-01\n"
                + "Max number of CIs: app.Server=5,app.Database=10\nSupport policy: Gold\n", content);

        LicensePropertyMap readBack = new LicensePropertyMap();
        for (String line : content.split("\n")) {
            // The limit of 2 keeps any further ": " inside the value.
            String[] keyAndValue = line.split(": ", 2);
            readBack.set(LicenseProperty.get(keyAndValue[0]), keyAndValue[1]);
        }
        assertEquals(content, new LicenseVersion2(readBack).toLicenseContent());
        // The expected text pads each name to 19 characters before the colon, which is the length
        // of "Max number of users", the longest name.
        assertTrue(license.toString().startsWith("License version    : 2\nProduct            : XL Deploy\n"), license.toString());
    }
}
