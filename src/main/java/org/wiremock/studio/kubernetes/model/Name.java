/*
 * Base for string-backed typed names such as namespaces, service names and port names. Each
 * subclass wraps one non-null string, acts as a CharSequence over it, and prints as the bare
 * string. Equality, hashing and ordering all take the concrete class into account, so a Namespace
 * and a ServiceName with the same text are not equal.
 */
package org.wiremock.studio.kubernetes.model;

import java.util.Comparator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class Name<T extends Name<T>> implements CharSequence, Comparable<T> {
    private final String value;

    protected Name(String value) {
        this.value = validate(value);
    }

    @NotNull
    private String validate(String value) {
        // Only null is rejected; the text is not checked in any other way.
        return Objects.requireNonNull(value);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means names of different subclasses are never equal.
        if (o == null || getClass() != o.getClass()) return false;
        Name<?> name = (Name<?>) o;
        return value.equals(name.value);
    }

    @Override
    public final int hashCode() {
        // The class goes into the hash so that hashing agrees with the class check in equals.
        return Objects.hash(getClass(), value);
    }

    @Override
    public int length() {
        return value.length();
    }

    @Override
    public char charAt(int index) {
        return value.charAt(index);
    }

    @Override
    @NotNull
    public CharSequence subSequence(int start, int end) {
        return value.subSequence(start, end);
    }

    @Override
    public final String toString() {
        return value;
    }

    /**
     * Orders first by fully qualified class name, then by text. For example, ServiceNames "a" and
     * "b" sort a before b, and any Namespace sorts before any ServiceName because "Namespace" <
     * "ServiceName".
     */
    @Override
    public int compareTo(@NotNull Name o) {
        return Comparator.comparing(o1 -> o1.getClass().getName())
                .thenComparing(Object::toString)
                .compare(this, o);
    }
}
