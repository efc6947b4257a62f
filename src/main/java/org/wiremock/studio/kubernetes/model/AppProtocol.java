package org.wiremock.studio.kubernetes.model;

/**
 * The application protocols a service can be mocked for. The constant names are the URL schemes.
 */
public enum AppProtocol {
    http(80),
    https(443);

    private final Port defaultPort;

    AppProtocol(int defaultPort) {
        this.defaultPort = Port.port(defaultPort);
    }

    public Port defaultPort() {
        return defaultPort;
    }
}
