package com.soldario.licensing.exceptions;

/**
 * Thrown when a public key blob can't be read
 */
public class InvalidPublicKeyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidPublicKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
