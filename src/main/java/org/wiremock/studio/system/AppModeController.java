/*
 * Javalin handler that answers with a JSON object naming the app, echoing the inCluster flag given
 * at construction, and always reporting runningAsAHostedService as false.
 */
package org.wiremock.studio.system;

import io.javalin.http.Context;

import java.util.Map;

public class AppModeController {

    private final boolean inCluster;

    public AppModeController(boolean inCluster) {
        this.inCluster = inCluster;
    }

    public void getAppMode(Context ctx) {
        ctx.json(Map.of(
                "name", "WireMock Studio",
                "inCluster", inCluster,
                "runningAsAHostedService", false
        ));
    }

}
