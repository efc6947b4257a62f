/*
 * Wraps a token string; generate fills 32 bytes from one shared SecureRandom, and equality and
 * hashing go by the string alone.
 */
package org.wiremock.studio.security;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * An unguessable random token, written as URL-safe Base64 so it can sit in a path segment.
 */
public class SecureToken {

    private static final SecureRandom random = new SecureRandom();

    private final String value;

    private SecureToken(String value) {
        this.value = value;
    }

    public static SecureToken generate() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 bytes encode to 43 URL-safe characters once padding is dropped.
        return new SecureToken(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
    }

    /**
     * No check is made, so any string becomes a token and equals a generated one with the same
     * text.
     */
    public static SecureToken fromString(String value) {
        return new SecureToken(value);
    }

    public String asString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecureToken && value.equals(((SecureToken) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
