/*
 * Holds an immutable description of a cluster service that Jackson builds from JSON and writes
 * back through the getters. The mock API id is read from the "links" property by
 * MockApiIdLinkDeserializer. getMockApiId is excluded from JSON, so the id is written back only as
 * the link URI in getLinks. withMocked returns a copy with the flag changed. One and Many wrap a
 * single service or a list under the clusterService and clusterServices properties.
 */
package org.wiremock.studio.kubernetes;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import org.wiremock.studio.system.Id;

import wiremock.com.fasterxml.jackson.annotation.JsonIgnore;
import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class ClusterService {

  private final String id;
  private final String name;
  private final String namespace;
  private final Id mockApiId;
  private final boolean mocked;
  private final ClusterServiceType type;

  public ClusterService(
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("namespace") String namespace,
      @JsonProperty("links") @JsonDeserialize(using = MockApiIdLinkDeserializer.class) Id mockApiId,
      @JsonProperty("mocked") boolean mocked,
      @JsonProperty("type") ClusterServiceType type
  ) {
    // id, name and namespace throw NullPointerException when null; mockApiId and type may be null,
    // which equals and hashCode allow for.
    this.id = Objects.requireNonNull(id);
    this.name = Objects.requireNonNull(name);
    this.namespace = Objects.requireNonNull(namespace);
    this.mockApiId = mockApiId;
    this.mocked = mocked;
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getNamespace() {
    return namespace;
  }

  public boolean isMocked() {
    return mocked;
  }

  public ClusterServiceType getType() {
    return type;
  }

  public Links getLinks() {
    // A null id gives a null mockApi link; otherwise the link is "/api/v1/mock-apis/" plus the
    // id's hash id.
    URI mockApi = mockApiId == null ? null : URI.create("/api/v1/mock-apis/" + mockApiId.getHashId());
    return new Links(mockApi);
  }

  @JsonIgnore
  public Id getMockApiId() {
    return mockApiId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so a subclass instance is never equal.
    if (o == null || getClass() != o.getClass()) return false;
    ClusterService that = (ClusterService) o;
    return mocked == that.mocked
        && id.equals(that.id)
        && name.equals(that.name)
        && namespace.equals(that.namespace)
        && Objects.equals(mockApiId, that.mockApiId)
        && type == that.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name, namespace, mockApiId, mocked, type);
  }

  @Override
  public String toString() {
    return "ClusterService{" +
        "id='" + id + '\'' +
        ", name='" + name + '\'' +
        ", namespace='" + namespace + '\'' +
        ", mockApiId=" + mockApiId +
        ", mocked=" + mocked +
        ", type=" + type +
        '}';
  }

  /**
   * The copy goes back through the constructor, so the non-null checks run again.
   */
  public ClusterService withMocked(boolean mocked) {
    return new ClusterService(
        this.id,
        this.name,
        this.namespace,
        this.mockApiId,
        mocked,
        this.type
    );
  }

  public static class Links {
    public final URI mockApi;
    public Links(URI mockApi) {
      this.mockApi = mockApi;
    }
  }

  public static class One {
    public final ClusterService clusterService;
    public One(@JsonProperty("clusterService") ClusterService clusterService) {
      this.clusterService = clusterService;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      One one = (One) o;
      // Throws NullPointerException when this wrapper holds a null service.
      return clusterService.equals(one.clusterService);
    }

    @Override
    public int hashCode() {
      return Objects.hash(clusterService);
    }

    @Override
    public String toString() {
      return "One{" +
          "clusterService=" + clusterService +
          '}';
    }
  }

  public static class Many {
    public final List<ClusterService> clusterServices;
    public Many(@JsonProperty("clusterServices") List<ClusterService> clusterServices) {
      this.clusterServices = clusterServices;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Many many = (Many) o;
      // Throws NullPointerException when this wrapper holds a null list.
      return clusterServices.equals(many.clusterServices);
    }

    @Override
    public int hashCode() {
      return Objects.hash(clusterServices);
    }

    @Override
    public String toString() {
      return "Many{" +
          "clusterServices=" + clusterServices +
          '}';
    }
  }
}
