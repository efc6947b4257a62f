/*
 * Holds a request body read from JSON and yields its bytes only in raw mode.
 */
package org.wiremock.studio.stubimport.postman;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.google.common.base.Charsets;

public class PostmanBody {
    private final String mode;
    private final String raw;

    public PostmanBody(@JsonProperty("mode") String mode,
                       @JsonProperty("raw") String raw) {
        this.mode = mode;
        this.raw = raw;
    }

    public byte[] asBytes() {
        // Any mode other than "raw", including a null mode, gives null bytes; a raw body is
        // encoded as UTF-8.
        return "raw".equals(mode) ? raw.getBytes(Charsets.UTF_8) : null;
    }
}
