/*
 * Reads a signed license file, verifies its DSA signature against the embedded public key, and
 * turns the verified text into a License. readLicense sets the order of the work. First
 * readLicenseData loads the file, normalises line endings, finds the preamble, the signature
 * header and the terminator, and checks the text between the preamble and the header. Then
 * readLicenseProperties parses that text as one "key: value" per line, and createLicense picks the
 * version class. Bad content raises InvalidLicenseException, while an unusable provider, algorithm
 * or key raises UnableToValidateLicenseException.
 */
package com.torrotro.license;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.HexEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseReader {

    private static final Logger log = LoggerFactory.getLogger(LicenseReader.class);
    /**
     * The provider name passed to every getInstance call; if it is not registered with Security,
     * the NoSuchProviderException branch below handles it.
     */
    private static final String SECURITY_PROVIDER = "BC";
    // Public key used for verifying license signatures
    public static final String PUB_KEY = "308201b73082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a038184000281807096070ddc40ba6dc6b65fddf6c76d1cb8527aa075f08550174aa69abe9fda0994a649969ffb77dce5c92405abc7976646733f5f66295b16688c43a716045d2c861ec11df8063c2d0273da0149b95f7964c7e1b2b80576611aefbd4f0ea2e5bd41472d6b0d91be09e770203588c82523855aca42141bd555fba5f44df1d97dc8";
    public static final String LICENSE_PREAMBLE = "--- License ---";
    public static final String LICENSE_PREAMBLE_V1 = "--- License V1 ---";
    public static final String SIGNATURE_ENDING = "--- End of Signature ---";
    /**
     * The %s is filled with sig.getAlgorithm(), so the header searched for reads "--- Signature
     * (SHA1withDSA) ---".
     */
    public static final String SIGNATURE_PREAMBLE = "--- Signature (%s) ---";

    /**
     * MULTILINE lets ^ and $ match at line breaks, so the preamble must sit alone on a line; its
     * position is checked separately in readLicenseData.
     */
    public static final Pattern LICENSE_PREAMBLE_REGEXP = Pattern.compile("^--- License ---$", Pattern.MULTILINE);
    public static final Pattern LICENSE_PREAMBLE_V1_REGEXP = Pattern.compile("^--- License V1 ---$", Pattern.MULTILINE);
    public static final Charset LICENSE_FILE_ENCODING = Charsets.UTF_8;

    private static String readFileToString(File file) throws IOException {
        // Turns CRLF and lone CR into LF, so "a\r\nb\rc" becomes "a\nb\nc"; offsets and the signed
        // bytes then do not depend on the platform that wrote the file.
        return Files.asCharSource(file, LICENSE_FILE_ENCODING).read().replaceAll("\\r\\n?", "\n");
    }

    /**
     * Decodes hex text into bytes; it is used for both the public key and the signature, and the
     * Bouncy Castle decoder skips whitespace such as the newlines around the signature block.
     */
    public static byte[] readKey(String data) throws IOException {
        HexEncoder hexit = new HexEncoder();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        hexit.decode(data, bos);
        return bos.toByteArray();
    }

    /**
     * The signature is verified before any parsing, so only verified text becomes properties; the
     * License constructor then runs the format checks.
     */
    public static License readLicense(File licenseFile) {
        String licenseData = readLicenseData(licenseFile);
        LicensePropertyMap licenseProperties = readLicenseProperties(licenseFile, licenseData);
        return createLicense(licenseProperties);
    }

    private static LicensePropertyMap readLicenseProperties(File licenseFile, String licenseData) {
        LicensePropertyMap licenseProperties = new LicensePropertyMap();
        // split drops trailing empty strings, so a final newline is harmless; empty content still
        // yields one empty line, which fails the match and throws.
        String[] lines = licenseData.split("\r?\n");
        // Key is everything up to the first colon, then at least one whitespace and a non-empty
        // value; "Product: XL Deploy" gives key "Product" and value "XL Deploy".
        Pattern p = Pattern.compile("^([^:]+):\\s+(.+)$");
        for (String line : lines) {
            Matcher matcher = p.matcher(line);
            if (!matcher.matches()) {
                throw new InvalidLicenseException(String.format("Unrecognized line '%s' in license file %s", line, licenseFile));
            }
            String key = matcher.group(1);
            String value = matcher.group(2);
            licenseProperties.set(LicenseProperty.get(key), value);
        }
        return licenseProperties;
    }

    private static License createLicense(LicensePropertyMap licenseProperties) {
        // Versions are compared as exact strings: null or empty selects version 1, "2" and "3"
        // select their classes, and any other value is rejected.
        String versionProperty = (String) licenseProperties.get(LicenseProperty.LICENSE_VERSION);
        if ((versionProperty == null) || versionProperty.isEmpty()) {
            return new LicenseVersion1(licenseProperties);
        } else if (versionProperty.equals("2")) {
            return new LicenseVersion2(licenseProperties);
        } else if (versionProperty.equals("3")) {
            return new LicenseVersion3(licenseProperties);
        }
        throw new InvalidLicenseException(String.format("Unsupported license version %s", versionProperty));
    }

    /**
     * Read and verify the license file and return the content if valid.
     *
     * @return license data
     */
    public static String readLicenseData(File licenseFile) {
        try {
            // Create a verifier
            Signature sig = Signature.getInstance("SHA1withDSA", SECURITY_PROVIDER);
            KeyFactory kf = KeyFactory.getInstance("DSA", SECURITY_PROVIDER);
            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(readKey(PUB_KEY)));

            // Initialize the verifier with the public key
            sig.initVerify(publicKey);

            // Read the license file
            String data = readFileToString(licenseFile);
            log.debug("License file {} contents: {}", licenseFile, data);
            String lineEnding = "\n";
            // The plain preamble is tried first and the V1 preamble second; versionMatcher keeps
            // whichever matched, because later offsets come from it.
            Matcher versionMatcher = LICENSE_PREAMBLE_REGEXP.matcher(data);
            if (!versionMatcher.find()) {
                versionMatcher = LICENSE_PREAMBLE_V1_REGEXP.matcher(data);
                if (!versionMatcher.find()) {
                    throw new InvalidLicenseException(String.format("License file '%s' missing preamble", licenseFile));
                }
            }
            String sigPreamble = String.format(SIGNATURE_PREAMBLE, sig.getAlgorithm()) + "\n";

            int sigOffset = data.indexOf(sigPreamble);
            if (sigOffset == -1) {
                throw new InvalidLicenseException(String.format("License file '%s' missing signature start", licenseFile));
            }

            // Offset of the first content character: the end of the preamble match plus its
            // newline, for example 15 + 1 = 16 when the file starts with "--- License ---".
            int preambleLength = versionMatcher.end() + lineEnding.length();
            int sigPreambleLength = sigPreamble.length();

            // Keeps the signature header at or after the content start, so the content substring
            // below cannot have a negative range; equal offsets give empty content.
            if (sigOffset < preambleLength) {
                throw new InvalidLicenseException("Malformed license file");
            }

            // Any text, even a blank line, before the first occurrence of the preamble gives an
            // offset above zero and is rejected.
            int startOffset = data.indexOf(versionMatcher.group(0));
            if (startOffset > 0) {
                throw new InvalidLicenseException("Unexpected data found before boundary");
            }

            int terminatorOffset = data.indexOf(SIGNATURE_ENDING);
            // The hex signature is the text between the header and the terminator; its line breaks
            // are skipped during decoding.
            String signature = data.substring(sigOffset + sigPreambleLength, terminatorOffset);

            // The signed text runs from after the preamble line up to the signature header and
            // includes its final newline, for example "Product: X\n".
            String licenseContent = data.substring(preambleLength, sigOffset);
            log.debug("License content length: {} Signature length: {}", licenseContent.length(), signature.length());

            // the whitespace outside the boundary is not relevant
            String beyondBorder = data.substring(terminatorOffset + SIGNATURE_ENDING.length(), data.length()).trim();
            // Only whitespace may follow the terminator, because of the trim above.
            if (beyondBorder.length() > 0) {
                throw new InvalidLicenseException("Unexpected data found beyond boundary");
            }

            // Encodes with the same charset used to read the file, so the verified bytes match the
            // normalised text.
            sig.update(licenseContent.getBytes(LICENSE_FILE_ENCODING));

            byte[] sigdata = readKey(signature);
            // verify returns false when the signature does not match, and throws
            // SignatureException when the signature bytes are malformed.
            if (sig.verify(sigdata)) {
                return licenseContent;
            }

            throw new InvalidLicenseException(String.format("License file '%s' is not valid. Signature could not be verified.", licenseFile));
        } catch (NoSuchProviderException e) {
            // Lists the installed providers to show why the provider could not be found.
            log.error("Security Provider not found. Installed providers: {} (Error: {})", Security.getProviders(), e.getMessage());
            throw new UnableToValidateLicenseException(String.format("Unable to validate license file '%s'", licenseFile), e);
        } catch (NoSuchAlgorithmException e) {
            // Lists the available Signature algorithms for diagnosis.
            log.error("Algorithm not found. Available algorithms: {}", Security.getAlgorithms("Signature"));
            throw new UnableToValidateLicenseException(String.format("Unable to validate license file '%s'", licenseFile), e);
        } catch (InvalidKeySpecException e) {
            throw new UnableToValidateLicenseException(String.format("Could not read key while checking license file '%s'", licenseFile), e);
        } catch (InvalidKeyException e) {
            throw new UnableToValidateLicenseException(String.format("Invalid key while checking license file '%s'", licenseFile), e);
        } catch (SignatureException e) {
            // A signature that cannot be parsed counts as invalid license content, not as an
            // environment problem.
            throw new InvalidLicenseException(String.format("Unable to read signature from license file '%s'", licenseFile), e);
        } catch (IOException e) {
            throw new InvalidLicenseException(String.format("Unable to read license file '%s'", licenseFile), e);
        }
    }
}
