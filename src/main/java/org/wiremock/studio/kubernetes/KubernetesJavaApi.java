/*
 * Adapts the Kubernetes CoreV1Api client to the KubernetesApi interface and converts between the
 * client's V1Service objects and the program's own service model. Listing, reading, creating and
 * deleting each pass straight through to CoreV1Api. Retargeting sends two patches in turn: a JSON
 * patch that replaces the selector, then a strategic merge patch for labels, annotations and
 * ports. Every call runs inside withErrorHandling, which wraps a checked ApiException in a
 * RuntimeException. readService and deleteService catch a 404 first and return an empty Optional
 * or false instead. Services coming back from the cluster go through toService, which also derives
 * load balancer ingress URLs.
 */
package org.wiremock.studio.kubernetes;

import io.kubernetes.client.custom.IntOrString;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1LoadBalancerIngress;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PortStatus;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceList;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.util.PatchUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wiremock.studio.kubernetes.model.Annotations;
import org.wiremock.studio.kubernetes.model.AppProtocol;
import org.wiremock.studio.kubernetes.model.ExistingService;
import org.wiremock.studio.kubernetes.model.Labels;
import org.wiremock.studio.kubernetes.model.Name;
import org.wiremock.studio.kubernetes.model.Namespace;
import org.wiremock.studio.kubernetes.model.NewServiceRequest;
import org.wiremock.studio.kubernetes.model.Port;
import org.wiremock.studio.kubernetes.model.PortName;
import org.wiremock.studio.kubernetes.model.PortReference;
import org.wiremock.studio.kubernetes.model.Protocol;
import org.wiremock.studio.kubernetes.model.Selector;
import org.wiremock.studio.kubernetes.model.ServiceName;
import org.wiremock.studio.kubernetes.model.ServicePort;
import org.wiremock.studio.kubernetes.model.ServicePortName;

import com.google.gson.Gson;

import static java.util.stream.Collectors.toList;
import static org.wiremock.studio.kubernetes.model.ExistingService.existingService;
import static org.wiremock.studio.kubernetes.model.Labels.empty;
import static org.wiremock.studio.kubernetes.model.Namespace.namespace;
import static org.wiremock.studio.kubernetes.model.Port.port;
import static org.wiremock.studio.kubernetes.model.PortName.portName;
import static org.wiremock.studio.kubernetes.model.ServiceName.serviceName;
import static org.wiremock.studio.kubernetes.model.ServicePort.servicePort;

public class KubernetesJavaApi implements KubernetesApi {

    /**
     * The one client used for every call; its ApiClient also supplies the Gson used for patch
     * bodies and the client handed to PatchUtils.
     */
    private final CoreV1Api api;

    public KubernetesJavaApi(CoreV1Api api) {
        this.api = api;
    }

    @Override
    public List<ExistingService> listNamespacedService(
            Namespace namespace,
            String fieldSelector,
            String labelSelector,
            Integer limit
    ) {
        return withErrorHandling(() -> {
            // The positional arguments place fieldSelector, labelSelector and limit, and the nulls
            // leave the other list options unset. Only one request is made, so when a limit is
            // given no later page is fetched.
            V1ServiceList serviceList = api.listNamespacedService(
                    namespace.toString(), null, null, null, fieldSelector, labelSelector, limit, null, null, null, null
            );
            return serviceList.getItems().stream()
                    .map(KubernetesJavaApi::toService)
                    .collect(toList());
        });
    }

    @Override
    public ExistingService retargetService(
            ServiceName name,
            Namespace namespace,
            Selector selector,
            List<ServicePort> servicePorts,
            Map<String, String> labelDiff,
            Map<String, String> annotationDiff
    ) {
        // The selector is replaced as a whole by a JSON patch; labels, annotations and ports are merged afterwards
        List<Map<String, Object>> selectorOp = List.of(replace("/spec/selector", new HashMap<>(selector)));

        // The selector has to be replaced with a JSON patch, because a strategic merge would merge
        // keys into the old selector and keep old keys that still match the original pods. The
        // service this first patch returns is discarded; only the second patch's result is
        // converted.
        patch(name, namespace, "application/json-patch+json", selectorOp);

        // Strategic merge adds or overwrites the given label and annotation keys and deletes a key
        // whose value is null. The diffs are copied into HashMaps because Map.of rejects null
        // values. Ports merge by port number, so ports that are not listed keep their current
        // settings.
        return toService(patch(name, namespace, "application/strategic-merge-patch+json",
                Map.of(
                        "metadata", Map.of(
                                "labels", new HashMap<>(labelDiff),
                                "annotations", new HashMap<>(annotationDiff)
                        ),
                        "spec", Map.of(
                                "ports", servicePorts.stream().map(this::toJson).collect(toList())
                        )
                )
        ));
    }

    /**
     * Serializes the payload once, then lets PatchUtils send the prepared call with the given
     * content type and decode the response as a V1Service. ApiException is wrapped the same way as
     * for the other calls.
     */
    private V1Service patch(ServiceName name, Namespace namespace, String patchType, Object payload) {
        final String patchJson = toJsonStr(payload);
        return withErrorHandling(() -> PatchUtils.patch(
                V1Service.class,
                () -> api.patchNamespacedServiceCall(
                        name.toString(),
                        namespace.toString(),
                        new V1Patch(patchJson),
                        null, null, null, null, null
                ),
                patchType,
                api.getApiClient()
        ));
    }

    private Map<String, Object> replace(String path, Object value) {
        // Builds a single JSON patch operation. A replace operation expects the target path to
        // exist already.
        return Map.of("op", "replace", "path", path, "value", value);
    }

    @NotNull
    private Map<String, Object> toJson(ServicePort servicePort) {
        // There are two shapes because Map.of throws on a null value, so a nameless port leaves
        // out the name key instead of mapping it to null.
        if (servicePort.name().isPresent()) {
            return Map.of(
                    "name", servicePort.name().map(Name::toString).orElse(null),
                    "port", servicePort.port().value,
                    "protocol", servicePort.protocol().toString(),
                    "targetPort", servicePort.targetPort().value()
            );
        } else {
            return Map.of(
                    "port", servicePort.port().value,
                    "protocol", servicePort.protocol().toString(),
                    "targetPort", servicePort.targetPort().value()
            );
        }
    }

    private String toJsonStr(Object payload) {
        // Starts from the client's own Gson so model types serialize as the client expects.
        // serializeNulls is added so that null map values reach the patch as JSON null and delete
        // keys, instead of being dropped.
        final Gson gson = api.getApiClient().getJSON().getGson().newBuilder().serializeNulls().create();
        return gson.toJson(payload);
    }

    @Override
    public ExistingService createService(Namespace namespace, NewServiceRequest service) {
        // The namespace is sent in the request path and also inside the built metadata. The
        // service the server stores is converted back through toService.
        return withErrorHandling(() -> toService(api.createNamespacedService(
                namespace.toString(),
                toApiService(service),
                null,
                null,
                null
        )));
    }

    private V1Service toApiService(NewServiceRequest service) {
        // Only the name, namespace, labels, annotations, selector and ports are set, so Kubernetes
        // applies its defaults to everything else, such as the service type.
        return new V1Service()
                .metadata(new V1ObjectMeta()
                        .name(service.name().toString())
                        .namespace(service.namespace().toString())
                        .labels(service.labels())
                        .annotations(service.annotations()))
                .spec(new V1ServiceSpec()
                        .selector(service.selector())
                        .ports(toApiPorts(service.servicePorts())))
                ;
    }

    @NotNull
    private List<V1ServicePort> toApiPorts(List<ServicePort> servicePorts) {
        // A port without a name is sent with a null name.
        return servicePorts.stream()
                .map(p -> new V1ServicePort()
                        .name(p.name().map(Name::toString).orElse(null))
                        .protocol(p.protocol().toString())
                        .port(p.port().value)
                        .targetPort(toApiTargetPort(p.targetPort())))
                .collect(toList());
    }

    private IntOrString toApiTargetPort(PortReference targetPort) {
        // A numeric reference becomes an integer IntOrString. Any other reference is treated as a
        // PortName and sent as a string, which Kubernetes resolves against the pods' named
        // container ports.
        return targetPort instanceof Port
                ? new IntOrString(((Port) targetPort).value)
                : new IntOrString(((PortName) targetPort).toString());
    }

    @Override
    public Optional<ExistingService> readService(ServiceName name, Namespace namespace) {
        return withErrorHandling(() -> {
            try {
                V1Service service = api.readNamespacedService(name.toString(), namespace.toString(), null);
                return Optional.of(toService(service));
            } catch (ApiException e) {
                // A 404 means the service does not exist and becomes an empty Optional. Any other
                // code is rethrown so that withErrorHandling wraps it.
                if (e.getCode() == 404) {
                    return Optional.empty();
                } else {
                    throw e;
                }
            }
        });
    }

    @Override
    public boolean deleteService(ServiceName name, Namespace namespace) {
        return withErrorHandling(() -> {
            try {
                api.deleteNamespacedService(
                        name.toString(), namespace.toString(), null, null, null, null, null, null
                );
                return true;
            } catch (ApiException e) {
                // A 404 means there was nothing to delete and is reported as false rather than as
                // an error.
                if (e.getCode() == 404) {
                    return false;
                } else {
                    throw e;
                }
            }
        });
    }

    private static ExistingService toService(V1Service service) {

        List<URI> ingressUrls = getIngress(service).stream()
                .flatMap(ingress -> {
                    // An ingress entry carries a hostname or an IP; when both are set, the
                    // hostname is used.
                    String host = ingress.getHostname() != null ? ingress.getHostname() : ingress.getIp();
                    List<V1PortStatus> ports = ingress.getPorts() != null ? ingress.getPorts() : List.of();
                    // Without port statuses, a single plain http URL on the default port is
                    // assumed.
                    if (ports.isEmpty()) {
                        return Stream.of(URI.create("http://" + host));
                    } else {
                        return ports.stream()
                                .map((port -> {
                                    Integer p = port.getPort();
                                    if (p.equals(AppProtocol.http.defaultPort().value)) {
                                        return URI.create("http://" + host);
                                    }
                                    if (p.equals(AppProtocol.https.defaultPort().value)) {
                                        return URI.create("https://" + host);
                                    }
                                    return URI.create("http://" + host + ":" + p);
                                }));
                    }

                }).collect(Collectors.toList());


        // A missing selector, missing labels or missing annotations become empty values. The spec
        // is required, and requireNonNull throws if it is absent.
        return existingService(
                serviceName(service.getMetadata().getName()),
                namespace(service.getMetadata().getNamespace()),
                Selector.selector(Optional.ofNullable(Objects.requireNonNull(service.getSpec()).getSelector()).orElse(Map.of())),
                toServicePorts(service),
                Optional.ofNullable(service.getMetadata().getLabels()).map(Labels::labels).orElse(empty),
                Optional.ofNullable(service.getMetadata().getAnnotations()).map(Annotations::annotations).orElse(Annotations.empty),
                ingressUrls
        );
    }

    @Nullable
    private static List<V1LoadBalancerIngress> getIngress(V1Service service) {
        // The status, the load balancer and its ingress list can each be absent, for example
        // before a load balancer is provisioned; any of these yields an empty list.
        if (service.getStatus() == null || service.getStatus().getLoadBalancer() == null || service.getStatus().getLoadBalancer().getIngress() == null) {
            return List.of();
        } else {
            return service.getStatus().getLoadBalancer().getIngress();
        }
    }

    @NotNull
    private static List<ServicePort> toServicePorts(V1Service service) {
        // The spec must be present; a service without ports, such as an ExternalName one, has none.
        return Optional.ofNullable(service.getSpec().getPorts()).orElse(List.of()).stream()
                .map(KubernetesJavaApi::toServicePort)
                .collect(toList());
    }

    @NotNull
    private static ServicePort toServicePort(V1ServicePort port) {

        // The port name is optional; the protocol, port and target port are carried over as they
        // are.
        return servicePort(
                Optional.ofNullable(port.getName()).map(ServicePortName::servicePortName),
                Protocol.protocol(port.getProtocol()),
                Port.port(port.getPort()),
                portReference(port.getTargetPort())
        );
    }

    private static PortReference portReference(IntOrString port) {
        // Example: an IntOrString holding 8080 becomes a Port, and one holding "http" becomes a
        // PortName.
        return port.isInteger() ? port(port.getIntValue()) : portName(port.getStrValue());
    }

    /**
     * Only ApiException is converted, into a RuntimeException whose message carries the HTTP code
     * and the raw response body. Other runtime exceptions pass through unchanged.
     */
    private static <T> T withErrorHandling(KubernetesApiSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (ApiException e) {
            String message = "Got [" + e.getCode() + "] with body ["+ e.getResponseBody()+"]";
            throw new RuntimeException(message, e);
        }
    }

}
