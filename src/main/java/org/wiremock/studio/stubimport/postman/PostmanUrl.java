/*
 * Holds a request URL read from JSON and extracts the part after the host.
 */
package org.wiremock.studio.stubimport.postman;

import java.net.URI;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

public class PostmanUrl {
    private final String raw;

    public PostmanUrl(@JsonProperty("raw") String raw) {
        this.raw = raw;
    }

    public String getRaw() {
        return raw;
    }

    public String getPathAndQuery() {
        URI uri = URI.create(raw);
        String pathAndQuery = uri.getRawPath();
        String rawQuery = uri.getRawQuery();

        if (rawQuery != null)
            pathAndQuery += "?" + rawQuery;

        return pathAndQuery;
    }
}
