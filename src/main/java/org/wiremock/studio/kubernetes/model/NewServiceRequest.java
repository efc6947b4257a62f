/*
 * Immutable request to create a service. It carries the same fields as ExistingService apart from
 * ingress URLs. The shorter factory defaults annotations to Annotations.empty. withName and
 * withLabels return copies with one field replaced, and all fields are required to be non-null.
 */
package org.wiremock.studio.kubernetes.model;

import java.util.List;
import java.util.Objects;

public class NewServiceRequest implements Service {
    private final ServiceName name;
    private final Namespace namespace;
    private final Selector selector;
    private final List<ServicePort> servicePorts;
    private final Labels labels;
    private final Annotations annotations;

    @Override
    public ServiceName name() {
        return name;
    }

    @Override
    public Namespace namespace() {
        return namespace;
    }

    @Override
    public Selector selector() {
        return selector;
    }

    @Override
    public List<ServicePort> servicePorts() {
        return servicePorts;
    }

    @Override
    public Labels labels() {
        return labels;
    }

    public Annotations annotations() {
        return annotations;
    }

    /**
     * Fills in empty annotations when the caller has none.
     */
    public static NewServiceRequest newService(ServiceName name, Namespace namespace, Selector selector, List<ServicePort> servicePorts, Labels labels) {
        return newService(name, namespace, selector, servicePorts, labels, Annotations.empty);
    }

    public static NewServiceRequest newService(ServiceName name, Namespace namespace, Selector selector, List<ServicePort> servicePorts, Labels labels, Annotations annotations) {
        return new NewServiceRequest(name, namespace, selector, servicePorts, labels, annotations);
    }

    private NewServiceRequest(ServiceName name, Namespace namespace, Selector selector, List<ServicePort> servicePorts, Labels labels, Annotations annotations) {
        this.name = Objects.requireNonNull(name);
        this.namespace = Objects.requireNonNull(namespace);
        this.selector = Objects.requireNonNull(selector);
        // Takes an unmodifiable copy and throws on a null list or null element, so later changes
        // to the caller's list do not reach the request.
        this.servicePorts = List.copyOf(servicePorts);
        this.labels = Objects.requireNonNull(labels);
        this.annotations = Objects.requireNonNull(annotations);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NewServiceRequest service = (NewServiceRequest) o;
        // All six fields must match, including annotations.
        return name.equals(service.name) && namespace.equals(service.namespace) && selector.equals(service.selector) && servicePorts.equals(service.servicePorts) && labels.equals(service.labels) && annotations.equals(service.annotations);
    }

    @Override
    public int hashCode() {
        // Annotations are left out of the hash. This still agrees with equals, since equal
        // requests have equal values in every hashed field.
        return Objects.hash(name, namespace, selector, servicePorts, labels);
    }

    @Override
    public String toString() {
        return "Service{" +
                "name=" + name +
                ", namespace=" + namespace +
                ", selector=" + selector +
                ", ports=" + servicePorts +
                ", labels=" + labels +
                ", annotations=" + annotations +
                '}';
    }

    /**
     * Returns a copy with only the name changed.
     */
    public NewServiceRequest withName(ServiceName name) {
        return newService(name, namespace, selector, servicePorts, labels, annotations);
    }

    /**
     * Replaces the labels wholesale rather than merging them, unlike ExistingService.mergeLabels.
     */
    public NewServiceRequest withLabels(Labels labels) {
        return newService(name, namespace, selector, servicePorts, labels, annotations);
    }
}
