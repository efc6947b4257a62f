/*
 * Typed name for a Kubernetes namespace, built through namespace(String), which rejects null.
 */
package org.wiremock.studio.kubernetes.model;

public class Namespace extends Name<Namespace> {
    public static Namespace namespace(String value) {
        return new Namespace(value);
    }

    private Namespace(String value) {
        super(value);
    }
}
