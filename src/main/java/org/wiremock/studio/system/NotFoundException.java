/*
 * Unchecked exception for a lookup that finds nothing, such as an id string that does not decode.
 */
package org.wiremock.studio.system;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
