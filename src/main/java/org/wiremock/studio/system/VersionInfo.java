/*
 * Build version details, loaded once into INSTANCE from config/versions.json on the classpath when
 * the class is initialised. Any failure to find or parse the file yields '(unknown)' for all three
 * values instead of an error.
 */
package org.wiremock.studio.system;

import com.github.tomakehurst.wiremock.common.Json;

import java.net.URL;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeInfo;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeName;
import wiremock.com.google.common.io.Resources;

/**
 * Jackson wraps the fields in an outer object keyed 'version', both when writing and when reading
 * the file.
 */
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonTypeName("version")
public class VersionInfo {

    public static final VersionInfo INSTANCE = readFromClasspath();

    private static VersionInfo readFromClasspath() {
        try {
            URL resource = Resources.getResource("config/versions.json");
            return Json.getObjectMapper().readValue(resource.openStream(), VersionInfo.class);
        } catch (Exception e) {
            return new VersionInfo("(unknown)", "(unknown)", "(unknown)");
        }
    }

    private final String product;
    private final String gitHash;
    private final String gitBranch;

    /**
     * The JSON 'version' property fills product.
     */
    public VersionInfo(@JsonProperty("version") String product,
                       @JsonProperty("gitHash") String gitHash,
                       @JsonProperty("gitBranch") String gitBranch) {
        this.product = product;
        this.gitHash = gitHash;
        this.gitBranch = gitBranch;
    }

    public String getProduct() {
        return product;
    }

    public String getGitHash() {
        return gitHash;
    }

    public String getGitBranch() {
        return gitBranch;
    }
}
