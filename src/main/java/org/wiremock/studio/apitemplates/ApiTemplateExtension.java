/*
 * Adds a WireMock admin route so that a POST to /mocklab/mock-api-templates/load runs a new
 * LoadApiTemplateAdminTask, registered under the extension name mock-api-templates.
 */
package org.wiremock.studio.apitemplates;

import com.github.tomakehurst.wiremock.admin.Router;
import com.github.tomakehurst.wiremock.extension.AdminApiExtension;
import com.github.tomakehurst.wiremock.http.RequestMethod;

public class ApiTemplateExtension implements AdminApiExtension {
    @Override
    public void contributeAdminApiRoutes(Router router) {
        router.add(
                RequestMethod.POST,
                "/mocklab/mock-api-templates/load",
                new LoadApiTemplateAdminTask());
    }

    @Override
    public String getName() {
        return "mock-api-templates";
    }
}
