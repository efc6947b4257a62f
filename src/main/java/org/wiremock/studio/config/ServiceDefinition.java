package org.wiremock.studio.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.wiremock.studio.system.Id;

import wiremock.com.fasterxml.jackson.annotation.JsonAnyGetter;
import wiremock.com.fasterxml.jackson.annotation.JsonAnySetter;
import wiremock.com.fasterxml.jackson.annotation.JsonAutoDetect;

import static wiremock.com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * One entry of services.json, a flat JSON object of parameters. "id" (a hash id) and "name" describe
 * the service; every other key is a WireMock command-line option in camel case, e.g. "rootDir".
 */
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class ServiceDefinition {

    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public Id getId() {
        return hasId() ? Id.of(parameters.get("id").toString()) : null;
    }

    public void setId(Id id) {
        parameters.put("id", id.getHashId());
    }

    public boolean hasId() {
        return parameters.get("id") != null;
    }

    public void assignId() {
        setId(Id.random());
    }

    public String getName() {
        return (String) parameters.get("name");
    }

    public void setName(String name) {
        parameters.put("name", name);
    }

    @JsonAnySetter
    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    /**
     * All parameters, id and name included, in the order they were read or set.
     */
    @JsonAnyGetter
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Integer getPort() {
        Object port = parameters.get("port");
        return port == null ? null : Integer.valueOf(port.toString());
    }

    public String getRootDir() {
        Object rootDir = parameters.get("rootDir");
        return rootDir == null ? null : rootDir.toString();
    }
}
