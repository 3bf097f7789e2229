package com.soldario.licensing.exceptions;

/**
 * Thrown when decrypted licence data can't be read
 */
public class LicenseDeserializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
