/*
 * Serves a GET Admin API request with every stub mapping, paged by limit and offset from the query
 * string and written as JSON. When a 'detail' value of 'summary' is present, each mapping is first
 * reduced to a StubMappingSummary and wrapped in ListStubMappingSummariesResult. Otherwise the
 * full mappings go into the standard ListStubMappingsResult.
 */
package org.wiremock.studio.stubs;

import com.github.tomakehurst.wiremock.admin.AdminTask;
import com.github.tomakehurst.wiremock.admin.LimitAndOffsetPaginator;
import com.github.tomakehurst.wiremock.admin.model.ListStubMappingsResult;
import com.github.tomakehurst.wiremock.admin.model.PathParams;
import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Returns a paginated list of stub mappings as stub mapping summaries if the value of 'detail' in the query string
 * is 'summary', otherwise as the full stub mapping models.
 */
public class EnhancedGetAllStubMappingsTask implements AdminTask {

    @Override
    public ResponseDefinition execute(Admin admin, Request request, PathParams pathParams) {
        // True if any 'detail' value is 'summary', so ?detail=summary&detail=full still yields
        // summaries.
        var summary = request.queryParameter("detail").containsValue("summary");
        var fullStubMappings = admin.listAllStubMappings().getMappings();
        final Object result;

        if (summary) {
            // Every mapping is summarised before paging, so the work grows with the total count
            // rather than the page size.
            var mappingSummaries = fullStubMappings
                    .stream()
                    .map(StubMappingSummary::from)
                    .collect(Collectors.toList());

            result = new ListStubMappingSummariesResult(LimitAndOffsetPaginator.fromRequest(mappingSummaries, request));
        } else {
            result = new ListStubMappingsResult(LimitAndOffsetPaginator.fromRequest(fullStubMappings, request));
        }

        return ResponseDefinitionBuilder.jsonResponse(result);
    }
}
