/*
 * Wraps one enhanced scenario so that the JSON body is an object with a single scenario field.
 */
package org.wiremock.studio.scenarios;

public class SingleEnhancedScenarioResult {

    private final EnhancedScenario scenario;

    public SingleEnhancedScenarioResult(EnhancedScenario scenario) {
        this.scenario = scenario;
    }

    public EnhancedScenario getScenario() {
        return scenario;
    }
}
