/*
 * Carries the template id for a load request; the body must wrap it under mockApiTemplate, as in
 * {"mockApiTemplate": {"id": "..."}}, and any other properties are ignored.
 */
package org.wiremock.studio.apitemplates;

import wiremock.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeInfo;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeInfo(
        include = JsonTypeInfo.As.WRAPPER_OBJECT,
        use = JsonTypeInfo.Id.NAME)
@JsonTypeName("mockApiTemplate")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiTemplateLoadRequest {
    public final String id;

    public ApiTemplateLoadRequest(@JsonProperty("id") String id) {
        this.id = id;
    }
}
