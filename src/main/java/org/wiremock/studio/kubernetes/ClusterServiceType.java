/*
 * Lists the two kinds of cluster service the code distinguishes: kubernetes and wiremock.
 */
package org.wiremock.studio.kubernetes;

public enum ClusterServiceType {
  kubernetes,
  wiremock
}
