package com.torrotro.license;

/**
 * Thrown when a license is used after its expiry date.
 */
@SuppressWarnings("serial")
public class LicensePeriodExpiredException extends LicenseViolationException {
    public LicensePeriodExpiredException(final String message) {
        super(message);
    }
}
