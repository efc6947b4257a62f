/*
 * Adds a GET route and a PUT route that read and write one named entry of the server's extended
 * global settings. GET returns the entry as a single-key JSON object. PUT checks the body's key
 * against the path and merges the entry into the existing extended settings. It then saves a
 * copied GlobalSettings, so other settings and other extended entries are kept.
 */
package org.wiremock.studio.settings;

import com.github.tomakehurst.wiremock.admin.Router;
import com.github.tomakehurst.wiremock.common.Errors;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.extension.AdminApiExtension;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.global.GlobalSettings;
import com.github.tomakehurst.wiremock.http.RequestMethod;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

public class ExtendedGlobalSettingsCrudExtension implements AdminApiExtension {

    @Override
    public void contributeAdminApiRoutes(Router router) {
        router.add(RequestMethod.GET, "/mocklab/settings/extended/{attribute}", (admin, request, pathParams) -> {
            GlobalSettings globalSettings = admin.getGlobalSettings().getSettings();
            Parameters extended = globalSettings.getExtended();
            String attribute = pathParams.get("attribute");

            // extended can be null when no extended settings were ever stored. A missing attribute
            // and an unknown attribute both give 200 with {attribute: {}}, not a 404.
            if (extended != null && extended.containsKey(attribute)) {
                Object settings = extended.get(attribute);
                return ResponseDefinition.okForJson(SettingsWrapper.of(attribute, settings));
            } else {
                return ResponseDefinition.okForJson(SettingsWrapper.empty(attribute));
            }
        });

        router.add(RequestMethod.PUT, "/mocklab/settings/extended/{attribute}", (admin, request, pathParams) -> {
            String attribute = pathParams.get("attribute");

            // SettingsWrapper keeps only one key of the body, so any extra keys in a PUT body are
            // not stored.
            SettingsWrapper settingsWrapper = Json.read(request.getBodyAsString(), SettingsWrapper.class);

            // The body must be a one-key object whose key equals the path attribute. For example,
            // PUT .../foo needs {"foo": ...}, otherwise the answer is 422.
            if (!attribute.equals(settingsWrapper.getName())) {
                return ResponseDefinition.badRequestEntity(Errors.validation("/", "No root attribute named " + attribute + " present"));
            }

            GlobalSettings globalSettings = admin.getGlobalSettings().getSettings();

            // A null extended value is replaced with an empty Parameters so that merge always has
            // a receiver.
            Parameters existingExtended = globalSettings.getExtended() != null ? globalSettings.getExtended() : Parameters.empty();
            // The single-entry merge replaces any value already stored under attribute and keeps
            // the other keys. For example, existing {a:1, b:2} plus a PUT to b with 3 gives {a:1,
            // b:3}.
            Parameters newExtended = existingExtended.merge(Parameters.one(attribute, settingsWrapper.getSettings()));
            // copy() carries over every other global setting, and only the extended part is
            // replaced.
            GlobalSettings newGlobalSettings = globalSettings.copy().extended(newExtended).build();

            admin.updateGlobalSettings(newGlobalSettings);

            // Echoes the parsed wrapper back, which serializes again as {attribute: settings}.
            return ResponseDefinition.okForJson(settingsWrapper);
        });
    }

    @Override
    public String getName() {
        return "extended-settings-crud-routes";
    }
}
