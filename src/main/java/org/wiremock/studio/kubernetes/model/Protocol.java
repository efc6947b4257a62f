package org.wiremock.studio.kubernetes.model;

/**
 * A service port's transport protocol, such as TCP. toString is the name the API expects.
 */
public class Protocol extends Name<Protocol> {
    public static final Protocol TCP = protocol("TCP");

    public static Protocol protocol(String value) {
        return new Protocol(value);
    }

    private Protocol(String value) {
        super(value);
    }
}
