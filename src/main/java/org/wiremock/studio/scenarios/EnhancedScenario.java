/*
 * Read-only holder pairing a WireMock scenario's id, name, current state, possible states and stub
 * mappings with the Id of its mock API. The fields are final but the two sets are stored and
 * returned as passed, so a caller's later changes to them show through the getters.
 */
package org.wiremock.studio.scenarios;

import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import java.util.Set;
import java.util.UUID;

import org.wiremock.studio.system.Id;

/**
 * A WireMock scenario plus the id of the mock API it belongs to.
 */
public class EnhancedScenario {

    private final UUID id;
    private final String name;
    private final String state;
    private final Set<String> possibleStates;
    private final Set<StubMapping> mappings;
    /**
     * The mock API's Id, a different type from the scenario's own UUID.
     */
    private final Id mockApiId;

    public EnhancedScenario(UUID id, String name, String state, Set<String> possibleStates, Set<StubMapping> mappings, Id mockApiId) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.possibleStates = possibleStates;
        this.mappings = mappings;
        this.mockApiId = mockApiId;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public Set<String> getPossibleStates() {
        return possibleStates;
    }

    public Set<StubMapping> getMappings() {
        return mappings;
    }

    public Id getMockApiId() {
        return mockApiId;
    }
}
