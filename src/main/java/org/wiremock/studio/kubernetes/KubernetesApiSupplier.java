/*
 * A supplier whose get may throw the Kubernetes client's checked ApiException.
 */
package org.wiremock.studio.kubernetes;

import io.kubernetes.client.openapi.ApiException;

@FunctionalInterface
public interface KubernetesApiSupplier<T> {
  T get() throws ApiException;
}
