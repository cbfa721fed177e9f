package com.torrotro.license;

/**
 * Thrown when a license file or its content does not meet the license format.
 */
@SuppressWarnings("serial")
public class InvalidLicenseException extends LicenseViolationException {
    public InvalidLicenseException(final String message) {
        super(message);
    }

    public InvalidLicenseException(final String message, final Throwable cause) {
        super(message);
        initCause(cause);
    }
}
