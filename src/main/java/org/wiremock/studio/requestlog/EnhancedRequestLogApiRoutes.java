/*
 * Admin API extension that adds three request-log routes under /mocklab/requests. They list the
 * journal with the enhanced task, clear it, and fetch one serve event by id.
 */
package org.wiremock.studio.requestlog;

import com.github.tomakehurst.wiremock.admin.Router;
import com.github.tomakehurst.wiremock.admin.tasks.GetServedStubTask;
import com.github.tomakehurst.wiremock.admin.tasks.ResetRequestsTask;
import com.github.tomakehurst.wiremock.extension.AdminApiExtension;
import com.github.tomakehurst.wiremock.http.RequestMethod;

public class EnhancedRequestLogApiRoutes implements AdminApiExtension {

    @Override
    public void contributeAdminApiRoutes(Router router) {
        router.add(RequestMethod.GET, "/mocklab/requests", EnhancedGetAllRequestsTask.class);
        router.add(RequestMethod.DELETE, "/mocklab/requests", EnhancedResetServeEventsTask.class);
        router.add(RequestMethod.GET, "/mocklab/requests/{id}", EnhancedGetServeEventTask.class);
    }

    @Override
    public String getName() {
        // The name under which this extension registers with the admin API.
        return "enhanced-request-log";
    }

    /**
     * Adds no behaviour; the DELETE route runs the inherited journal reset logic.
     */
    public static class EnhancedResetServeEventsTask extends ResetRequestsTask {
    }

    /**
     * Adds no behaviour; the GET-by-id route runs the inherited single serve event lookup.
     */
    public static class EnhancedGetServeEventTask extends GetServedStubTask { }
}
