/*
 * Imports a WireMock directory sent as a map from path to file bytes. Each path loses its first
 * segment. Entries under mappings ending in .json are then parsed as single or multi stub
 * collections, while entries under __files supply bodies. Any stub whose response names a body
 * file has that file's contents inlined as a text or binary body before the stubs are imported,
 * with one admin call per mapping file.
 */
package org.wiremock.studio.stubimport.multi;

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.ContentTypes;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.http.Body;
import com.github.tomakehurst.wiremock.http.ContentTypeHeader;
import com.github.tomakehurst.wiremock.http.HttpHeaders;
import com.github.tomakehurst.wiremock.stubbing.StubImport;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;
import com.github.tomakehurst.wiremock.stubbing.StubMappingCollection;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import wiremock.org.apache.commons.lang3.StringUtils;
import wiremock.org.apache.commons.lang3.tuple.Pair;

public class MultiStubMappingsLoader {

    private final Admin admin;

    public MultiStubMappingsLoader(Admin admin) {
        this.admin = admin;
    }

    public void load(Map<String, byte[]> fileMap) {

        // The stream is lazy and is only consumed by the forEach below; the second stripPathPrefix
        // call is needed because a stream cannot be traversed twice.
        Stream<byte[]> stubMappingFiles = stripPathPrefix(fileMap)
            .filter(entry -> entry.getKey().startsWith("mappings"))
            .filter(entry -> entry.getKey().endsWith(".json"))

            .map(Map.Entry::getValue);

        // Keys keep any path below __files/, so "upload/__files/a/b.json" becomes "a/b.json",
        // matching bodyFileName values. Two uploads that strip to the same key make toMap throw.
        Map<String, byte[]> files = stripPathPrefix(fileMap)
            .filter(entry -> entry.getKey().startsWith("__files"))
            .collect(Collectors.toMap(entry -> entry.getKey().replace("__files/", ""), Map.Entry::getValue));

        stubMappingFiles.forEach(fileContents -> {
            String json = new String(fileContents, StandardCharsets.UTF_8);
            StubMappingCollection stubs = Json.read(json, StubMappingCollection.class);

            convertBodiesFromFilesIfNecessary(stubs, files);

            List<StubMapping> stubMappings;
            // A single-stub file parses into the collection object itself, which is then the one
            // stub.
            if (stubs.isMulti()) {
                stubMappings = stubs.getMappings();
            } else {
                stubMappings = Collections.singletonList(stubs);
            }

            // Each mapping file is imported in its own call, so a failure in a later file leaves
            // the stubs from earlier files imported.
            admin.importStubs(new StubImport(stubMappings, StubImport.Options.DEFAULTS));
        });
    }

    /**
     * Drops everything up to and including the first '/', so "upload/mappings/a.json" becomes
     * "mappings/a.json". A key with no '/' is kept whole, because indexOf gives -1 and
     * substring(0) returns the full key.
     */
    Stream<Map.Entry<String, byte[]>> stripPathPrefix(Map<String, byte[]> fileMap) {
        return fileMap.entrySet().stream()
            .map(entry -> Pair.of(entry.getKey().substring(entry.getKey().indexOf('/') + 1), entry.getValue()));
    }

    private void convertBodiesFromFilesIfNecessary(StubMappingCollection stubs, Map<String, byte[]> files) {
        if (stubs.isMulti()) {
            for (StubMapping stubMapping : stubs.getMappings()) {
                convertBodyFromFileIfNecessary(stubMapping, files);
            }
        } else {
            convertBodyFromFileIfNecessary(stubs, files);
        }
    }

    private void convertBodyFromFileIfNecessary(StubMapping mapping, Map<String, byte[]> files) {
        String bodyFileName = mapping.getResponse().getBodyFileName();
        if (bodyFileName != null) {
            // The copied response has its body file cleared so that the inlined body replaces the
            // file reference.
            ResponseDefinitionBuilder responseDefinitionBuilder = ResponseDefinitionBuilder.like(mapping.getResponse())
                .withBodyFile(null);

            String extension = StringUtils.substringAfterLast(bodyFileName, ".");
            String mimeType = getMimeType(mapping);

            // Text or binary is chosen from the file extension together with the response
            // Content-Type; a text body is decoded to a string and a binary body is kept as bytes.
            if (ContentTypes.determineIsText(extension, mimeType)) {
                String body = new Body(files.get(bodyFileName)).asString();
                responseDefinitionBuilder.withBody(body);
            } else {
                responseDefinitionBuilder.withBody(files.get(bodyFileName));
            }

            // The mapping is changed in place, which is why load can import the same stubs object
            // right after this call.
            mapping.setResponse(responseDefinitionBuilder.build());
        }
    }

    /**
     * Returns null when the response has no headers or no Content-Type header, leaving the
     * text-or-binary decision to the extension alone.
     */
    private String getMimeType(StubMapping mapping) {
        HttpHeaders responseHeaders = mapping.getResponse().getHeaders();

        if (responseHeaders != null) {
            ContentTypeHeader contentTypeHeader = responseHeaders.getContentTypeHeader();
            return contentTypeHeader != null ? contentTypeHeader.mimeTypePart() : null;
        }

        return null;
    }

}
