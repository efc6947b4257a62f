/*
 * Typed name for a service, built through serviceName(String), which rejects null; Service.getUrl
 * uses its text as the URL host.
 */
package org.wiremock.studio.kubernetes.model;

public class ServiceName extends Name<ServiceName> {
    public static ServiceName serviceName(String value) {
        return new ServiceName(value);
    }

    private ServiceName(String value) {
        super(value);
    }
}
