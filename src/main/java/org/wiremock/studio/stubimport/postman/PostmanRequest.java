/*
 * A request as stored in a collection, converted into a WireMock LoggedRequest so the recording
 * transformer can build a matching request pattern from it.
 */
package org.wiremock.studio.stubimport.postman;

import com.github.tomakehurst.wiremock.http.RequestMethod;
import com.github.tomakehurst.wiremock.verification.LoggedRequest;

import java.util.Date;
import java.util.List;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

public class PostmanRequest {
    private final String method;
    private final List<PostmanHeader> headers;
    private final PostmanUrl url;
    private final PostmanBody body;

    public PostmanRequest(@JsonProperty("method") String method,
                          @JsonProperty("header") List<PostmanHeader> headers,
                          @JsonProperty("url") PostmanUrl url,
                          @JsonProperty("body") PostmanBody body) {
        this.method = method;
        this.headers = headers;
        this.url = url;
        this.body = body;
    }

    /**
     * A request counts as absent when it has no URL, whatever its method, headers or body.
     */
    public boolean isAbsent() {
        return url == null;
    }

    public LoggedRequest toLoggedRequest() {
        // The path and query become the URL and the raw text becomes the absolute URL; the client
        // IP is blank and the logged time is now. A null body, or a body in a mode other than raw,
        // gives null bytes.
        return new LoggedRequest(
            url.getPathAndQuery(),
            url.getRaw(),
            RequestMethod.fromString(method),
            "",
            PostmanHeader.toHttpHeaders(headers),
            null,
            false,
            new Date(),
            body != null ? body.asBytes() : null,
            null
        );
    }
}
