/*
 * Runs a Javalin HTTP server for the management API. Fixed routes go to controllers that share the
 * ServiceControl, every HTTP method under a mock API's subpath is handed to the proxy, and
 * cluster-service routes exist only when a KubernetesService is given. start builds and binds
 * everything, and stop and getPort use the Javalin instance that start assigns. Bodies pass
 * through WireMock's Json, and three exception types are turned into 422, 400 and 404 responses.
 */
package org.wiremock.studio;

import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.InvalidInputException;
import com.github.tomakehurst.wiremock.common.Json;

import io.javalin.Javalin;
import io.javalin.http.HandlerType;
import io.javalin.plugin.json.JsonMapper;

import java.util.Collections;
import java.util.Enumeration;

import javax.annotation.Nullable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;
import org.wiremock.studio.api.MockApiTemplatesController;
import org.wiremock.studio.api.MockApisController;
import org.wiremock.studio.api.proxy.MockApiProxy;
import org.wiremock.studio.kubernetes.KubernetesService;
import org.wiremock.studio.kubernetes.KubernetesServicesController;
import org.wiremock.studio.system.AppModeController;
import org.wiremock.studio.system.InvalidRequestBodyException;
import org.wiremock.studio.system.NotFoundException;
import org.wiremock.studio.system.VersionInfo;

/**
 * The management API on one port: lists, creates and removes mock APIs, proxies
 * /api/v1/mock-apis/{id}/... to each mock API, and, in a cluster, mocks the cluster's services.
 */
public class ManagementServer {

    private final ServiceControl serviceControl;
    /**
     * Null outside a cluster: the app-mode route then reports false and the cluster-services
     * routes are not registered.
     */
    @Nullable
    private final KubernetesService kubernetesService;
    private final int port;
    /**
     * Assigned only in start; until then stop and getPort throw NullPointerException.
     */
    private Javalin app;

    public ManagementServer(ServiceControl serviceControl, @Nullable KubernetesService kubernetesService, int port) {
        this.serviceControl = serviceControl;
        this.kubernetesService = kubernetesService;
        this.port = port;
    }

    public void start() {
        MockApiProxy proxy = new MockApiProxy(serviceControl);
        // The proxy is initialised once, before any route can reach it, with the bare config built
        // below; a checked exception from init is rethrown unchecked.
        Exceptions.uncheck(() -> proxy.init(servletConfig()));

        app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            // The model classes carry WireMock's shaded Jackson annotations, which only its own
            // mapper reads
            config.jsonMapper(new JsonMapper() {
                @NotNull
                @Override
                public String toJsonString(@NotNull Object obj) {
                    return Json.write(obj);
                }

                @NotNull
                @Override
                public <T> T fromJsonString(@NotNull String json, @NotNull Class<T> targetClass) {
                    return Json.read(json, targetClass);
                }
            });
        });

        MockApisController mockApisController = new MockApisController(serviceControl, kubernetesService);
        app.get("/api/v1/mock-apis", mockApisController::getAllMockApis);
        app.post("/api/v1/mock-apis", mockApisController::createNewMockApi);
        // {id} matches one path segment, so /api/v1/mock-apis/abc comes here while longer paths
        // below it fall to the proxy route.
        app.get("/api/v1/mock-apis/{id}", mockApisController::getSingleMockApi);
        app.delete("/api/v1/mock-apis/{id}", mockApisController::removeMockApi);
        // Registers the proxy route once per HTTP verb; Javalin's other handler types, such as
        // before and after filters, are skipped.
        for (HandlerType method : HandlerType.values()) {
            if (method.isHttpMethod()) {
                // The proxy reads the mock API id from the whole path, so it is handed the request as is
                app.addHandler(method, "/api/v1/mock-apis/{id}/*", ctx -> proxy.service(ctx.req, ctx.res));
            }
        }

        app.get("/api/v1/mock-api-templates", new MockApiTemplatesController()::getAllTemplates);
        // The reported mode depends only on whether a KubernetesService was given.
        app.get("/api/v1/app-mode", new AppModeController(kubernetesService != null)::getAppMode);
        app.get("/api/v1/version", ctx -> ctx.json(VersionInfo.INSTANCE));
        // Replies with an empty JSON object once ServiceControl returns, so clients always get a
        // JSON body.
        app.post("/api/v1/services/reload", ctx -> {
            serviceControl.reloadServices();
            ctx.result("{}");
        });
        app.post("/api/v1/services/zip", ctx -> {
            // The raw request body is taken as the zip bytes, with no content-type check.
            serviceControl.loadServicesFromZip(ctx.bodyAsBytes());
            ctx.result("{}");
        });

        if (kubernetesService != null) {
            KubernetesServicesController kubernetesServicesController = new KubernetesServicesController(kubernetesService);
            app.get("/api/v1/cluster-services", kubernetesServicesController::getAllServices);
            app.put("/api/v1/cluster-services/{id}", kubernetesServicesController::updateService);
        }

        // Validation errors from WireMock give 422 with the error list as JSON; the two handlers
        // below send the message as plain text.
        app.exception(InvalidInputException.class, (e, ctx) -> ctx.status(422).json(e.getErrors()));
        app.exception(InvalidRequestBodyException.class, (e, ctx) -> ctx.status(400).result(e.getMessage()));
        app.exception(NotFoundException.class, (e, ctx) -> ctx.status(404).result(e.getMessage()));

        // Port 0 lets the system choose a free port; getPort then reports the one bound.
        app.start(port);
    }

    public void stop() {
        app.stop();
    }

    /**
     * The bound port, also when port 0 was asked for.
     */
    public int getPort() {
        return app.port();
    }

    private static ServletConfig servletConfig() {
        // Only the servlet name is set: the proxy's init sees a null ServletContext and no init
        // parameters.
        return new ServletConfig() {
            @Override
            public String getServletName() {
                return "mock-api-proxy";
            }

            @Override
            public ServletContext getServletContext() {
                return null;
            }

            @Override
            public String getInitParameter(String name) {
                return null;
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        };
    }
}
