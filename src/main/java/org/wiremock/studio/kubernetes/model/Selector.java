/*
 * Immutable label selector map. It is built either from a single key and value or from a copy of a
 * given map.
 */
package org.wiremock.studio.kubernetes.model;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Selector extends AbstractMap<String, String> {

    private final Map<String, String> selector;

    public static Selector selector(String key, String value) {
        // Map.of throws on a null key or value.
        return new Selector(Map.of(key, value));
    }

    public static Selector selector(Map<String, String> selector) {
        return new Selector(selector);
    }

    private Selector(Map<String, String> selector) {
        // Copies the map, so later changes by the caller do not show here; null keys or values are
        // rejected.
        this.selector = Map.copyOf(selector);
    }

    @Override
    @NotNull
    public Set<Entry<String, String>> entrySet() {
        return selector.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Needs the same class and the same entries; a plain map with equal entries is not equal
        // to a Selector.
        if (!super.equals(o)) return false;
        Selector other = (Selector) o;
        return selector.equals(other.selector);
    }

    @Override
    public int hashCode() {
        // Hashes the inherited entry hash together with the backing map.
        return Objects.hash(super.hashCode(), selector);
    }

    @Override
    public String toString() {
        return this.selector.toString();
    }
}
