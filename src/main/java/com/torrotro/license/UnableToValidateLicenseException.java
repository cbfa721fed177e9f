package com.torrotro.license;

/**
 * Thrown when a license cannot be checked at all, for example because the security provider, an
 * algorithm or the public key is not available.
 */
@SuppressWarnings("serial")
public class UnableToValidateLicenseException extends IllegalStateException {
    public UnableToValidateLicenseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
