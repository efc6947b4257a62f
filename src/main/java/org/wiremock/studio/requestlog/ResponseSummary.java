/*
 * Response summary reduced to the HTTP status code of a logged response.
 */
package org.wiremock.studio.requestlog;

import com.github.tomakehurst.wiremock.http.LoggedResponse;

public class ResponseSummary {
    private final int status;

    public ResponseSummary(int status) {
        this.status = status;
    }

    public static ResponseSummary from(LoggedResponse response) {
        return new ResponseSummary(response.getStatus());
    }

    public int getStatus() {
        return status;
    }
}
