/*
 * Holds a download link. The wrapper-object type info makes Jackson write it as {"download":
 * {"href": ...}} and read that same shape back through the href constructor.
 */
package org.wiremock.studio.stubexport;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeInfo;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeInfo(
        include = JsonTypeInfo.As.WRAPPER_OBJECT,
        use = JsonTypeInfo.Id.NAME
)
@JsonTypeName("download")
public class Download {

    private final String href;

    public Download(@JsonProperty("href") String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }
}
