/*
 * Unchecked exception that carries the WireMock Errors it was built with, returned unchanged by
 * getErrors.
 */
package org.wiremock.studio.stubimport.core;

import com.github.tomakehurst.wiremock.common.Errors;

public class SpecConversionException extends RuntimeException {

	private final Errors errors;

	public SpecConversionException(Errors errors) {
		this.errors = errors;
	}

	public Errors getErrors() {
		return errors;
	}
}
