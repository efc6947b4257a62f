/*
 * Wraps one mock API's embedded WireMock server, whose options are derived once in the constructor
 * from the service definition, services directory, id and management port. The server is built
 * there but started only by start, which first creates the mappings and files directories, then
 * starts it, then loads any files passed in. The port getters report bound ports while the server
 * runs and configured ones otherwise, and cleanup deletes the root directory apart from stop.
 */
package org.wiremock.studio;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.core.WireMockApp;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.wiremock.studio.config.MultiStubMappingsLoader;
import org.wiremock.studio.config.ServiceDefinition;
import org.wiremock.studio.config.ServiceDefinitionOptions;
import org.wiremock.studio.jwt.JwtSigningKeySettings;
import org.wiremock.studio.system.Id;

import wiremock.org.apache.commons.io.FileUtils;

/**
 * One mock API: an embedded WireMock server configured from its service definition.
 */
public class RunningService {

    private final Id id;
    private final ServiceDefinition serviceDefinition;
    private final ServiceDefinitionOptions options;
    private final WireMockServer server;
    /**
     * Null when the four-argument constructor is used, in which case start loads nothing extra.
     */
    private final Map<String, byte[]> files;

    public RunningService(Id id, ServiceDefinition serviceDefinition, Path servicesDir, int managementPort) {
        this(id, serviceDefinition, servicesDir, null, managementPort);
    }

    /**
     * The files, keyed by paths such as "rootDir/mappings/a.json", are loaded into the server when
     * it starts.
     */
    public RunningService(Id id, ServiceDefinition serviceDefinition, Path servicesDir, Map<String, byte[]> files, int managementPort) {
        this.id = id;
        this.serviceDefinition = serviceDefinition;
        // Each instance gets its own JwtSigningKeySettings, so every mock API has a freshly
        // generated key pair and key id.
        this.options = new ServiceDefinitionOptions(serviceDefinition, servicesDir, id, new JwtSigningKeySettings(), managementPort);
        this.server = new WireMockServer(options);
        this.files = files;
    }

    public void start() {
        // Stubs are persistent, so they are saved under the root directory as soon as they are made
        options.filesRoot().child(WireMockApp.MAPPINGS_ROOT).createIfNecessary();
        options.filesRoot().child(WireMockApp.FILES_ROOT).createIfNecessary();
        server.start();
        if (files != null) {
            new MultiStubMappingsLoader(server).load(files);
        }
    }

    public void stop() {
        server.stop();
    }

    /**
     * Removes the service's root directory, when its definition names one.
     */
    public void cleanup() {
        // Without a rootDir in the definition nothing is deleted.
        if (serviceDefinition.getRootDir() != null) {
            Exceptions.uncheck(() -> FileUtils.deleteDirectory(new File(options.filesRoot().getPath())));
        }
    }

    public Id getId() {
        return id;
    }

    public String getName() {
        return serviceDefinition.getName();
    }

    public int getPort() {
        // Running with HTTP on gives the bound port, e.g. the real one when 0 was configured;
        // otherwise the configured number.
        return server.isRunning() && isHttpEnabled() ? server.port() : options.portNumber();
    }

    public boolean isHttpEnabled() {
        return !options.getHttpDisabled();
    }

    public boolean isHttpsEnabled() {
        return options.httpsSettings().enabled();
    }

    public int getHttpsPort() {
        return server.isRunning() ? server.httpsPort() : options.httpsSettings().port();
    }

    public WireMockServer getAdmin() {
        return server;
    }
}
