/*
 * Numeric identifier that is shown and serialised as a short hash string and parsed back from one.
 * A single Hashids instance with a fixed salt and alphabet handles both directions, so changing
 * either makes existing hash strings decode to other numbers or to nothing. Equality and hash code
 * use only the number.
 */
package org.wiremock.studio.system;

import java.io.Serializable;
import java.security.SecureRandom;

import org.hashids.Hashids;

import wiremock.com.fasterxml.jackson.annotation.JsonCreator;
import wiremock.com.fasterxml.jackson.annotation.JsonValue;
import wiremock.com.google.common.base.Objects;

public class Id implements Serializable {

    private static final String SALT = "kjsod8723hksj  sk923y skd";
    private static final Hashids HASHIDS = new Hashids(SALT, 5, "abcdefghijklmnopqrstuvwxyz1234567890");

    private static final SecureRandom random = new SecureRandom();

    public final long value;

    /**
     * Also used by Jackson, since ids are serialised as their hash string. Only the first decoded
     * number is used; a string that decodes to none is an id that is not found.
     */
    @JsonCreator
    public static Id of(String hashId) {
        long[] decoded = HASHIDS.decode(hashId);
        if (decoded.length == 0) {
            throw new NotFoundException("No such id: " + hashId);
        }
        return new Id(decoded[0]);
    }

    public static Id random() {
        // Draws a value from 0 to 99,999.
        return random(100_000);
    }

    /**
     * nextInt yields a value from 0 to upperBound minus one, and throws for an upperBound of zero
     * or less.
     */
    public static Id random(int upperBound) {
        final long value = Math.abs(random.nextInt(upperBound));
        return new Id(value);
    }

    public static Id of(long num) {
        return new Id(num);
    }

    /**
     * Passes null through, so an absent number gives an absent Id.
     */
    public static Id ofOrNull(Long num) {
        if (num == null) {
            return null;
        }
        return of(num);
    }

    public static Id fromString(String value) {
        return Id.of(value);
    }

    /**
     * Throws NotFoundException, as of does, when the string decodes to nothing.
     */
    public Id(String hashId) {
        this(of(hashId).value);
    }

    private Id(long value) {
        this.value = value;
    }

    @JsonValue
    public String getHashId() {
        return HASHIDS.encode(this.value);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Id id = (Id) o;
        return Objects.equal(value, id.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return getHashId();
    }
}
