/*
 * Declares the Kubernetes service operations the code relies on: listing, reading, creating,
 * retargeting and deleting services in a namespace. It uses the model types for names, namespaces,
 * selectors and ports.
 */
package org.wiremock.studio.kubernetes;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.wiremock.studio.kubernetes.model.ExistingService;
import org.wiremock.studio.kubernetes.model.Namespace;
import org.wiremock.studio.kubernetes.model.NewServiceRequest;
import org.wiremock.studio.kubernetes.model.Selector;
import org.wiremock.studio.kubernetes.model.ServiceName;
import org.wiremock.studio.kubernetes.model.ServicePort;

public interface KubernetesApi {

  List<ExistingService> listNamespacedService(
      Namespace namespace,
      String fieldSelector,
      String labelSelector,
      Integer limit
  );

  /**
   * Takes the new selector and ports plus maps of label and annotation changes, and returns the
   * resulting service.
   */
  ExistingService retargetService(
      ServiceName serviceName,
      Namespace namespace,
      Selector selector,
      List<ServicePort> servicePorts,
      Map<String, String> labelDiff,
      Map<String, String> annotationDiff
  );

  ExistingService createService(
      Namespace namespace,
      NewServiceRequest requestBody
  );

  /**
   * Returns an Optional, so callers handle a service that may be absent.
   */
  Optional<ExistingService> readService(
      ServiceName serviceName,
      Namespace namespace
  );

  boolean deleteService(
      ServiceName serviceName,
      Namespace namespace
  );
}
