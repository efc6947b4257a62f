/*
 * Typed name for a service port, built through servicePortName(String), which rejects null;
 * ExistingService.mergePorts matches ports by this name.
 */
package org.wiremock.studio.kubernetes.model;

public class ServicePortName extends Name<ServicePortName> {
    public static ServicePortName servicePortName(String value) {
        return new ServicePortName(value);
    }

    private ServicePortName(String value) {
        super(value);
    }
}
