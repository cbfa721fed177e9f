/*
 * Feeds LicenseReader hand-built license files in a temporary folder and checks how it refuses
 * them. Framing errors and a signature that does not verify give InvalidLicenseException, while a
 * missing security provider gives UnableToValidateLicenseException. The file is joined in layers
 * (CONTENT, then the signature block, then the preamble), so each test can drop or misplace one
 * layer.
 */
package com.torrotro.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LicenseReaderTest {

    private static final String CONTENT = "License version: 2\nProduct: XL Deploy\nLicensed to: Acme\nContact: ops@acme.test\n";
    private static final String SIGNATURE_HEADER = "--- Signature (SHA1withDSA) ---\n";
    // A well-formed DSA signature (r = s = 0x0101...01) that the public key does not verify.
    private static final String SIGNATURE = "302c0214" + "01".repeat(20) + "0214" + "01".repeat(20) + "\n";
    private static final String END = "--- End of Signature ---\n";
    private static final String BODY = CONTENT + SIGNATURE_HEADER + SIGNATURE + END;
    /**
     * Public so the service tests can reuse a complete, well-framed file whose signature fails.
     */
    public static final String UNSIGNED_LICENSE = "--- License ---\n" + BODY;

    @TempDir
    Path folder;

    @BeforeAll
    static void registerProvider() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Each call makes a new, uniquely named file, so one test can write several files without
     * clashing.
     */
    private File write(String data) throws IOException {
        return Files.writeString(Files.createTempFile(folder, "license", ".lic"), data).toFile();
    }

    /**
     * Only the message ending is pinned, so any text the reader puts before it does not matter.
     */
    private void assertRefused(String data, String messageEnding) throws IOException {
        File file = write(data);
        String message = assertThrows(InvalidLicenseException.class, () -> LicenseReader.readLicense(file)).getMessage();
        assertTrue(message.endsWith(messageEnding), message);
    }

    @Test
    void refusesMalformedFiles() throws IOException {
        assertRefused(BODY, "missing preamble");
        assertRefused("junk\n" + UNSIGNED_LICENSE, "Unexpected data found before boundary");
        assertRefused(UNSIGNED_LICENSE + "junk\n", "Unexpected data found beyond boundary");
        assertRefused("--- License ---\n" + CONTENT + SIGNATURE + END, "missing signature start");
    }

    @Test
    void refusesSignatureThatDoesNotVerify() throws IOException {
        assertRefused(UNSIGNED_LICENSE, "Signature could not be verified.");
        // Both preambles get past the framing checks and reach signature checking.
        assertRefused("--- License V1 ---\n" + BODY, "Signature could not be verified.");
    }

    @Test
    void cannotValidateWithoutProvider() throws IOException {
        File file = write(UNSIGNED_LICENSE);
        // Security providers are JVM-wide, so the finally block adds the provider back for the
        // tests that run afterwards. Adding it again elsewhere is harmless, since addProvider
        // skips a provider that is already installed.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        try {
            assertThrows(UnableToValidateLicenseException.class, () -> LicenseReader.readLicense(file));
        } finally {
            registerProvider();
        }
    }
}
