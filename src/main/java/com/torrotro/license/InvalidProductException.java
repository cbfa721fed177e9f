/*
 * Unchecked exception for a license whose product is not allowed by its version.
 */
package com.torrotro.license;

@SuppressWarnings("serial")
public class InvalidProductException extends LicenseViolationException {
    public InvalidProductException(final String message) {
        super(message);
    }
}
