/*
 * A saved example response whose status, headers and body become a WireMock LoggedResponse, which
 * the importer turns into a stub's response definition. The body is held as text and converted to
 * base64 bytes on the way out.
 */
package org.wiremock.studio.stubimport.postman;

import com.github.tomakehurst.wiremock.common.Encoding;
import com.github.tomakehurst.wiremock.common.Gzip;
import com.github.tomakehurst.wiremock.http.LoggedResponse;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.google.common.base.Charsets;
import wiremock.com.google.common.base.MoreObjects;

public class PostmanResponse {
    private final String name;
    private final PostmanRequest originalRequest;
    private final int code;
    private final List<PostmanHeader> headers;
    private final String body;

    public PostmanResponse(@JsonProperty("name") String name,
                           @JsonProperty("originalRequest") PostmanRequest originalRequest,
                           @JsonProperty("code") int code,
                           @JsonProperty("header") List<PostmanHeader> headers,
                           @JsonProperty("body") String body) {
        this.name = name;
        this.originalRequest = originalRequest;
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public PostmanRequest getOriginalRequest() {
        return originalRequest;
    }

    public LoggedResponse toLoggedResponse() {
        return new LoggedResponse(
            code,
            PostmanHeader.toHttpHeaders(headers),
            preprocessBody(),
            null,
            null
        );
    }

    /**
     * Returns null when there is no body; otherwise it takes the UTF-8 bytes, gzips them first
     * when gzip is declared, and encodes the result as base64.
     */
    private String preprocessBody() {
        if (body != null) {
            byte[] bytes = body.getBytes(Charsets.UTF_8);

            // A null header list is treated as empty, so the header search below cannot fail on
            // it.
            List<PostmanHeader> headerList = MoreObjects.firstNonNull(headers, Collections.emptyList());
            // Only the first Content-Encoding header, matched case-insensitively, is checked;
            // because contains is used, a value such as "gzip, br" still counts as gzip.
            Optional<PostmanHeader> maybeContentEncodingHeader = headerList.stream()
                .filter(header -> header.getKey().equalsIgnoreCase("Content-Encoding"))
                .findFirst();

            // Re-compress the plain body so it matches the declared gzip encoding
            if (maybeContentEncodingHeader.isPresent() &&
                maybeContentEncodingHeader.get().getValue().contains("gzip")) {
                bytes = Gzip.gzip(bytes);
            }

            // Base64 lets the gzipped binary bytes travel inside a String.
            return Encoding.encodeBase64(bytes);
        }
        return null;
    }
}
