/*
 * Forwards requests for a mock API to the matching running service on localhost, choosing the
 * target for each request. findMockApi reads the id from the fourth path segment, and getTargetUri
 * and getTargetHost turn the match into the service's local address. rewritePathInfoFromRequest
 * drops the /api/v1/mock-apis/<id> prefix so that the service sees only its own path.
 */
package org.wiremock.studio.api.proxy;

import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.mitre.dsmiley.httpproxy.ProxyServlet;
import org.wiremock.studio.RunningService;
import org.wiremock.studio.ServiceControl;
import org.wiremock.studio.system.Id;
import org.wiremock.studio.system.NotFoundException;

public class MockApiProxy extends ProxyServlet {
    private final ServiceControl serviceControl;

    public MockApiProxy(ServiceControl serviceControl) {
        this.serviceControl = serviceControl;
    }

    /**
     * Left empty because there is no fixed target; getTargetUri and getTargetHost resolve one for
     * each request.
     */
    @Override
    protected void initTarget() throws ServletException {
        // do nothing
    }

    @Override
    public void init() throws ServletException {
        // Runs before super.init() so that the values are already set when the parent initializes.
        initHttpSettings();
        super.init();
    }

    /**
     * Sets the read and connect timeouts and turns off redirect handling.
     */
    void initHttpSettings() {
        // The values are in milliseconds: five minutes to read and one minute to connect.
        this.readTimeout = 300000;
        this.connectTimeout = 60000;
        this.doHandleRedirects = false;
    }

    @Override
    protected void copyResponseHeader(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Header header) {
        // Access-control headers from the mock API are not passed on.
        if(!header.getName().toLowerCase().startsWith("access-control")) {
            super.copyResponseHeader(servletRequest, servletResponse, header);
        }
    }

    @Override
    protected String getTargetUri(HttpServletRequest servletRequest) {
        return findMockApi(servletRequest)
                .map(runningService -> "http://localhost:" + runningService.getPort())
                .orElseThrow(() -> new NotFoundException("The mock API was not found"));
    }

    @Override
    protected String rewritePathInfoFromRequest(HttpServletRequest servletRequest) {
        String path = servletRequest.getPathInfo();
        // For /api/v1/mock-apis/abc/__admin/mocklab/mappings this yields
        // /__admin/mocklab/mappings.
        return path.replaceAll("/api/v1/mock-apis/[^/]+", "");
    }

    @Override
    protected HttpHost getTargetHost(HttpServletRequest servletRequest) {
        // Throws NotFoundException when no running service has the id.
        return findMockApi(servletRequest)
                .map(runningService -> new HttpHost("localhost", runningService.getPort()))
                .orElseThrow(() -> new NotFoundException("The mock API was not found"));
    }

    private Optional<RunningService> findMockApi(HttpServletRequest servletRequest) {
        String[] pathParts = servletRequest.getPathInfo().split("/");
        // For /api/v1/mock-apis/abc/x the split gives [, api, v1, mock-apis, abc, x], so index 4
        // is abc.
        Id mockApiId = Id.of(pathParts[4]);
        return serviceControl
                .getRunningServices()
                .stream()
                .filter(runningService -> runningService.getId().equals(mockApiId))
                .findFirst();
    }
}
