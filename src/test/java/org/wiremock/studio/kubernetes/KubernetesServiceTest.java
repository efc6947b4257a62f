/*
 * Drives cluster mode end to end: an in-memory Kubernetes API server from KubernetesApiStandIn, a
 * WireMockStudioRunner loaded with one mock API from a services file, and a ManagementServer whose
 * KubernetesService reaches that server through the generated CoreV1Api client. Tests call
 * KubernetesService directly or go through the management REST endpoints for cluster services and
 * mock APIs. They then read the Service objects back with the same CoreV1Api to check selectors,
 * target ports, annotations and labels. start builds every part fresh for each test in dependency
 * order, and stop shuts them down in reverse.
 */
package org.wiremock.studio.kubernetes;

import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import io.kubernetes.client.custom.IntOrString;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.util.Config;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import kubernetesapi.KubernetesApiStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wiremock.studio.ManagementServer;
import org.wiremock.studio.RunningService;
import org.wiremock.studio.WireMockStudioRunner;

import wiremock.com.fasterxml.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.wiremock.studio.kubernetes.ClusterServiceType.kubernetes;
import static org.wiremock.studio.kubernetes.ClusterServiceType.wiremock;
import static org.wiremock.studio.kubernetes.KubernetesService.WIREMOCK_STUDIO_SELECTOR;
import static org.wiremock.studio.kubernetes.model.Namespace.namespace;
import static org.wiremock.studio.kubernetes.model.Port.port;
import static org.wiremock.studio.kubernetes.model.ServiceName.serviceName;

/**
 * Cluster mode through KubernetesService over KubernetesJavaApi, against the stand-in for the
 * Kubernetes API server seeded from stubs/kubernetes-api/services.json.
 */
class KubernetesServiceTest {

    /**
     * One client is shared by all tests; only requests to the management server go through it.
     */
    static final HttpClient http = HttpClient.newHttpClient();

    @TempDir
    Path dir;
    KubernetesApiStandIn cluster;
    WireMockStudioRunner runner;
    ManagementServer management;
    KubernetesService kubernetesService;
    CoreV1Api api;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reports when the client is
        // configured below.
        cluster = new KubernetesApiStandIn(0, Path.of("stubs/kubernetes-api/services.json"));
        cluster.start();
        // A mock API on a free port, so the ones created next take the port after it
        Files.writeString(dir.resolve("services.json"),
                "{\"services\": [{\"name\": \"Existing\", \"port\": " + freePort() + ", \"rootDir\": \"existing\"}]}");
        runner = new WireMockStudioRunner();
        // The management port is 0 here too; send later reads the real port from
        // management.getPort().
        runner.run("--services-file", dir.resolve("services.json").toString(), "--management-port", "0", "--disable-banner");
        // Config.fromUrl aims the generated client at the local server over plain HTTP.
        api = new CoreV1Api(Config.fromUrl("http://localhost:" + cluster.getPort()));
        // Every test works in the default namespace, the only one KubernetesService is given here.
        kubernetesService = new KubernetesService(new KubernetesJavaApi(api), runner, namespace("default"));
        management = new ManagementServer(runner, kubernetesService, 0);
        management.start();
    }

    @AfterEach
    void stop() {
        // Shutdown runs in reverse of start, so the management server stops before the runner and
        // the Kubernetes API server it depends on.
        management.stop();
        runner.stop();
        cluster.stop();
    }

    @Test
    void listsServicesWithoutPrivateOnesAndItsOwnAndTypesCreatedOnesAsWireMock() throws Exception {
        // Creating through KubernetesService is what makes stubbed come back typed wiremock in the
        // listing below.
        kubernetesService.createNewService(serviceName("stubbed"), port(8001));
        // An ExternalName service has no ports and no selector
        api.createNamespacedService("default", new V1Service().metadata(new V1ObjectMeta().name("search"))
                .spec(new V1ServiceSpec().type("ExternalName").externalName("search.example.com")), null, null, null);

        // The expected order follows creation order on the API server (the two seeded services,
        // then stubbed, then search), and each id joins namespace and name with a double dash;
        // none is mocked and none carries a mock API id.
        assertEquals(List.of(
                new ClusterService("default--orders", "orders", "default", null, false, kubernetes),
                new ClusterService("default--payments", "payments", "default", null, false, kubernetes),
                new ClusterService("default--stubbed", "stubbed", "default", null, false, wiremock),
                new ClusterService("default--search", "search", "default", null, false, kubernetes)
        ), kubernetesService.getAllServices().clusterServices);
    }

    @Test
    void mockingPointsServiceAtMockApiThatProxiesToPrivateService() throws Exception {
        // The first call turns mocking on for orders; the second call below repeats it.
        setMocked(true);
        // Mocking again must not record the mock's selector and port as the originals
        HttpResponse<String> response = setMocked(true);

        // Mocking copies the original selector app=orders and target port 8080 into a private
        // service, and they must still be there after the second call.
        V1Service privateService = read("wiremock-org-private-orders");
        assertEquals(Map.of("app", "orders"), privateService.getSpec().getSelector());
        assertEquals(new IntOrString(8080), privateService.getSpec().getPorts().get(0).getTargetPort());

        RunningService mockApi = mockApi("orders");
        List<StubMapping> stubs = mockApi.getAdmin().listAllStubMappings().getMappings();
        // Exactly one stub after two mocking calls, and it proxies to the private service by its
        // in-cluster name.
        assertEquals(1, stubs.size());
        assertEquals("http://wiremock-org-private-orders", stubs.get(0).getResponse().getProxyBaseUrl());

        V1Service service = read("orders");
        // Map.copyOf turns the constant into a plain immutable Map, so equals compares only the
        // entries whatever map type the constant is.
        assertEquals(Map.copyOf(WIREMOCK_STUDIO_SELECTOR), service.getSpec().getSelector());
        assertEquals(new IntOrString(mockApi.getPort()), service.getSpec().getPorts().get(0).getTargetPort());
        // The originals are saved as annotations keyed by the service port (80) and by the
        // selector key (app), next to the team annotation the service already had.
        assertEquals(Map.of(
                "team", "shop",
                "wiremock.org/original-service-port-80", "8080",
                "wiremock.org/original-service-selector-app", "orders"
        ), service.getMetadata().getAnnotations());

        ClusterService expected = new ClusterService("default--orders", "orders", "default", mockApi.getId(), true, kubernetes);
        assertEquals(expected, Json.read(response.body(), ClusterService.One.class).clusterService);
        // The private service made for orders is left out of the listing
        HttpResponse<String> listing = send("GET", "/api/v1/cluster-services", null);
        // Only orders and payments are listed because this test creates no other services; orders
        // now shows as mocked and links to its mock API.
        assertEquals(List.of(expected, new ClusterService("default--payments", "payments", "default", null, false, kubernetes)),
                Json.read(listing.body(), ClusterService.Many.class).clusterServices);
        // The link to the mock API uses its hash id, not the full id.
        assertEquals("/api/v1/mock-apis/" + mockApi.getId().getHashId(),
                Json.node(listing.body()).at("/clusterServices/0/links/mockApi").textValue());
    }

    @Test
    void restoringBringsBackSelectorAndTargetPortAndDropsMockMarkers() throws Exception {
        setMocked(true);
        HttpResponse<String> response = setMocked(false);

        V1Service service = read("orders");
        // Restoring reads the saved annotations back, so the selector and target port return to
        // their values before mocking, the annotations shrink to the team one again, and the
        // labels stay as they were.
        assertEquals(Map.of("app", "orders"), service.getSpec().getSelector());
        assertEquals(new IntOrString(8080), service.getSpec().getPorts().get(0).getTargetPort());
        assertEquals(Map.of("team", "shop"), service.getMetadata().getAnnotations());
        assertEquals(Map.of("app", "orders"), service.getMetadata().getLabels());
        assertFalse(Json.read(response.body(), ClusterService.One.class).clusterService.isMocked());
    }

    @Test
    void newMockApiGetsClusterServiceAndClusterDomainNames() throws Exception {
        int port = freePort();
        // The port comes from freePort so the new mock API can bind it; 201 confirms the mock API
        // was created.
        HttpResponse<String> created = send("POST", "/api/v1/mock-apis", "{\"mockApi\": {\"name\": \"inventory\", \"port\": " + port + "}}");
        assertEquals(201, created.statusCode(), created.body());

        V1Service service = read("inventory");
        assertEquals(Map.copyOf(WIREMOCK_STUDIO_SELECTOR), service.getSpec().getSelector());
        // The cluster service for a new mock API listens on port 80 and forwards to the mock API's
        // own port.
        assertEquals(80, service.getSpec().getPorts().get(0).getPort());
        assertEquals(new IntOrString(port), service.getSpec().getPorts().get(0).getTargetPort());

        String id = Json.node(created.body()).at("/mockApi/id").asText();
        // Domain names are read back from the management API by the id from the create response.
        JsonNode domainNames = Json.node(send("GET", "/api/v1/mock-apis/" + id, null).body()).at("/mockApi/domainNames");
        assertEquals("inventory.default", domainNames.get(0).get("domainName").asText());
        assertEquals("inventory", domainNames.get(1).get("domainName").asText());
        // JsonNode.get returns null past the end of an array, so this asserts that exactly two
        // names are listed: name.namespace first, then the bare name.
        assertNull(domainNames.get(2));
    }

    private HttpResponse<String> setMocked(boolean mocked) throws Exception {
        // The path id default--orders must match the namespace and name in the body; any status
        // other than 200 fails with the body as the message.
        HttpResponse<String> response = send("PUT", "/api/v1/cluster-services/default--orders",
                "{\"clusterService\": {\"name\": \"orders\", \"namespace\": \"default\", \"mocked\": " + mocked + "}}");
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    private V1Service read(String name) throws Exception {
        return api.readNamespacedService(name, "default", null);
    }

    private RunningService mockApi(String name) {
        // Matches on the mock API's name; orElseThrow fails the test if no mock API has that name.
        return runner.getRunningServices().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        // A null body is sent as an empty one, which is what the GET requests here use.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + management.getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws Exception {
        // The socket is closed on return, which frees the port for the mock API that is given it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
