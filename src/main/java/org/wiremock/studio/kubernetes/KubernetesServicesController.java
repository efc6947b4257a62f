/*
 * Javalin request handlers for listing and updating Kubernetes services. Each handler delegates to
 * the injected KubernetesService and writes the result back as JSON. The update handler first
 * builds the desired ClusterService from two sources: the request body's "clusterService" object
 * and the "id" path parameter.
 */
package org.wiremock.studio.kubernetes;

import io.javalin.http.Context;

import java.util.Map;
import java.util.Objects;

public class KubernetesServicesController {

    private final KubernetesService kubernetesService;

    public KubernetesServicesController(KubernetesService kubernetesService) {
        // The service is required at construction, so the handlers never need a null check.
        this.kubernetesService = Objects.requireNonNull(kubernetesService);
    }

    public void getAllServices(Context ctx) {
        ClusterService.Many clusterServices = kubernetesService.getAllServices();
        ctx.json(clusterServices);
    }

    public void updateService(Context ctx) {
        var desiredServiceState = getClusterService(ctx);
        ClusterService.One updatedService = kubernetesService.updateService(desiredServiceState);
        ctx.json(updatedService);
    }

    @SuppressWarnings("unchecked")
    private ClusterService getClusterService(Context ctx) {
        // The body must be a JSON object that contains a "clusterService" object. If that key is
        // missing, the map is null and the lookups below throw a NullPointerException.
        final Map<String, Object> clusterServiceMap = (Map<String, Object>) ctx.bodyAsClass(Map.class).get("clusterService");

        String id = ctx.pathParam("id");
        // Fields missing from the body become null, and the fourth constructor argument is always
        // passed as null.
        return new ClusterService(
                id,
                (String) clusterServiceMap.get("name"),
                (String) clusterServiceMap.get("namespace"),
                null,
                (Boolean) clusterServiceMap.get("mocked"),
                getType(clusterServiceMap)
        );
    }

    private ClusterServiceType getType(Map<String, Object> clusterServiceMap) {
        String type = (String) clusterServiceMap.get("type");
        // The text must match a ClusterServiceType constant name exactly, or valueOf throws
        // IllegalArgumentException. An absent type gives null instead of failing.
        return type != null ? ClusterServiceType.valueOf(type) : null;
    }
}
