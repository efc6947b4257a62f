/*
 * Handles the mock API endpoints for listing, fetching one, creating and removing, turning
 * services from ServiceControl into MockApi values. toMockApi picks the domain names: it uses the
 * cluster service when a Kubernetes service is configured and a matching cluster service is found,
 * and a localhost address otherwise. Creation first registers the service with ServiceControl and
 * then, when Kubernetes is configured, creates a cluster service from the new name and port.
 */
package org.wiremock.studio.api;

import io.javalin.http.Context;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.wiremock.studio.RunningService;
import org.wiremock.studio.ServiceControl;
import org.wiremock.studio.config.ServiceDefinition;
import org.wiremock.studio.kubernetes.KubernetesService;
import org.wiremock.studio.kubernetes.model.ExistingService;
import org.wiremock.studio.kubernetes.model.Port;
import org.wiremock.studio.kubernetes.model.ServiceName;
import org.wiremock.studio.system.Id;

public class MockApisController {
    private final ServiceControl serviceControl;
    /**
     * Null means there is no cluster: toMockApi then always falls back to localhost, and
     * createNewMockApi skips the cluster step.
     */
    @Nullable
    private final KubernetesService kubernetesService;

    public MockApisController(
            ServiceControl serviceControl,
            @Nullable KubernetesService kubernetesService)
    {
        this.serviceControl = serviceControl;
        this.kubernetesService = kubernetesService;
    }

    public void getAllMockApis(Context ctx) {
        List<MockApi> mockApiList = serviceControl.getRunningServices().stream()
                .map(this::toMockApi)
                .collect(Collectors.toList());
        MockApi.Many mockApis = new MockApi.Many(mockApiList);
        ctx.json(mockApis);
    }

    /**
     * Matches the id path parameter against running services and answers 404 with body {} when
     * none matches; if ids repeat, the first match wins.
     */
    public void getSingleMockApi(Context ctx) {
        Id mockApiId = Id.of(ctx.pathParam("id"));
        serviceControl
                .getRunningServices()
                .stream()
                .filter(runningService -> runningService.getId().equals(mockApiId))
                .findFirst()
                .map(this::toMockApi)
                .ifPresentOrElse(
                        mockApi -> ctx.json(new MockApi.One(mockApi)),
                        () -> {
                            ctx.status(404);
                            ctx.result("{}");
                        }
                );
    }

    @NotNull
    private MockApi toMockApi(RunningService runningService) {
        // A configured Kubernetes service that has no cluster service under this name also leads
        // to the localhost branch.
        Optional<ExistingService> clusterService = kubernetesService == null ?
                Optional.empty() :
                kubernetesService.getServiceByName(ServiceName.serviceName(runningService.getName()));

        final List<MockApi.DomainNameDetails> domainNames;
        if (clusterService.isPresent()) {
            ExistingService service = clusterService.get();
            domainNames = Stream.concat(
                    service.ingressUrls().stream()
                            .map(MockApi.DomainNameDetails::new),
                    Stream.of(
                            new MockApi.DomainNameDetails(service.name() + "." + service.namespace()),
                            new MockApi.DomainNameDetails(service.name().toString())
                    )
            ).collect(Collectors.toList());
        } else {
            domainNames = List.of(new MockApi.DomainNameDetails("localhost:" + runningService.getPort()));
        }

        return new MockApi(runningService.getId(), runningService.getName(), domainNames);
    }

    public void createNewMockApi(Context ctx) {
        NewMockApiRequest newMockApiRequest = ctx.bodyAsClass(NewMockApiRequest.class);
        ServiceDefinition newService = serviceControl.createService(newMockApiRequest);
        // The response always lists only the localhost address, even when a cluster service is
        // created just after.
        MockApi.One newMockApi = new MockApi.One(new MockApi(
                newService.getId(),
                newService.getName(),
                List.of(new MockApi.DomainNameDetails("localhost:" + newService.getPort()))));
        if (kubernetesService != null) {
            kubernetesService.createNewService(ServiceName.serviceName(newService.getName()), Port.port(newService.getPort()));
        }
        ctx.status(201).json(newMockApi);
    }

    public void removeMockApi(Context ctx) {
        Id mockApiId = Id.of(ctx.pathParam("id"));
        serviceControl.removeService(mockApiId);
        // Sends 200 with {} once removeService returns; it does not first check that the id
        // exists.
        ctx.status(200).result("{}");
    }
}
