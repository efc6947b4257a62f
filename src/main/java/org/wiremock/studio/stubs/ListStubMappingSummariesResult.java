/*
 * Paged JSON result holding stub mapping summaries under 'mappings' plus pagination 'meta'. It is
 * built either from a LimitAndOffsetPaginator or by Jackson from those two properties.
 */
package org.wiremock.studio.stubs;

import com.github.tomakehurst.wiremock.admin.LimitAndOffsetPaginator;
import com.github.tomakehurst.wiremock.admin.model.PaginatedResult;

import java.util.List;

import wiremock.com.fasterxml.jackson.annotation.JsonCreator;
import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

public class ListStubMappingSummariesResult extends PaginatedResult<StubMappingSummary> {

    @JsonCreator
    public ListStubMappingSummariesResult(
            @JsonProperty("mappings") List<StubMappingSummary> mappings,
            @JsonProperty("meta") PaginatedResult.Meta meta) {
        super(mappings, meta);
    }

    public ListStubMappingSummariesResult(LimitAndOffsetPaginator<StubMappingSummary> paginator) {
        super(paginator);
    }

    /**
     * Exposes the selected page under the same 'mappings' name the Jackson creator reads, so
     * written and read JSON share one shape.
     */
    public List<StubMappingSummary> getMappings() {
        return select();
    }
}
