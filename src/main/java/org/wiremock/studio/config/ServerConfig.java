/*
 * Jackson builds it through the annotated constructor, and the list is kept as given, so it is
 * null when the key is missing.
 */
package org.wiremock.studio.config;

import java.util.List;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The whole of a services.json file: {"services": [...]}.
 */
public class ServerConfig {
    private final List<ServiceDefinition> services;

    public ServerConfig(@JsonProperty("services") List<ServiceDefinition> services) {
        this.services = services;
    }

    public List<ServiceDefinition> getServices() {
        return services;
    }
}
