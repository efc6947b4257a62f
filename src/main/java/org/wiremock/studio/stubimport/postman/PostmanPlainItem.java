/*
 * A single request entry with its saved example responses, read from JSON; the importer turns each
 * response into one stub.
 */
package org.wiremock.studio.stubimport.postman;

import java.util.List;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

public class PostmanPlainItem extends PostmanItem {
    private final String name;
    private final PostmanRequest request;
    private final List<PostmanResponse> responses;

    public PostmanPlainItem(@JsonProperty("name") String name,
                            @JsonProperty("request") PostmanRequest request,
                            @JsonProperty("response") List<PostmanResponse> responses) {
        this.name = name;
        // Without a URL on the item's own request, fall back to the first response's original request
        this.request = request.isAbsent() && !responses.isEmpty() ? responses.get(0).getOriginalRequest() : request;
        this.responses = responses;
    }

    public String getName() {
        return name;
    }

    public PostmanRequest getRequest() {
        return request;
    }

    /**
     * The list may be empty; the importer then substitutes one default 200 response.
     */
    public List<PostmanResponse> getResponses() {
        return responses;
    }
}
