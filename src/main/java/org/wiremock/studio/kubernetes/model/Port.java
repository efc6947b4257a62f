package org.wiremock.studio.kubernetes.model;

import org.jetbrains.annotations.NotNull;

/**
 * A port by number. toString is the bare number, so it can be written into annotation keys and
 * parsed back.
 */
public class Port extends PortReference {
    public final int value;

    public static Port port(int value) {
        return new Port(value);
    }

    private Port(int value) {
        this.value = value;
    }

    @Override
    public Integer value() {
        return value;
    }

    /**
     * Numbered ports sort before named ones.
     */
    @Override
    public int compareTo(@NotNull PortReference o) {
        return o instanceof Port ? Integer.compare(value, ((Port) o).value) : -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return value == ((Port) o).value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
