/*
 * Switches a cluster Service between its real pods and a WireMock Studio mock, and lists the
 * services in the pod's namespace for display. updateService reads the public service and makes
 * sure a private copy exists that still selects the original pods. It then makes sure a mock API
 * exists that proxies every request to that private copy. Finally it either points the public
 * service at the studio pods or restores it. While a service is mocked, its original selector and
 * target ports are kept as annotations on it, so that restoring it and rebuilding the private copy
 * can read them back.
 */
package org.wiremock.studio.kubernetes;

import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.common.Pair;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wiremock.studio.RunningService;
import org.wiremock.studio.ServiceControl;
import org.wiremock.studio.api.NewMockApiRequest;
import org.wiremock.studio.kubernetes.model.Annotations;
import org.wiremock.studio.kubernetes.model.AppProtocol;
import org.wiremock.studio.kubernetes.model.ExistingService;
import org.wiremock.studio.kubernetes.model.Labels;
import org.wiremock.studio.kubernetes.model.Namespace;
import org.wiremock.studio.kubernetes.model.NewServiceRequest;
import org.wiremock.studio.kubernetes.model.Port;
import org.wiremock.studio.kubernetes.model.PortReference;
import org.wiremock.studio.kubernetes.model.Selector;
import org.wiremock.studio.kubernetes.model.Service;
import org.wiremock.studio.kubernetes.model.ServiceName;
import org.wiremock.studio.kubernetes.model.ServicePort;
import org.wiremock.studio.system.Id;

import wiremock.com.google.common.annotations.VisibleForTesting;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.anyUrl;
import static java.util.stream.Collectors.toList;
import static org.wiremock.studio.kubernetes.model.Labels.labels;
import static org.wiremock.studio.kubernetes.model.Namespace.namespace;
import static org.wiremock.studio.kubernetes.model.Port.port;
import static org.wiremock.studio.kubernetes.model.PortReference.portReference;
import static org.wiremock.studio.kubernetes.model.ServiceName.serviceName;
import static org.wiremock.studio.kubernetes.model.ServicePort.servicePort;

public class KubernetesService {

    private static final Logger logger = LoggerFactory.getLogger(KubernetesService.class);

    /**
     * Marks a private copy; the value is the name of the public service it was made for.
     */
    public static final String PRIVATE_SERVICE_LABEL = "wiremock.org/private-service-for";
    /**
     * On a mocked service, the value names its private copy. A service created by createNewService
     * has its own name here, which is how wireMockOnly recognizes it.
     */
    public static final String MOCK_SERVICE_LABEL = "wiremock.org/mock-service";
    public static final String WIREMOCK_PRIVATE_SERVICE_PREFIX = "wiremock-org-private-";
    public static final String WIREMOCK_STUDIO_APP_NAME = "wiremock-studio";
    public static final String APP_NAME_LABEL = "app.kubernetes.io/name";
    /**
     * Selects the studio pods. A service whose selector equals this exactly counts as currently
     * mocked.
     */
    public static final Selector WIREMOCK_STUDIO_SELECTOR = Selector.selector(APP_NAME_LABEL, WIREMOCK_STUDIO_APP_NAME);
    /**
     * A shared prefix of the port and selector annotation keys, so restore can delete all of them
     * in one pass.
     */
    public static final String ORIGINAL_SERVICE_ANNOTATION_KEY_PREFIX = "wiremock.org/original-service-";
    /**
     * The key suffix is the service port number; the value is the original target port.
     */
    public static final String ORIGINAL_SERVICE_PORT_ANNOTATION_KEY_PREFIX = "wiremock.org/original-service-port-";
    /**
     * The key suffix is an original selector key; the value is that key's original value.
     */
    public static final String ORIGINAL_SERVICE_SELECTOR_ANNOTATION_KEY_PREFIX = "wiremock.org/original-service-selector-";

    private final KubernetesApi k8sApi;
    private final ServiceControl serviceControl;
    /**
     * The namespace used for listing, for lookups by name, for naming mock APIs and for private
     * copies.
     */
    private final Namespace podNamespace;

    public KubernetesService(KubernetesApi k8sApi, ServiceControl serviceControl, Namespace podNamespace) {
        this.k8sApi = k8sApi;
        this.serviceControl = serviceControl;
        this.podNamespace = podNamespace;
    }

    @NotNull
    public ClusterService.Many getAllServices() {
        List<ClusterService> k8sServices = getServiceList().stream()
                .map(this::toClusterService)
                .collect(toList());
        return new ClusterService.Many(k8sServices);
    }

    public Optional<ExistingService> getServiceByName(ServiceName name) {
        return readService(name, podNamespace);
    }

    public Optional<ClusterService> getClusterServiceByName(ServiceName name) {
        return readService(name, podNamespace).map(this::toClusterService);
    }

    @NotNull
    private List<ExistingService> getServiceList() {

        // The field selector leaves out kube-system and the API server's own "kubernetes" service.
        // The label selector leaves out private copies (a leading "!" means the label is absent)
        // and studio's own service. At most 100 services are returned.
        return k8sApi.listNamespacedService(podNamespace,
                "metadata.namespace!=kube-system," +
                        "metadata.name!=kubernetes",
                "!" + PRIVATE_SERVICE_LABEL +
                        "," + APP_NAME_LABEL + "!=" + WIREMOCK_STUDIO_APP_NAME,
                100);
    }

    @NotNull
    private ClusterService toClusterService(@NotNull Service service) {
        Optional<Id> mockApiId = getMockApiId(service);
        ClusterServiceType serviceType = wireMockOnly(service) ? ClusterServiceType.wiremock : ClusterServiceType.kubernetes;
        // The id has the form namespace--name. Mocked is reported only when a mock API exists and
        // the selector currently points at studio.
        return new ClusterService(service.namespace() + "--" + service.name(), service.name().toString(), service.namespace().toString(),
                mockApiId.orElse(null), mockApiId.isPresent() && currentlyMocked(service), serviceType);
    }

    private Optional<Id> getMockApiId(@NotNull Service service) {
        return serviceControl.getRunningServices().stream()
                .filter(runningService -> runningService.getName().equals(mockApiName(service)))
                .findFirst()
                .map(RunningService::getId);
    }

    private boolean wireMockOnly(Service service) {
        return Objects.equals(service.name().toString(), service.labels().get(MOCK_SERVICE_LABEL));
    }

    @NotNull
    public ClusterService.One updateService(ClusterService desiredServiceState) {
        ServiceName serviceName = serviceName(desiredServiceState.getName());
        Namespace serviceNamespace = namespace(desiredServiceState.getNamespace());
        // Throws NoSuchElementException if the service is gone. Every later step needs its current
        // state.
        ExistingService service = readService(serviceName, serviceNamespace).orElseThrow();
        String mockApiName = mockApiName(service);
        ServiceName privateServiceName = privateServiceName(service);
        // An existing private copy is reused, so repeated updates do not create duplicates. It
        // must exist before the mock API is made, because the proxy needs its URL.
        ExistingService privateService = readService(privateServiceName, serviceNamespace)
                .orElseGet(() -> createPrivateWireMockServiceEquivalentOf(service));
        // A new mock API is seeded with a proxy-all stub to the private copy. If the private copy
        // has no URL, orElseThrow fails before anything is retargeted.
        RunningService mockApi = findMockApiFor(mockApiName).orElseGet(() -> createMockApi(mockApiName, serviceName, privateService.getUrl().orElseThrow()));

        // The switch runs on every call, even when the service is already in the requested state.
        if (desiredServiceState.isMocked()) {
            Service mockedService = pointServiceAtMock(service, mockApi, privateServiceName);
            logger.info("Replaced service {}", mockedService);
        } else {
            restore(service, privateService);
        }

        // The service is read again so that the returned state reflects both patches.
        ExistingService updatedService = readService(serviceName, serviceNamespace).orElseThrow();
        return new ClusterService.One(toClusterService(updatedService));
    }

    private void restore(ExistingService service, ExistingService privateService) {
        Selector selectorFromAnnotations = debriefSelectorAnnotations(service);
        // The selector saved in annotations is preferred. If none was saved, the private copy's
        // selector is used, because it was built from the original.
        Selector selector = selectorFromAnnotations.isEmpty() ? privateService.selector() : selectorFromAnnotations;
        Set<String> annotationsToRemove = service.annotations().keySet().stream()
                .filter(annotation -> annotation.startsWith(ORIGINAL_SERVICE_ANNOTATION_KEY_PREFIX))
                .collect(Collectors.toSet());

        HashMap<String, String> annotationDiff = new HashMap<>();
        // Null values make the strategic merge patch delete these annotation keys.
        annotationsToRemove.forEach(annotation -> annotationDiff.put(annotation, null));

        k8sApi.retargetService(service.name(), service.namespace(),
                selector,
                restoredPorts(service), new HashMap<>() {{
                    // A double-brace HashMap is used because Map.of rejects the null value that
                    // removes the mock label.
                    put(MOCK_SERVICE_LABEL, null);
                }},
                annotationDiff
        );
    }

    private List<ServicePort> restoredPorts(ExistingService service) {
        Set<String> originalServicePortKeys = service.annotations().keySet().stream().filter(s -> s.startsWith(ORIGINAL_SERVICE_PORT_ANNOTATION_KEY_PREFIX)).collect(Collectors.toSet());
        // Keyed by port number. toMap throws IllegalStateException if two ports share a number.
        Map<Port, ServicePort> existingByPort = service.servicePorts().stream().collect(Collectors.toMap(servicePort -> servicePort.port(), servicePort -> servicePort));

        originalServicePortKeys.forEach(
                originalServicePortKey -> {
                    // Example: the key wiremock.org/original-service-port-80 with value 8080 gives
                    // port 80 and restores its target port to 8080. If port 80 is no longer on the
                    // service, get returns null and this line throws.
                    Port port = Port.port(Integer.parseInt(originalServicePortKey.substring(ORIGINAL_SERVICE_PORT_ANNOTATION_KEY_PREFIX.length())));
                    String targetPort = service.annotations().get(originalServicePortKey);
                    existingByPort.put(port, existingByPort.get(port).withTargetPort(portReference(targetPort)));
                }
        );

        // All current ports are returned, changed or not; the patch merges them by port number.
        return new ArrayList<>(existingByPort.values());
    }

    @NotNull
    private Service pointServiceAtMock(ExistingService service, RunningService mockApi, ServiceName privateServiceName) {

        // Pairs the service's http port and https port with the mock API's matching listening
        // port, but only for protocols the mock API has enabled. A missing pair becomes null and
        // is filtered out, so the list has zero, one or two entries.
        List<Pair<ServicePort, Integer>> portsToNewTarget = Stream.of(
                service.findHttpPort().flatMap(p -> {
                    if (mockApi.isHttpEnabled()) {
                        return Optional.of(new Pair<>(p, mockApi.getPort()));
                    } else {
                        return Optional.empty();
                    }
                }).orElse(null),
                service.findHttpsPort().flatMap(p -> {
                    if (mockApi.isHttpsEnabled()) {
                        return Optional.of(new Pair<>(p, mockApi.getHttpsPort()));
                    } else {
                        return Optional.empty();
                    }
                }).orElse(null)
        ).filter(Objects::nonNull).collect(toList());

        // If the service already points at studio, its selector and targets are the mock's, and
        // recording them would overwrite the saved originals. So no annotations are sent, and the
        // existing ones stay untouched by the merge.
        Map<String, String> annotationDiff = service.selector().equals(WIREMOCK_STUDIO_SELECTOR) ?
                Annotations.empty : buildAnnotations(portsToNewTarget, service.selector());

        // Only the target port changes, to the mock API's port; the service port number stays, so
        // clients keep using the same address.
        List<ServicePort> retargetedPorts = portsToNewTarget.stream().map(portToNewTarget -> portToNewTarget.a.withTargetPort(port(portToNewTarget.b))).collect(toList());

        return k8sApi.retargetService(service.name(), service.namespace(),
                WIREMOCK_STUDIO_SELECTOR,
                retargetedPorts,
                Map.of(MOCK_SERVICE_LABEL, privateServiceName.toString()),
                annotationDiff
        );
    }

    @NotNull
    private Map<String, String> buildAnnotations(List<Pair<ServicePort, Integer>> portsToNewTarget, Selector selector) {
        // Example: a pair for port 80 with target 8080 gives
        // wiremock.org/original-service-port-80=8080, and the selector entry app=shop gives
        // wiremock.org/original-service-selector-app=shop. The port key suffix must parse as an
        // integer later.
        Map<String, String> annotations = portsToNewTarget.stream()
                .collect(Collectors.toMap(
                        servicePort -> ORIGINAL_SERVICE_PORT_ANNOTATION_KEY_PREFIX + servicePort.a.port().toString(),
                        servicePort -> servicePort.a.targetPort().toString()
                ));

        Map<String, String> selectorAnnotations = selector.entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> ORIGINAL_SERVICE_SELECTOR_ANNOTATION_KEY_PREFIX + entry.getKey(),
                        Map.Entry::getValue
                ));
        annotations.putAll(selectorAnnotations);
        return annotations;
    }

    @NotNull
    private RunningService createMockApi(String mockApiName, ServiceName serviceName, URI privateServiceUrl) {
        serviceControl.createService(new NewMockApiRequest(mockApiName, null));
        // The new mock API is found again by name; orElseThrow fails if createService did not
        // register it.
        RunningService mockApi = findMockApiFor(mockApiName).orElseThrow();
        mockApi.getAdmin().addStubMapping(buildProxyAllMapping(serviceName.toString(), privateServiceUrl.toASCIIString()));
        return mockApi;
    }

    @VisibleForTesting
    public static StubMapping buildProxyAllMapping(String serviceName, String privateServiceUrl) {
        // Matches any method and URL at priority 9, so stubs with a smaller priority number win
        // and everything else falls through to the proxy. The Host header is copied from the
        // incoming request; triple braces stop it from being HTML-escaped. X-Forwarded-Proto keeps
        // an incoming value or falls back to the request scheme. The response-template transformer
        // is needed for these templates to render.
        return WireMock.any(anyUrl())
                .willReturn(aResponse()
                        .proxiedFrom(privateServiceUrl)
                        .withAdditionalRequestHeader("Host", "{{{ request.headers.host }}}")
                        .withAdditionalRequestHeader("X-Forwarded-Proto", "{{#if request.headers.x-forwarded-proto}}{{request.headers.x-forwarded-proto}}{{else}}{{request.scheme}}{{/if}}")
                        .withTransformers("response-template")
                ).withName("Proxy all requests for " + serviceName).atPriority(9).persistent().build();
    }

    @NotNull
    private Optional<RunningService> findMockApiFor(String mockApiName) {
        return serviceControl.getRunningServices().stream()
                .filter(runningService -> runningService.getName().equals(mockApiName))
                .findFirst();
    }

    private String mockApiName(Service service) {
        // Example: service shop in the pod's namespace gives shop, while shop in namespace other
        // gives other-shop.
        return Objects.equals(service.namespace(), podNamespace) ? service.name().toString() : (service.namespace() + "-" + service.name());
    }

    private ExistingService createPrivateWireMockServiceEquivalentOf(ExistingService existingService) {
        // If the public service already points at studio, its live selector and ports lead to the
        // mock. So the originals are rebuilt from annotations; otherwise the live selector and one
        // derived port are copied.
        Selector selector = existingService.selector().equals(WIREMOCK_STUDIO_SELECTOR) ?
                debriefSelectorAnnotations(existingService) : existingService.selector();

        List<ServicePort> ports = existingService.selector().equals(WIREMOCK_STUDIO_SELECTOR) ?
                debriefPortAnnotations(existingService) : List.of(buildServicePortFor(existingService));

        // The private-service label keeps the copy out of getServiceList.
        NewServiceRequest privateWireMockService = NewServiceRequest.newService(
                privateServiceName(existingService),
                podNamespace,
                selector,
                ports,
                labels(Map.of(PRIVATE_SERVICE_LABEL, existingService.name().toString()))
        );
        return k8sApi.createService(existingService.namespace(), privateWireMockService);
    }

    private List<ServicePort> debriefPortAnnotations(ExistingService service) {
        return service.annotations().entrySet().stream()
                .filter(s -> s.getKey().startsWith(ORIGINAL_SERVICE_PORT_ANNOTATION_KEY_PREFIX))
                .map(entry -> {
                    Port port = Port.port(Integer.parseInt(entry.getKey().substring(ORIGINAL_SERVICE_PORT_ANNOTATION_KEY_PREFIX.length())));
                    PortReference targetPort = portReference(entry.getValue());
                    // The private port is the https default when either the original service port
                    // or its target equals the https default, and the http default otherwise.
                    Port privateServicePort = !port.equals(AppProtocol.https.defaultPort()) && !targetPort.equals(AppProtocol.https.defaultPort()) ?
                            AppProtocol.http.defaultPort() : AppProtocol.https.defaultPort() ;
                    return servicePort(privateServicePort, targetPort);
                })
                .collect(toList());
    }

    private Selector debriefSelectorAnnotations(ExistingService existingService) {
        // Strips the prefix to recover the original selector keys; with no matching annotations,
        // the selector is empty.
        Map<String, String> originalSelector = existingService.annotations().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(ORIGINAL_SERVICE_SELECTOR_ANNOTATION_KEY_PREFIX))
                .collect(Collectors.toMap(
                        entry -> entry.getKey().substring(ORIGINAL_SERVICE_SELECTOR_ANNOTATION_KEY_PREFIX.length()),
                        Map.Entry::getValue
                ));
        return Selector.selector(originalSelector);
    }

    @NotNull
    private ServicePort buildServicePortFor(ExistingService existingService) {
        // The private copy exposes one port, the http default when the service has an http port,
        // else the https default. It keeps the original target port. If neither port exists,
        // IllegalStateException stops the update before anything is created.
        Optional<ServicePort> httpPort = existingService.findHttpPort();
        if (httpPort.isPresent()) {
            return servicePort(AppProtocol.http.defaultPort(), httpPort.get().targetPort());
        } else {
            Optional<ServicePort> httpsPort = existingService.findHttpsPort();
            if (httpsPort.isPresent()) {
                return servicePort(AppProtocol.https.defaultPort(), httpsPort.get().targetPort());
            } else {
                throw new IllegalStateException("Cannot find an http or an https port among " + existingService.servicePorts());
            }
        }
    }

    @NotNull
    private ServiceName privateServiceName(Service service) {
        String nameInLabel = service.labels().get(MOCK_SERVICE_LABEL);
        // The label's value wins, so a mocked service keeps the private copy recorded when it was
        // mocked. For a service from createNewService, the label names the service itself.
        return nameInLabel == null ? serviceName(WIREMOCK_PRIVATE_SERVICE_PREFIX + service.name()) : serviceName(nameInLabel);
    }

    @NotNull
    private Optional<ExistingService> readService(ServiceName name, Namespace namespace) {
        return k8sApi.readService(name, namespace);
    }

    private static boolean currentlyMocked(Service service) {
        // Only an exact match counts; a selector with extra keys beyond the studio one is not
        // mocked.
        return service.selector().equals(KubernetesService.WIREMOCK_STUDIO_SELECTOR);
    }

    /**
     * Creates a service with no real backend. It selects the studio pods, maps the http default
     * port to the given port, and names itself in the mock label.
     */
    public void createNewService(ServiceName name, Port port) {
        NewServiceRequest newService = NewServiceRequest.newService(
                name,
                podNamespace,
                WIREMOCK_STUDIO_SELECTOR,
                List.of(servicePort(AppProtocol.http.defaultPort(), port)),
                Labels.labels(Map.of(KubernetesService.MOCK_SERVICE_LABEL, name.toString()))
        );
        k8sApi.createService(podNamespace, newService);
    }
}
