/*
 * Registers the three scenario routes on the admin router. Each read task gets the mock API id
 * passed to this constructor, so its responses carry that id. The reset route needs no id.
 */
package org.wiremock.studio.scenarios;

import com.github.tomakehurst.wiremock.admin.Router;
import com.github.tomakehurst.wiremock.extension.AdminApiExtension;
import com.github.tomakehurst.wiremock.http.RequestMethod;

import org.wiremock.studio.system.Id;

public class ScenariosApiExtension implements AdminApiExtension {

    private final Id mockApiId;

    public ScenariosApiExtension(Id mockApiId) {
        this.mockApiId = mockApiId;
    }

    @Override
    public void contributeAdminApiRoutes(Router router) {
        router.add(RequestMethod.GET, "/mocklab/scenarios", new GetAllScenariosAdminTask(mockApiId));
        router.add(RequestMethod.GET, "/mocklab/scenarios/{scenarioId}", new GetSingleScenarioAdminTask(mockApiId));
        router.add(RequestMethod.POST, "/mocklab/scenarios/reset", new ResetAllScenariosAdminTask());
    }

    @Override
    public String getName() {
        // The name under which WireMock identifies this extension.
        return "scenario-apis";
    }
}
