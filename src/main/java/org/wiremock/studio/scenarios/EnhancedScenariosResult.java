/*
 * Wraps the list of enhanced scenarios so that the JSON body is an object with a single scenarios
 * field.
 */
package org.wiremock.studio.scenarios;

import java.util.List;

public class EnhancedScenariosResult {

    private final List<EnhancedScenario> scenarios;

    public EnhancedScenariosResult(List<EnhancedScenario> scenarios) {
        this.scenarios = scenarios;
    }

    public List<EnhancedScenario> getScenarios() {
        return scenarios;
    }
}
