/*
 * Reduces a stub mapping to its id, for use in serve event summaries.
 */
package org.wiremock.studio.requestlog;

import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import java.util.UUID;

public class StubMappingSummary {
    private final UUID id;

    public StubMappingSummary(UUID id) {
        this.id = id;
    }

    /**
     * Returns null rather than an empty summary when no stub was given, as happens for unmatched
     * requests.
     */
    public static StubMappingSummary from(StubMapping stubMapping) {
        return stubMapping != null ? new StubMappingSummary(stubMapping.getId()) : null;
    }

    public UUID getId() {
        return id;
    }
}
