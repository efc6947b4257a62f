/*
 * Common view of existing and requested services. Default methods pick a port to reach the service
 * on and build its URL from it. ServicePort decides whether a port counts as HTTP or HTTPS, and
 * candidates are sorted by protocol, exposed port and target port before the first match is taken,
 * so the pick follows those fields rather than list order.
 */
package org.wiremock.studio.kubernetes.model;

import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public interface Service {
    ServiceName name();

    Namespace namespace();

    Selector selector();

    List<ServicePort> servicePorts();

    Labels labels();

    @NotNull
    default Optional<ServicePort> findHttpPort() {
        // Without a port on the HTTP default, any non-HTTPS port counts, but only if no HTTPS port exists.
        return findFirst(ServicePort::isHttp).or(() -> {
            // When an HTTPS port exists and no port counts as HTTP, empty is returned here, so
            // getUrl will use the HTTPS port.
            Optional<ServicePort> httpsPort = findHttpsPort();
            if (httpsPort.isPresent()) {
                return Optional.empty();
            }
            return findFirst(servicePort -> !servicePort.isHttps());
        });
    }

    @NotNull
    default Optional<ServicePort> findHttpsPort() {
        return findFirst(ServicePort::isHttps);
    }

    @NotNull
    private Optional<ServicePort> findFirst(Predicate<ServicePort> predicate) {
        // The fixed sort makes "first" mean the lowest protocol, then port, then target port.
        return servicePorts().stream()
                .sorted(Comparator.comparing(ServicePort::protocol)
                        .thenComparing(ServicePort::port)
                        .thenComparing(ServicePort::targetPort))
                .filter(predicate)
                .findFirst();
    }

    default Optional<URI> getUrl() {
        // Prefers an HTTP port and falls back to HTTPS; the result is empty only when neither
        // search finds a port.
        return findHttpPort().map(p -> getUrl(p, AppProtocol.http)).or(() -> findHttpsPort().map(p -> getUrl(p, AppProtocol.https)));
    }

    @NotNull
    private URI getUrl(ServicePort servicePort, AppProtocol appProtocol) {
        return URI.create(appProtocol + "://" + name() + portString(servicePort, appProtocol));
    }

    @NotNull
    private String portString(ServicePort servicePort, AppProtocol appProtocol) {
        // The port is left out of the URL when it equals the scheme's default port.
        if (servicePort.port().equals(appProtocol.defaultPort())) {
            return "";
        }
        return ":" + servicePort.port();
    }

}
