/*
 * Describes a running mock API as a value that maps to and from JSON: an id, a name, a list of
 * domain names each with its URLs, and a links block whose paths all hang off the self URL built
 * from the id. The nested link types build every admin path by appending fixed suffixes to that
 * self URL, so the id alone fixes the whole set. Many and One wrap a list or a single instance
 * under the keys mockApis and mockApi, for list and single-item responses.
 */
package org.wiremock.studio.api;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.wiremock.studio.system.Id;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

public class MockApi {
    /**
     * Shared by every instance through ownerId; the other public fields below are likewise fixed
     * values rather than per-instance state.
     */
    public static final Id OWNER_ID = Id.of(0L);

    private final Id id;
    private final String name;
    /**
     * Derived from id in the constructor and never passed in; it feeds getLinks and takes part in
     * equals and hashCode.
     */
    private final String selfUrl;
    private final List<DomainNameDetails> domainNames;
    public final Id ownerId = OWNER_ID;
    public final String ownerType = "USER";
    public final String state = "RUNNING";
    public final boolean adminSecurityEnabled = false;

    public MockApi(
            @JsonProperty("id") Id id,
            @JsonProperty("name") String name,
            @JsonProperty("domainNames") List<DomainNameDetails> domainNames)
    {
        this.id = id;
        this.name = name;
        this.domainNames = domainNames;
        // Uses the id's string form, so for an id that prints as abc the self URL is
        // /api/v1/mock-apis/abc.
        this.selfUrl = "/api/v1/mock-apis/" + id;
    }

    public Id getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<DomainNameDetails> getDomainNames() {
        return domainNames;
    }

    /**
     * Builds a fresh Links on every call rather than caching one; all of its paths come from
     * selfUrl.
     */
    public Links getLinks() {
        return new Links(selfUrl);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MockApi mockApi = (MockApi) o;
        return id.equals(mockApi.id) && name.equals(mockApi.name) && domainNames.equals(mockApi.domainNames) && selfUrl.equals(mockApi.selfUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, domainNames, selfUrl);
    }

    @Override
    public String toString() {
        return "MockApi{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", domainNames=" + domainNames +
                ", selfUrl='" + selfUrl + '\'' +
                '}';
    }

    /**
     * One host name plus a list of single-entry maps, each holding its address under the key url.
     */
    public static class DomainNameDetails {
        public final String domainName;
        public final List<Map<String, String>> urls;

        public DomainNameDetails(String domainName) {
            this(domainName, List.of(Map.of("url", "http://" + domainName)));
        }

        public DomainNameDetails(URI url) {
           this(url.getHost(), List.of(Map.of("url", url.toASCIIString())));
        }

        public DomainNameDetails(
            @JsonProperty("domainName") String domainName,
            @JsonProperty("urls") List<Map<String, String>> urls)
        {
            this.domainName = domainName;
            this.urls = urls;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DomainNameDetails that = (DomainNameDetails) o;
            return domainName.equals(that.domainName) && urls.equals(that.urls);
        }

        @Override
        public int hashCode() {
            return Objects.hash(domainName, urls);
        }

        @Override
        public String toString() {
            return "DomainNameDetails{" +
                    "domainName='" + domainName + '\'' +
                    ", urls=" + urls +
                    '}';
        }
    }

    public static class Links {
        public final String self;
        public final String mappings;
        public final String requests;
        public final String scenarios;
        public final RecordingsLinks recordings;
        public final String imports;
        public final ExportsLinks exports;

        /**
         * With self /api/v1/mock-apis/abc, mappings becomes
         * /api/v1/mock-apis/abc/__admin/mocklab/mappings; MockApiProxy strips the leading
         * /api/v1/mock-apis/abc part before forwarding.
         */
        public Links(String self) {
            this.self = self;
            mappings = self + "/__admin/mocklab/mappings";
            requests = self + "/__admin/mocklab/requests";
            scenarios = self + "/__admin/mocklab/scenarios";
            recordings = new RecordingsLinks(self);
            imports = self + "/__admin/mocklab/imports";
            exports = new ExportsLinks(self);
        }
    }

    public static class RecordingsLinks {
        public final String start;
        public final String stop;
        public final String status;
        public final String snapshot;

        public RecordingsLinks(String self) {
            // Recording endpoints sit under /__admin/recordings rather than the /__admin/mocklab
            // prefix that the other links use.
            final String recordingBase = self + "/__admin/recordings";
            this.start = recordingBase + "/start";
            this.stop = recordingBase + "/stop";
            this.status = recordingBase + "/status";
            this.snapshot = recordingBase + "/snapshot";
        }
    }

    public static class ExportsLinks {
        public final String wiremock;

        public ExportsLinks(String self) {
            wiremock = self + "/__admin/mocklab/exports/wiremock";
        }
    }

    /**
     * Wraps a list so that it serializes under the key mockApis.
     */
    public static class Many {
        public final List<MockApi> mockApis;

        public Many(@JsonProperty("mockApis") List<MockApi> mockApis) {
            this.mockApis = mockApis;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Many many = (Many) o;
            return mockApis.equals(many.mockApis);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mockApis);
        }

        @Override
        public String toString() {
            return "Many{" +
                    "mockApis=" + mockApis +
                    '}';
        }
    }

    public static class One {
        public final MockApi mockApi;

        public One(@JsonProperty("mockApi") MockApi mockApi) {
            this.mockApi = mockApi;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            One one = (One) o;
            return mockApi.equals(one.mockApi);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mockApi);
        }

        @Override
        public String toString() {
            return "One{" +
                    "mockApi=" + mockApi +
                    '}';
        }
    }
}
