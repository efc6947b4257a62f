/*
 * Answers an admin request by reading every scenario the server holds and copying each one into an
 * EnhancedScenario. Each copy also carries the mock API id given at construction. The list is then
 * wrapped in an EnhancedScenariosResult and returned as a 200 JSON body. The id is fixed for each
 * task instance, so every response from this task is stamped with the same id.
 */
package org.wiremock.studio.scenarios;

import com.github.tomakehurst.wiremock.admin.AdminTask;
import com.github.tomakehurst.wiremock.admin.model.PathParams;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

import java.util.List;
import java.util.stream.Collectors;

import org.wiremock.studio.system.Id;

public class GetAllScenariosAdminTask implements AdminTask {

    private final Id mockApiId;

    public GetAllScenariosAdminTask(Id mockApiId) {
        this.mockApiId = mockApiId;
    }

    @Override
    public ResponseDefinition execute(
            Admin admin, Request request, PathParams pathParams) {
        // The order follows the list the Admin returns. When there are no scenarios, the response
        // holds an empty scenarios array rather than an error.
        final List<EnhancedScenario> enhancedScenarios =
                admin.getAllScenarios()
                        .getScenarios()
                        .stream()
                        .map(scenario -> new EnhancedScenario(
                                        scenario.getId(),
                                        scenario.getName(),
                                        scenario.getState(),
                                        scenario.getPossibleStates(),
                                        scenario.getMappings(),
                                        mockApiId
                                )
                        )
                        .collect(Collectors.toList());

        final EnhancedScenariosResult result = new EnhancedScenariosResult(enhancedScenarios);

        return ResponseDefinition.okForJson(result);
    }
}
