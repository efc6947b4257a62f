/*
 * Immutable holder for a service's name, namespace and labels. The three values are exposed as
 * public final fields, each required to be non-null, and equality is based on their values.
 */
package org.wiremock.studio.kubernetes.model;

import java.util.Objects;

public class Metadata {
    public final ServiceName name;
    public final Namespace namespace;
    public final Labels labels;

    /**
     * The only way to build one; a null argument throws NullPointerException.
     */
    public static Metadata metadata(ServiceName name, Namespace namespace, Labels labels) {
        return new Metadata(name, namespace, labels);
    }

    private Metadata(ServiceName name, Namespace namespace, Labels labels) {
        this.name = Objects.requireNonNull(name);
        this.namespace = Objects.requireNonNull(namespace);
        this.labels = Objects.requireNonNull(labels);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Metadata other = (Metadata) o;
        // All three fields must match.
        return name.equals(other.name) && namespace.equals(other.namespace) && labels.equals(other.labels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, namespace, labels);
    }

    @Override
    public String toString() {
        // Printed with the same "Service{" prefix that the service models use.
        return "Service{" +
                "name=" + name +
                ", namespace=" + namespace +
                ", labels=" + labels +
                '}';
    }
}
