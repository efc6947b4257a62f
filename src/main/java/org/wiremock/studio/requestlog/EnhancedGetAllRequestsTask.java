/*
 * Admin task that returns the request journal as JSON, paged by a date-aware paginator. It reads
 * every serve event from the admin. With detail=summary it reduces each event to a
 * ServeEventSummary. It then wraps every item through DatedWrapper.create and hands the list, with
 * the journal-disabled flag, to GetDatedEventsResult.
 */
package org.wiremock.studio.requestlog;

import com.github.tomakehurst.wiremock.admin.AdminTask;
import com.github.tomakehurst.wiremock.admin.model.GetServeEventsResult;
import com.github.tomakehurst.wiremock.admin.model.PathParams;
import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.github.tomakehurst.wiremock.stubbing.ServeEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.wiremock.studio.system.Dated;
import org.wiremock.studio.system.DatedWrapper;
import org.wiremock.studio.system.LimitAndSinceDatePaginator;

public class EnhancedGetAllRequestsTask implements AdminTask {

    @Override
    public ResponseDefinition execute(Admin admin, Request request, PathParams pathParams) {
        GetServeEventsResult serveEventsResult = admin.getServeEvents();
        List<ServeEvent> fullServeEvents = serveEventsResult.getServeEvents();

        // detail=summary returns compact summaries instead of full serve events
        boolean summary = request.queryParameter("detail").containsValue("summary");
        // The two branches hold different element types, ServeEventSummary or the full ServeEvent,
        // so the list is typed List<?>.
        List<?> eventsToReturn = summary
            ? fullServeEvents.stream().map(ServeEventSummary::from).collect(Collectors.toList())
            : fullServeEvents;

        // Wrapping gives both element types the Dated form that GetDatedEventsResult requires of
        // its items.
        List<? extends DatedWrapper<?>> events = eventsToReturn.stream().map(DatedWrapper::create).collect(Collectors.toList());
        // The paginator takes its parameters from the incoming request. The journal-disabled flag
        // comes straight from the admin's result.
        GetDatedEventsResult<? extends Dated> result = new GetDatedEventsResult<>(
            LimitAndSinceDatePaginator.fromRequest(events, request),
            serveEventsResult.isRequestJournalDisabled()
        );

        // Every call answers 200 with a JSON body, including when the page is empty.
        return ResponseDefinitionBuilder.responseDefinition()
            .withStatus(200)
            .withBody(Json.write(result))
            .withHeader("Content-Type", "application/json")
            .build();
    }
}
