package org.wiremock.studio.requestlog;

import com.github.tomakehurst.wiremock.common.Timing;
import com.github.tomakehurst.wiremock.stubbing.ServeEvent;

import java.util.Date;
import java.util.UUID;

import wiremock.com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Compact form of a serve event that keeps its id, request and response summaries, match flag,
 * matched stub id and timing, while dropping bodies and headers. The full event is not retained.
 */
public class ServeEventSummary {
    private final UUID id;
    private final Date loggedDate;
    private final RequestSummary request;
    private final ResponseSummary response;
    private final boolean wasMatched;
    private final StubMappingSummary stubMapping;
    private final Timing timing;

    /**
     * The logged date comes from the request, not from the serve event itself. An unmatched event
     * gets a null stubMapping, because StubMappingSummary.from maps null to null.
     */
    public static ServeEventSummary from(ServeEvent serveEvent) {
        return new ServeEventSummary(
            serveEvent.getId(),
            serveEvent.getRequest().getLoggedDate(),
            RequestSummary.from(serveEvent.getRequest()),
            ResponseSummary.from(serveEvent.getResponse()),
            serveEvent.getWasMatched(),
            StubMappingSummary.from(serveEvent.getStubMapping()),
            serveEvent.getTiming()
        );
    }

    public ServeEventSummary(UUID id, Date loggedDate, RequestSummary request, ResponseSummary response, boolean wasMatched, StubMappingSummary stubMapping, Timing timing) {
        this.id = id;
        this.loggedDate = loggedDate;
        this.request = request;
        this.response = response;
        this.wasMatched = wasMatched;
        this.stubMapping = stubMapping;
        this.timing = timing;
    }

    public UUID getId() {
        return id;
    }

    public RequestSummary getRequest() {
        return request;
    }

    public ResponseSummary getResponse() {
        return response;
    }

    /**
     * The getter name makes Jackson write the property as "wasMatched".
     */
    public boolean isWasMatched() {
        return wasMatched;
    }

    public StubMappingSummary getStubMapping() {
        return stubMapping;
    }

    public Timing getTiming() {
        return timing;
    }

    /**
     * Hidden from JSON, since the request summary already carries the date. It stays readable from
     * Java code.
     */
    @JsonIgnore
    public Date getLoggedDate() {
        return loggedDate;
    }
}
