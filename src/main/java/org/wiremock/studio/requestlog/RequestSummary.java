/*
 * Immutable request summary holding only the URL, HTTP method and logged date of a logged request.
 */
package org.wiremock.studio.requestlog;

import com.github.tomakehurst.wiremock.common.Dates;
import com.github.tomakehurst.wiremock.http.RequestMethod;
import com.github.tomakehurst.wiremock.verification.LoggedRequest;

import java.util.Date;

public class RequestSummary {
    private final String url;
    private final RequestMethod method;
    private final Date loggedDate;

    public RequestSummary(String url, RequestMethod method, Date loggedDate) {
        this.url = url;
        this.method = method;
        this.loggedDate = loggedDate;
    }

    /**
     * Copies the three fields as returned by the logged request; nothing is derived here.
     */
    public static RequestSummary from(LoggedRequest request) {
        return new RequestSummary(
            request.getUrl(),
            request.getMethod(),
            request.getLoggedDate()
        );
    }

    public String getUrl() {
        return url;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public Date getLoggedDate() {
        return loggedDate;
    }

    /**
     * Jackson exposes this getter next to getLoggedDate, so the JSON carries both the raw date and
     * a string formatted by Dates.format. The string is null when no date was logged.
     */
    public String getLoggedDateString() {
        return loggedDate != null ? Dates.format(loggedDate) : null;
    }
}
