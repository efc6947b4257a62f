/*
 * Immutable model of a service that already exists in the cluster: name, namespace, selector,
 * ports, labels, annotations and ingress URLs. The shorter factory overloads fill in
 * Annotations.empty and an empty ingress URL list. Each with* and merge* method returns a new
 * instance with one part replaced or merged, passing every other field through unchanged. Ports
 * merge by port name, while labels and annotations merge by key diff.
 */
package org.wiremock.studio.kubernetes.model;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.wiremock.studio.system.Comparators;

public class ExistingService implements Service {
    private final ServiceName name;
    private final Namespace namespace;
    private final Selector selector;
    private final List<ServicePort> servicePorts;
    private final Labels labels;
    private final Annotations annotations;
    private final List<URI> ingressUrls;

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

    public List<URI> ingressUrls() {
        return ingressUrls;
    }

    /**
     * Defaults annotations to empty, and through the next overload the ingress URLs to an empty
     * list.
     */
    public static ExistingService existingService(ServiceName name, Namespace namespace, Selector selector, List<ServicePort> servicePorts, Labels labels) {
        return existingService(name, namespace, selector, servicePorts, labels, Annotations.empty);
    }

    public static ExistingService existingService(ServiceName name, Namespace namespace, Selector selector, List<ServicePort> servicePorts, Labels labels, Annotations annotations) {
        return new ExistingService(name, namespace, selector, servicePorts, labels, annotations, List.of());
    }

    public static ExistingService existingService(ServiceName name, Namespace namespace, Selector selector, List<ServicePort> servicePorts, Labels labels, Annotations annotations, List<URI> ingressUrls) {
        return new ExistingService(name, namespace, selector, servicePorts, labels, annotations, ingressUrls);
    }

    private ExistingService(ServiceName name, Namespace namespace, Selector selector, List<ServicePort> servicePorts, Labels labels, Annotations annotations, List<URI> ingressUrls) {
        this.name = Objects.requireNonNull(name);
        this.namespace = Objects.requireNonNull(namespace);
        this.selector = Objects.requireNonNull(selector);
        // List.copyOf gives an unmodifiable copy and throws on a null list or null element; the
        // same holds for ingressUrls below.
        this.servicePorts = List.copyOf(servicePorts);
        this.labels = Objects.requireNonNull(labels);
        this.annotations = Objects.requireNonNull(annotations);
        this.ingressUrls = List.copyOf(ingressUrls);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExistingService service = (ExistingService) o;
        // All seven fields take part, so services that differ only in ingress URLs are not equal.
        return name.equals(service.name) && namespace.equals(service.namespace) && selector.equals(service.selector) && servicePorts.equals(service.servicePorts) && labels.equals(service.labels) && annotations.equals(service.annotations) && ingressUrls.equals(service.ingressUrls);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, namespace, selector, servicePorts, labels, annotations, ingressUrls);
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
                ", ingressUrls=" + ingressUrls +
                '}';
    }

    /**
     * Returns a copy with only the name changed; the constructor's null checks still apply to the
     * new value.
     */
    public ExistingService withName(ServiceName name) {
        return existingService(name, namespace, selector, servicePorts, labels, annotations, ingressUrls);
    }

    public ExistingService withSelector(Selector selector) {
        return existingService(name, namespace, selector, servicePorts, labels, annotations, ingressUrls);
    }

    /**
     * Replaces the whole port list, unlike mergePorts, which keeps ports that are not mentioned.
     */
    public ExistingService withPorts(List<ServicePort> servicePorts) {
        return existingService(name, namespace, selector, servicePorts, labels, annotations, ingressUrls);
    }

    /**
     * Indexes the current ports by their Optional name. Collectors.toMap throws
     * IllegalStateException if two current ports share a key, and that includes two unnamed ports,
     * since both key to Optional.empty().
     */
    public ExistingService mergePorts(List<ServicePort> changedPorts) {
        Map<Optional<ServicePortName>, ServicePort> existingPortsByName = servicePorts.stream().collect(Collectors.toMap(ServicePort::name, x -> x));
        // A changed port replaces the current port with the same name or is added as a new one.
        // For example, current [http:80, admin:9000] with changed [http:8080] leaves admin:9000
        // and http:8080.
        changedPorts.forEach(servicePort -> existingPortsByName.put(servicePort.name(), servicePort));

        // The merged ports are re-sorted by name, so the result does not depend on the order of
        // either input list.
        return existingService(name, namespace, selector,
                existingPortsByName.values().stream().sorted(Comparators.comparingOptional(ServicePort::name)).collect(Collectors.toList()),
                labels,
                annotations,
                ingressUrls
        );
    }

    /**
     * Applies the diff through Labels.merge and keeps every other field as is.
     */
    public ExistingService mergeLabels(Map<String, String> labelDiff) {
        return existingService(name, namespace, selector, servicePorts, labels.merge(labelDiff), annotations, ingressUrls);
    }

    /**
     * A null value in the diff removes that annotation key, and any other value adds or replaces
     * it.
     */
    public ExistingService mergeAnnotations(Map<String, String> annotationDiff) {
        return existingService(name, namespace, selector, servicePorts, labels, annotations.merge(annotationDiff), ingressUrls);
    }
}
