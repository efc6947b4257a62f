package org.wiremock.studio.kubernetes.model;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A port by name, as a target port may name a container port. toString is the name.
 */
public class PortName extends PortReference {
    private final String name;

    public static PortName portName(String name) {
        return new PortName(name);
    }

    private PortName(String name) {
        this.name = Objects.requireNonNull(name);
    }

    @Override
    public String value() {
        return name;
    }

    /**
     * Named ports sort after numbered ones.
     */
    @Override
    public int compareTo(@NotNull PortReference o) {
        return o instanceof PortName ? name.compareTo(((PortName) o).name) : 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return name.equals(((PortName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
