/*
 * Import options read from a multipart config part as JSON wrapped in an "import" key, such as
 * {"import":{"duplicatePolicy":"ALWAYS_CREATE_NEW"}}, carrying only the duplicate policy.
 */
package org.wiremock.studio.stubimport.multi;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeInfo;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeName;
import wiremock.com.google.common.base.MoreObjects;

@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonTypeName("import")
public class ImportConfig {

    public static final ImportConfig DEFAULTS = new ImportConfig(DuplicatePolicy.ALWAYS_OVERWRITE);

    private final DuplicatePolicy duplicatePolicy;

    public ImportConfig(@JsonProperty("duplicatePolicy") DuplicatePolicy duplicatePolicy) {
        this.duplicatePolicy = duplicatePolicy;
    }

    public DuplicatePolicy getDuplicatePolicy() {
        // A config whose duplicatePolicy is missing or null still yields ALWAYS_OVERWRITE,
        // matching DEFAULTS.
        return MoreObjects.firstNonNull(duplicatePolicy, DuplicatePolicy.ALWAYS_OVERWRITE);
    }
}
