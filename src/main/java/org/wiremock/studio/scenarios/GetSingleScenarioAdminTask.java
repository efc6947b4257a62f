/*
 * Finds one scenario by the UUID in the scenarioId path parameter by scanning every scenario the
 * server holds. It returns that scenario as an EnhancedScenario, tagged with this task's mock API
 * id, inside a SingleEnhancedScenarioResult. When no id matches, the response is a 404.
 */
package org.wiremock.studio.scenarios;

import com.github.tomakehurst.wiremock.admin.AdminTask;
import com.github.tomakehurst.wiremock.admin.model.PathParams;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

import java.util.UUID;

import org.wiremock.studio.system.Id;

public class GetSingleScenarioAdminTask implements AdminTask {

    private final Id mockApiId;

    public GetSingleScenarioAdminTask(Id mockApiId) {
        this.mockApiId = mockApiId;
    }

    @Override
    public ResponseDefinition execute(
            Admin admin, Request request, PathParams pathParams) {
        // A path value that is not in UUID form makes UUID.fromString throw
        // IllegalArgumentException before any lookup happens, so the not-found branch is not
        // reached for such input.
        final UUID scenarioId =
                UUID.fromString(pathParams.get("scenarioId"));

        // This is a linear scan. findFirst keeps only the first scenario whose id is equal, so any
        // later scenarios with the same id are ignored.
        return admin.getAllScenarios()
                .getScenarios()
                .stream()
                .filter(scenario -> scenario.getId().equals(scenarioId))
                .findFirst()
                .map(scenario -> {
                    final EnhancedScenario enhancedScenario =
                            new EnhancedScenario(
                                    scenario.getId(),
                                    scenario.getName(),
                                    scenario.getState(),
                                    scenario.getPossibleStates(),
                                    scenario.getMappings(),
                                    mockApiId
                            );
                    return ResponseDefinition.okForJson(new SingleEnhancedScenarioResult(enhancedScenario));
                })
                .orElse(ResponseDefinition.notFound());
    }
}
