/*
 * Outcome of a spec import: two flags plus the validation errors, built through the two factories.
 */
package org.wiremock.studio.stubimport.oas;

import com.github.tomakehurst.wiremock.common.Errors;

public class ImportResult {

	private final boolean succeeded;
	private final boolean valid;
	private final Errors validationErrors;

	public ImportResult(boolean succeeded, boolean valid, Errors validationErrors) {
		this.succeeded = succeeded;
		this.valid = valid;
		this.validationErrors = validationErrors;
	}

	/**
	 * Both flags are false, so through the factories succeeded and valid never differ.
	 */
	public static ImportResult invalid(Errors validationErrors) {
		return new ImportResult(false, false, validationErrors);
	}

	/**
	 * Carries no errors, so getValidationErrors returns null here and callers should check the
	 * flags first.
	 */
	public static ImportResult success() {
		return new ImportResult(true, true, null);
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public boolean isValid() {
		return valid;
	}

	public Errors getValidationErrors() {
		return validationErrors;
	}
}
