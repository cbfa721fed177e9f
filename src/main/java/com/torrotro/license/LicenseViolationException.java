/*
 * Unchecked base for license failures, built on IllegalStateException; it carries only a message.
 */
package com.torrotro.license;

@SuppressWarnings("serial")
public class LicenseViolationException extends IllegalStateException {
    public LicenseViolationException(final String message) {
        super(message);
    }
}
