/*
 * Admin API extension that registers one POST route, /mocklab/imports, served by a
 * MultiImportAdminTask built with the baseUrl given at construction; the task passes that baseUrl
 * on to the OpenAPI importer.
 */
package org.wiremock.studio.stubimport.multi;

import com.github.tomakehurst.wiremock.admin.Router;
import com.github.tomakehurst.wiremock.extension.AdminApiExtension;
import com.github.tomakehurst.wiremock.http.RequestMethod;

import java.net.URL;

public class MultiImportExtension implements AdminApiExtension {

    private final URL baseUrl;

    public MultiImportExtension(URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void contributeAdminApiRoutes(Router router) {
        router.add(RequestMethod.POST, "/mocklab/imports", new MultiImportAdminTask(baseUrl));
    }

    @Override
    public String getName() {
        return "multi-import-extension";
    }
}
