/*
 * Page-of-events response whose items must be Dated. It serialises its list under the JSON key
 * "requests" and carries a flag saying whether the request journal is disabled.
 */
package org.wiremock.studio.requestlog;

import com.github.tomakehurst.wiremock.admin.Paginator;
import com.github.tomakehurst.wiremock.admin.model.PaginatedResult;
import com.github.tomakehurst.wiremock.admin.model.RequestJournalDependentResult;

import java.util.List;

import org.wiremock.studio.system.Dated;

import wiremock.com.fasterxml.jackson.annotation.JsonCreator;
import wiremock.com.fasterxml.jackson.annotation.JsonIgnore;
import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

public class GetDatedEventsResult<T extends Dated> extends RequestJournalDependentResult<T> {

    /**
     * Deserialisation path: reads an already built page, with its "requests" list and "meta"
     * block, back from JSON.
     */
    @JsonCreator
    public GetDatedEventsResult(
        @JsonProperty("requests") List<T> source,
        @JsonProperty("meta") PaginatedResult.Meta meta,
        @JsonProperty("requestJournalDisabled") boolean requestJournalDisabled
    ) {
        super(source, meta, requestJournalDisabled);
    }

    /**
     * Builds the page from a paginator; the base class performs the selection.
     */
    public GetDatedEventsResult(Paginator<T> paginator, boolean requestJournalDisabled) {
        super(paginator, requestJournalDisabled);
    }

    public static GetDatedEventsResult<? extends Dated> requestJournalEnabled(Paginator<? extends Dated> paginator) {
        return new GetDatedEventsResult<>(paginator, false);
    }

    public static GetDatedEventsResult<? extends Dated> requestJournalDisabled(Paginator<? extends Dated> paginator) {
        return new GetDatedEventsResult<>(paginator, true);
    }

    /**
     * Exposes the page as the "requests" property. getServeEvents below is ignored by Jackson, so
     * the list is written only once.
     */
    public List<T> getRequests() {
        return getServeEvents();
    }

    @JsonIgnore
    public List<T> getServeEvents() {
        return select();
    }
}
