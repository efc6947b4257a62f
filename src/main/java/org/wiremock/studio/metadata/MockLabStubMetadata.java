/*
 * Reads, builds and writes back the block that a stub keeps under its "mocklab" metadata key. That
 * block records when and how the stub was created and last updated, plus optional OpenAPI
 * operation data. fromStub converts the stored block into this immutable value. The created,
 * updated and OAS-change methods each return a new instance. mergeInto then serialises an instance
 * back into a stub's metadata. Properties that are not modelled here are collected in otherData on
 * read and written back at the same level on output, so they survive a round trip.
 */
package org.wiremock.studio.metadata;

import com.github.tomakehurst.wiremock.common.Metadata;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.wiremock.studio.system.EnhancedJson;
import org.wiremock.studio.system.Id;

import wiremock.com.fasterxml.jackson.annotation.JsonAnyGetter;
import wiremock.com.fasterxml.jackson.annotation.JsonAnySetter;
import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.google.common.base.MoreObjects;

public class MockLabStubMetadata {

    public final ChangeEvent created;

    public final ChangeEvent updated;

    public final Oas oas;

    private final Map<String, Object> otherData;

    /**
     * Falls back to an empty instance when the stub has no metadata or no "mocklab" key, so this
     * path never hands back null.
     */
    public static MockLabStubMetadata fromStub(StubMapping stub) {
        Metadata stubMetadata = stub.getMetadata();
        if (stubMetadata != null && stubMetadata.containsKey("mocklab")) {
            Metadata mocklabMetadata = stubMetadata.getMetadata("mocklab");
            return EnhancedJson.convertValue(mocklabMetadata, MockLabStubMetadata.class);
        } else {
            return MockLabStubMetadata.empty();
        }
    }

    public static MockLabStubMetadata empty() {
        return new MockLabStubMetadata(null, null, null);
    }

    /**
     * The creation event carries the fixed via label "OAS3_IMPORT" and no user.
     */
    public static MockLabStubMetadata createdNowViaOas(String operationId, Map<String, ?> schema) {
        return new MockLabStubMetadata(
            new ChangeEvent(now(), "OAS3_IMPORT", null),
            null,
            new Oas(operationId, schema)
        );
    }

    /**
     * The instance is turned into a map and placed under "mocklab", and that map goes into the
     * merge as its second argument. So it replaces any existing "mocklab" entry wholesale, while
     * other top-level keys of the given metadata are kept.
     */
    public Metadata mergeInto(Metadata metadata) {
        Metadata mockLabMetadata = new Metadata(EnhancedJson.objectToMap(this));
        Metadata newMetadata = Metadata.metadata().attr("mocklab", mockLabMetadata).build();
        return MetadataUtils.merge(metadata, newMetadata);
    }

    /**
     * Keeps the creation event already stored on the stub if there is one, otherwise records a new
     * one now. The updated and oas fields are not carried over, and this instance's otherData map
     * is passed on as the same object.
     */
    public MockLabStubMetadata createdFrom(StubMapping stub, Id userId, String via) {
        MockLabStubMetadata oldMetadata = MockLabStubMetadata.fromStub(stub);
        ChangeEvent createdEvent = MoreObjects.firstNonNull(oldMetadata.created, new ChangeEvent(now(), via, userId));
        return new MockLabStubMetadata(createdEvent, null, null, otherData);
    }

    public MockLabStubMetadata createdNow(Id userId, String via) {
        return new MockLabStubMetadata(
            new ChangeEvent(now(), via, userId),
            null,
            null,
            otherData);
    }

    /**
     * Keeps the original creation event and stamps a fresh update event in UTC.
     */
    public MockLabStubMetadata updatedNow(Id userId, String via) {
        return new MockLabStubMetadata(
            created,
            new ChangeEvent(now(), via, userId),
            null,
            otherData);
    }

    @JsonAnyGetter
    public Map<String, Object> getOtherData() {
        return otherData;
    }

    /**
     * Jackson calls this for each property without a matching constructor parameter. It writes
     * into the map shared with any instances derived through the methods above.
     */
    @JsonAnySetter
    public void setOtherField(String name, Object value) {
        otherData.put(name, value);
    }

    /**
     * Only the OAS part changes; the created and updated events and otherData are reused as they
     * are.
     */
    public MockLabStubMetadata updateOas(String operationId, Map<String, ?> schema) {
        return new MockLabStubMetadata(
            created,
            updated,
            new Oas(operationId, schema),
            otherData);
    }

    private static ZonedDateTime now() {
        // Zone "Z" pins every timestamp to UTC, whatever the JVM default zone is.
        return ZonedDateTime.now(ZoneId.of("Z"));
    }

    /**
     * Jackson builds instances through this constructor. It starts each one with its own mutable
     * LinkedHashMap, so setOtherField has somewhere to put unmodelled properties and keeps their
     * order.
     */
    public MockLabStubMetadata(@JsonProperty("created") ChangeEvent created,
                               @JsonProperty("updated") ChangeEvent updated,
                               @JsonProperty("oas") Oas oas) {
        this(created, updated, oas, new LinkedHashMap<>());
    }

    private MockLabStubMetadata(ChangeEvent created, ChangeEvent updated, Oas oas, Map<String, Object> otherData) {
        this.created = created;
        this.updated = updated;
        this.oas = oas;
        this.otherData = otherData;
    }

    /**
     * One change record: when it happened, the via label, and the user Id, which may be null as in
     * createdNowViaOas.
     */
    public static class ChangeEvent {
        public final ZonedDateTime at;
        public final String via;
        public final Id by;

        public ChangeEvent(@JsonProperty("at") ZonedDateTime at,
                           @JsonProperty("via") String via,
                           @JsonProperty("by") Id by) {
            this.at = at;
            this.via = via;
            this.by = by;
        }
    }

    /**
     * The OpenAPI operation id and its schema map, as stored with an imported stub.
     */
    public static class Oas {
        public final String operationId;
        public final Map<String, ?> schema;

        public Oas(@JsonProperty("operationId") String operationId,
                   @JsonProperty("schema") Map<String, ?> schema) {
            this.operationId = operationId;
            this.schema = schema;
        }
    }
}
