/*
 * Immutable description of one service port: an optional name, a protocol, the exposed port and
 * the target port. The factory overloads default to no name and to Protocol.TCP. isHttp and
 * isHttps classify the port by comparing its exposed or target port with each app protocol's
 * default port, and Service uses that to choose a URL.
 */
package org.wiremock.studio.kubernetes.model;

import java.util.Objects;
import java.util.Optional;

public class ServicePort {
    /**
     * Empty means unnamed. ExistingService.mergePorts keys ports by this value, so unnamed ports
     * all share one key.
     */
    private final Optional<ServicePortName> name;
    private final Protocol protocol;
    private final Port port;
    private final PortReference targetPort;

    public Optional<ServicePortName> name() {
        return name;
    }

    public Protocol protocol() {
        return protocol;
    }

    public Port port() {
        return port;
    }

    public PortReference targetPort() {
        return targetPort;
    }

    public static ServicePort servicePort(Port port, PortReference targetPort) {
        // Builds an unnamed TCP port.
        return servicePort(Optional.empty(), Protocol.TCP, port, targetPort);
    }

    public static ServicePort servicePort(ServicePortName name, Protocol protocol, Port port, PortReference targetPort) {
        return servicePort(Optional.of(name), protocol, port, targetPort);
    }

    public static ServicePort servicePort(ServicePortName name, Port port, PortReference targetPort) {
        return servicePort(name, Protocol.TCP, port, targetPort);
    }

    public static ServicePort servicePort(Optional<ServicePortName> name, Protocol protocol, Port port, PortReference targetPort) {
        return new ServicePort(name, protocol, port, targetPort);
    }

    private ServicePort(Optional<ServicePortName> name, Protocol protocol, Port port, PortReference targetPort) {
        // All four fields are required, and the name must be an Optional rather than null.
        this.name = Objects.requireNonNull(name);
        this.protocol = Objects.requireNonNull(protocol);
        this.port = Objects.requireNonNull(port);
        this.targetPort = Objects.requireNonNull(targetPort);
    }

    /**
     * Returns a copy with only the target changed.
     */
    public ServicePort withTargetPort(PortReference newTargetPort) {
        return servicePort(name, protocol, port, newTargetPort);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServicePort that = (ServicePort) o;
        return name.equals(that.name) && protocol.equals(that.protocol) && port.equals(that.port) && targetPort.equals(that.targetPort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, protocol, port, targetPort);
    }

    @Override
    public String toString() {
        return "ServicePort{" +
                "name=" + name +
                ", protocol=" + protocol +
                ", port=" + port +
                ", targetPort=" + targetPort +
                '}';
    }

    /**
     * Package-private, used by the port search in Service.
     */
    boolean isHttp() {
        return isProtocol(AppProtocol.http);
    }

    boolean isHttps() {
        return isProtocol(AppProtocol.https);
    }

    private boolean isProtocol(AppProtocol appProtocol) {
        // Either side is enough. For example, exposed port 8080 with the HTTP default as its
        // target counts as HTTP.
        return port.equals(appProtocol.defaultPort()) || targetPort.equals(appProtocol.defaultPort());
    }

}
