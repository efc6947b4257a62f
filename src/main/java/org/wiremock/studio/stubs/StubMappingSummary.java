/*
 * Lightweight view of a stub mapping that keeps its id and name and swaps the request and response
 * for their summary forms. Instances come only from the from factory, because the constructor is
 * private.
 */
package org.wiremock.studio.stubs;

import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import java.util.UUID;

public class StubMappingSummary {

    /**
     * Builds both nested summaries eagerly from the mapping's request pattern and response
     * definition.
     */
    public static StubMappingSummary from(StubMapping stubMapping) {
        return new StubMappingSummary(
            stubMapping.getId(),
            stubMapping.getName(),
            RequestPatternSummary.from(stubMapping.getRequest()),
            ResponseDefinitionSummary.from(stubMapping.getResponse())
        );
    }

    private final UUID id;
    private final String name;
    private final RequestPatternSummary request;
    private final ResponseDefinitionSummary response;

    private StubMappingSummary(UUID id, String name, RequestPatternSummary request, ResponseDefinitionSummary response) {
        this.id = id;
        this.name = name;
        this.request = request;
        this.response = response;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RequestPatternSummary getRequest() {
        return request;
    }

    public ResponseDefinitionSummary getResponse() {
        return response;
    }
}
