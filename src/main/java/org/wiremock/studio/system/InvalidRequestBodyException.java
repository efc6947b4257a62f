package org.wiremock.studio.system;

/**
 * Unchecked; the management API answers it with 400.
 */
public class InvalidRequestBodyException extends RuntimeException {
    public InvalidRequestBodyException(String message) {
        super(message);
    }
}
