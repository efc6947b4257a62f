/*
 * A target port given either as a number or as a name. portReference(String) makes a Port when the
 * text parses as an int and a PortName otherwise.
 */
package org.wiremock.studio.kubernetes.model;

public abstract class PortReference implements Comparable<PortReference> {

    /**
     * The package-private constructor keeps subclasses inside this package.
     */
    PortReference() {
    }

    public abstract Object value();

    public static PortReference portReference(String portReference) {
        try {
            // For example, "8080" gives Port 8080, while "http" or a number too large for an int,
            // such as "99999999999", falls through to a PortName.
            int port = Integer.parseInt(portReference);
            return Port.port(port);
        } catch (NumberFormatException ignored) {
            return PortName.portName(portReference);
        }
    }

}
