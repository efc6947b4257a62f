/*
 * Abstract WireMock admin task base that keeps a URL, set once at construction, for subclasses.
 */
package org.wiremock.studio.stubimport.oas;

import com.github.tomakehurst.wiremock.admin.AdminTask;

import java.net.URL;

public abstract class AbstractImportSwaggerAdminTask implements AdminTask  {

	protected final URL baseUrl;

	protected AbstractImportSwaggerAdminTask(URL baseUrl) {
		this.baseUrl = baseUrl;
	}
}
