/*
 * Checks key lookup in LicenseProperty and the round trip through LicensePropertyMap. Each typed
 * value is set from text, read back in its typed form and then written again as text. Text that
 * does not parse must be refused as an invalid license.
 */
package com.torrotro.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class LicensePropertyMapTest {

    @Test
    void findsPropertyByKey() {
        assertEquals(LicenseProperty.MAX_NUMBER_OF_CIS, LicenseProperty.get("Max number of CIs"));
        // Lookup compares names with String.equals, so a key that differs only in letter case is
        // unknown.
        assertThrows(InvalidLicenseException.class, () -> LicenseProperty.get("Max number of cis"));
    }

    @Test
    void storesTypedValuesAndWritesThemBack() {
        LicensePropertyMap values = new LicensePropertyMap();
        values.set(LicenseProperty.EXPIRES_AFTER, "2027-03-01");
        // The splitters trim each part, so the spaces around '=' and after ',' vanish. The
        // insertion-ordered map keeps the written order, so the text written back below has no
        // spaces and the same order.
        values.set(LicenseProperty.MAX_NUMBER_OF_CIS, "app.Server=5, app.Database = 10");
        values.set(LicenseProperty.LICENSED_PLUGINS, "alpha, beta");
        values.set(LicenseProperty.EDITION, "Enterprise");

        assertEquals(new LocalDate(2027, 3, 1), values.get(LicenseProperty.EXPIRES_AFTER));
        assertEquals(ImmutableMap.of("app.Server", 5, "app.Database", 10), values.get(LicenseProperty.MAX_NUMBER_OF_CIS));
        assertEquals(Arrays.asList("alpha", "beta"), values.get(LicenseProperty.LICENSED_PLUGINS));
        assertEquals("2027-03-01", values.getAsString(LicenseProperty.EXPIRES_AFTER));
        assertEquals("app.Server=5,app.Database=10", values.getAsString(LicenseProperty.MAX_NUMBER_OF_CIS));
        assertEquals("alpha,beta", values.getAsString(LicenseProperty.LICENSED_PLUGINS));
        assertEquals("Enterprise", values.getAsString(LicenseProperty.EDITION));
    }

    @Test
    void refusesValuesThatDoNotParse() {
        LicensePropertyMap values = new LicensePropertyMap();
        assertThrows(InvalidLicenseException.class, () -> values.set(LicenseProperty.EXPIRES_AFTER, "31-12-2027"));
        // Integer.valueOf throws NumberFormatException, which is an IllegalArgumentException, so
        // set wraps it just as it wraps the date parser's failure.
        assertThrows(InvalidLicenseException.class, () -> values.set(LicenseProperty.MAX_NUMBER_OF_CIS, "app.Server=many"));
    }
}
