/*
 * Loads a named template into the running WireMock instance. The request body gives the template
 * id, and the matching JSON resource is read. Its mappings are imported with default options, and
 * its settings, when present, are merged into the current global settings. Stubs are imported
 * before the settings change, and the response is an empty 204.
 */
package org.wiremock.studio.apitemplates;

import com.github.tomakehurst.wiremock.admin.AdminTask;
import com.github.tomakehurst.wiremock.admin.model.PathParams;
import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.global.GlobalSettings;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.github.tomakehurst.wiremock.stubbing.StubImport;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.wiremock.studio.system.SettingsUtils;

import wiremock.org.apache.commons.codec.Resources;

public class LoadApiTemplateAdminTask implements AdminTask {
    @Override
    public ResponseDefinition execute(Admin admin, Request request, PathParams pathParams) {
        ApiTemplateLoadRequest templateLoadRequest = Json.read(request.getBodyAsString(), ApiTemplateLoadRequest.class);
        ApiTemplate apiTemplate = getApiTemplate(templateLoadRequest.id);
        admin.importStubs(new StubImport(apiTemplate.mappings, StubImport.Options.DEFAULTS));
        if (apiTemplate.settings != null) {
            final GlobalSettings currentSettings = admin.getGlobalSettings().getSettings();
            final GlobalSettings mergedSettings = SettingsUtils.merge(currentSettings, apiTemplate.settings);
            admin.updateGlobalSettings(mergedSettings);
        }
        return ResponseDefinition.noContent();
    }

    private ApiTemplate getApiTemplate(String templateId) {
        // Removes every occurrence of mocklab/, not just a leading one: mocklab/petstore becomes
        // petstore.json.
        String fileName = templateId.replace("mocklab/", "") + ".json";
        Path templatesBase = Paths.get("api-templates");
        Path templatePath = templatesBase.resolve(fileName).normalize();
        // Rejects ids that leave the templates folder once the path is normalized, and the bare
        // folder itself: ../secret resolves to secret.json, which does not start with
        // api-templates.
        if (!templatePath.startsWith(templatesBase) || templatePath.equals(templatesBase)) {
            throw new IllegalArgumentException("Unknown template: " + templateId);
        }
        InputStream in = Resources.getInputStream("api-templates/" + fileName);
        return Exceptions.uncheck(
                () -> Json.getObjectMapper().readValue(in, ApiTemplate.class),
                ApiTemplate.class);
    }
}
