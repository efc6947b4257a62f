/*
 * Request body for an OpenAPI import, which Jackson builds from the JSON fields spec and
 * duplicatePolicy through the annotated constructor.
 */
package org.wiremock.studio.stubimport.oas;

import org.wiremock.studio.stubimport.multi.DuplicatePolicy;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.google.common.base.MoreObjects;

public class ImportOpenApiSpecRequest {

	private final String spec;
	private final DuplicatePolicy duplicatePolicy;

	public ImportOpenApiSpecRequest(
			@JsonProperty("spec") String spec,
			@JsonProperty("duplicatePolicy") DuplicatePolicy duplicatePolicy) {
		this.spec = spec;
		this.duplicatePolicy = duplicatePolicy;
	}

	public String getSpec() {
		return spec;
	}

	/**
	 * A missing or null duplicatePolicy reads as ALWAYS_OVERWRITE.
	 */
	public DuplicatePolicy getDuplicatePolicy() {
		return MoreObjects.firstNonNull(duplicatePolicy, DuplicatePolicy.ALWAYS_OVERWRITE);
	}
}
