package com.torrotro.license.example;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.License;
import com.torrotro.license.LicenseReader;
import com.torrotro.license.service.AbstractLicenseService;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Does a host product's part: checks the license file named by the first argument, against a
 * repository that holds the CI counts given by the further arguments, written type=count.
 */
public class LicenseCheck {

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Usage: LicenseCheck <license file> [type=count ...]");
            System.exit(2);
        }
        // LicenseReader asks for the "BC" provider by name; registering it is the host's part.
        Security.addProvider(new BouncyCastleProvider());
        ExampleLicenseService service = new ExampleLicenseService(args[0]);
        service.initialize(new InMemoryRepositoryService(Arrays.copyOfRange(args, 1, args.length)));
        try {
            service.reload();
        } catch (RuntimeException e) {
            System.out.println("License refused: " + e.getMessage());
            System.exit(1);
        }
        System.out.print(service.getLicense());
        System.out.println("Expired: " + service.isLicenseExpired());
    }

    /**
     * The host's repository, holding a fixed number of CIs per type.
     */
    public static class InMemoryRepositoryService implements RepositoryService {

        private final Map<Type, Integer> counts = new HashMap<>();

        public InMemoryRepositoryService(String... typeCounts) {
            for (String typeCount : typeCounts) {
                String[] typeAndCount = typeCount.split("=");
                counts.put(Type.valueOf(typeAndCount[0]), Integer.valueOf(typeAndCount[1]));
            }
        }

        @Override
        public int count(Type type) {
            return counts.getOrDefault(type, 0);
        }
    }

    /**
     * The host's license service: reads the license file through LicenseReader.
     */
    public static class ExampleLicenseService extends AbstractLicenseService {

        public static final String MINIMUM_LICENSE_VERSION = "2";

        public ExampleLicenseService(String licensePath) throws IOException {
            super(licensePath, License.PRODUCT_XL_DEPLOY, MINIMUM_LICENSE_VERSION);
        }

        @Override
        protected License readLicense(File file) {
            License license;
            try {
                license = LicenseReader.readLicense(file);
            } catch (RuntimeException e) {
                logLicenseError(file);
                throw e;
            }
            if (!license.isAtLeastVersion(MINIMUM_LICENSE_VERSION)) {
                logLicenseVersionError(license, MINIMUM_LICENSE_VERSION);
            }
            return license;
        }
    }
}
