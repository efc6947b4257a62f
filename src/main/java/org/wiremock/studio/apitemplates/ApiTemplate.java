/*
 * Holds one template as read from JSON: the stub mappings to import and optional global settings,
 * which LoadApiTemplateAdminTask merges only when they are not null. The type annotations expect
 * the content wrapped under a mockApiTemplate key, and unknown properties are ignored.
 */
package org.wiremock.studio.apitemplates;

import com.github.tomakehurst.wiremock.global.GlobalSettings;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import java.util.List;

import wiremock.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeInfo;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeInfo(
        include = JsonTypeInfo.As.WRAPPER_OBJECT,
        use = JsonTypeInfo.Id.NAME)
@JsonTypeName("mockApiTemplate")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiTemplate {
    public final List<StubMapping> mappings;
    public final GlobalSettings settings;

    public ApiTemplate(
            @JsonProperty("mappings") List<StubMapping> mappings,
            @JsonProperty("settings") GlobalSettings settings) {
        this.mappings = mappings;
        this.settings = settings;
    }
}
