package org.wiremock.studio.api;

import wiremock.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeInfo;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The create body {"mockApi": {"name": "...", "port": 8001}}. Without a port the next free one
 * after the highest in use is taken.
 */
@JsonTypeInfo(
        include = JsonTypeInfo.As.WRAPPER_OBJECT,
        use = JsonTypeInfo.Id.NAME)
@JsonTypeName("mockApi")
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewMockApiRequest {
    private final String name;
    private final Integer port;

    public NewMockApiRequest(@JsonProperty("name") String name, @JsonProperty("port") Integer port) {
        this.name = name;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public Integer getPort() {
        return port;
    }
}
