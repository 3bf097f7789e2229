package com.soldario.license;

/**
 * Thrown when the chart library's licence is not valid or has expired
 */
public class LicenseValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LicenseValidationException(String message) {
        super(message);
    }
}
