/*
 * Serves the template index by streaming the api-templates/index.json resource as the response
 * body with a JSON content type.
 */
package org.wiremock.studio.api;

import io.javalin.http.Context;

import java.io.InputStream;

import wiremock.org.apache.commons.codec.Resources;

public class MockApiTemplatesController {
    public void getAllTemplates(Context ctx) {
        InputStream in = Resources.getInputStream("api-templates/index.json");
        ctx.header("Content-Type", "application/json")
            .result(in);
    }
}
