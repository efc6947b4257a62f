package org.wiremock.studio.stubs;

import com.github.tomakehurst.wiremock.admin.Router;
import com.github.tomakehurst.wiremock.admin.tasks.GetStubMappingTask;
import com.github.tomakehurst.wiremock.extension.AdminApiExtension;
import com.github.tomakehurst.wiremock.http.RequestMethod;

/**
 * Adds non-standard routes to the WireMock Admin API for additional stub mapping operations.
 */
public class EnhancedStubApiRoutes implements AdminApiExtension {

    @Override
    public void contributeAdminApiRoutes(Router router) {
        // This route accepts 'detail=summary' as well as the standard 'limit' and 'offset'
        // parameters.
        router.add(RequestMethod.GET, "/mocklab/mappings", EnhancedGetAllStubMappingsTask.class);
        router.add(RequestMethod.GET, "/mocklab/mappings/{id}", EnhancedGetStubMappingTask.class);
    }

    @Override
    public String getName() {
        // Name under which WireMock registers this extension.
        return "enhanced-stub-api";
    }

    // Distinct task class for the enhanced single stub mapping route.
    public static class EnhancedGetStubMappingTask extends GetStubMappingTask {}
}
