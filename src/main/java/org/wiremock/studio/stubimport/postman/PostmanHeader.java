/*
 * Binds one Postman header's key and value from JSON, and converts a list of them into WireMock
 * HttpHeaders.
 */
package org.wiremock.studio.stubimport.postman;

import com.github.tomakehurst.wiremock.http.HttpHeader;
import com.github.tomakehurst.wiremock.http.HttpHeaders;

import java.util.List;
import java.util.stream.Collectors;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

public class PostmanHeader {
    private final String key;
    private final String value;

    public PostmanHeader(@JsonProperty("key") String key,
                         @JsonProperty("value") String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * A missing list means no headers; repeated keys become one header with several values.
     */
    public static HttpHeaders toHttpHeaders(List<PostmanHeader> headers) {
        if (headers == null) {
            return HttpHeaders.noHeaders();
        }
        // Each entry maps to one HttpHeader in list order, keys and values passed as they are; an
        // empty list gives headers with no entries, while null goes through noHeaders().
        return new HttpHeaders(headers.stream()
            .map(header -> new HttpHeader(header.getKey(), header.getValue()))
            .collect(Collectors.toList()));
    }
}
