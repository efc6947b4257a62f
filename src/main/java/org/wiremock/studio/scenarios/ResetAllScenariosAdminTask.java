/*
 * An admin task that resets every scenario through Admin.resetScenarios and replies with an empty
 * JSON object. It never reads the request body or the path parameters.
 */
package org.wiremock.studio.scenarios;

import com.github.tomakehurst.wiremock.admin.AdminTask;
import com.github.tomakehurst.wiremock.admin.model.PathParams;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

public class ResetAllScenariosAdminTask implements AdminTask {

    public ResetAllScenariosAdminTask() {
    }

    @Override
    public ResponseDefinition execute(
            Admin admin, Request request, PathParams pathParams) {
        admin.resetScenarios();

        return ResponseDefinition.okEmptyJson();
    }
}
