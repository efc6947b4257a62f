/*
 * Loads stub mappings from an in-memory map of file paths to bytes into a WireMock Admin. load
 * first drops each key's leading path segment. It reads JSON files under mappings as stubs and
 * files under __files as body sources. For each mapping file it parses the JSON, inlines any body
 * file the response references, and imports the result. A failure in one file is logged and does
 * not stop the others.
 */
package org.wiremock.studio.config;

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.ContentTypes;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.common.JsonException;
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
        // The stream is lazy, so it is filtered only when forEach runs, after the files map is
        // built; stripPathPrefix is called again below because a stream can be consumed only once.
        Stream<Map.Entry<String, byte[]>> stubMappingFiles =
            stripPathPrefix(fileMap)
                .filter(entry -> entry.getKey().startsWith("mappings"))
                .filter(entry -> entry.getKey().endsWith(".json"));

        // Keys lose "__files/" so they match bodyFileName values, e.g. "__files/a/b.json" becomes
        // "a/b.json"; toMap throws IllegalStateException on equal keys, and this happens outside
        // the per-file try.
        Map<String, byte[]> files =
            stripPathPrefix(fileMap)
                .filter(entry -> entry.getKey().startsWith("__files"))
                .collect(Collectors.toMap(
                    entry -> entry.getKey().replace("__files/", ""),
                    Map.Entry::getValue
                ));

        stubMappingFiles
            .forEach(entry -> {
                String json = new String(entry.getValue(), StandardCharsets.UTF_8);
                try {
                    StubMappingCollection stubs = Json.read(json, StubMappingCollection.class);
                    convertBodiesFromFilesIfNecessary(stubs, files);
                    // A collection gives its list; a single stub is itself a StubMapping and goes
                    // in a one-element list.
                    List<StubMapping> stubMappings = stubs.isMulti() ? stubs.getMappings() : Collections.singletonList(stubs);
                    admin.importStubs(new StubImport(stubMappings, StubImport.Options.DEFAULTS));
                } catch (JsonException je) {
                    // Parse errors and any other failure go to stderr, and the loop moves to the
                    // next file.
                    System.err.println("WARNING: Error parsing stub mapping file " + entry.getKey() + ": " + je.getMessage());
                } catch (Exception e) {
                    System.err.println("WARNING: Failed to load stub mapping file " + entry.getKey() + ". " + e.getMessage());
                }
            });
    }

    /**
     * Drops everything up to and including the first '/', e.g. "export/mappings/x.json" becomes
     * "mappings/x.json"; with no '/', indexOf gives -1, so substring(0) keeps the key whole.
     */
    Stream<Map.Entry<String, byte[]>> stripPathPrefix(Map<String, byte[]> fileMap) {
        return fileMap.entrySet().stream()
            .map(entry -> Pair.of(
                entry.getKey().substring(entry.getKey().indexOf('/') + 1),
                entry.getValue()
            ));
    }

    private void convertBodiesFromFilesIfNecessary(StubMappingCollection stubs, Map<String, byte[]> files) {
        if (stubs.isMulti()) {
            for (StubMapping stubMapping: stubs.getMappings()) {
                convertBodyFromFileIfNecessary(stubMapping, files);
            }
        } else {
            convertBodyFromFileIfNecessary(stubs, files);
        }
    }

    /**
     * Builds a copy of the response with like(), clears the body file name and sets the file's
     * content as the inline body.
     */
    private void convertBodyFromFileIfNecessary(StubMapping mapping, Map<String, byte[]> files) {
        String bodyFileName = mapping.getResponse().getBodyFileName();
        if (bodyFileName != null) {
            ResponseDefinitionBuilder responseDefinitionBuilder =
                ResponseDefinitionBuilder.like(mapping.getResponse())
                    .withBodyFile(null);

            // "payload.json" gives "json"; a name without a dot gives "".
            String extension = StringUtils.substringAfterLast(bodyFileName, ".");
            String mimeType = getMimeType(mapping);
            // Text bodies are stored as a string, others as raw bytes, judged from the extension
            // and the Content-Type.
            if (ContentTypes.determineIsText(extension, mimeType)) {
                String body = new Body(files.get(bodyFileName)).asString();
                responseDefinitionBuilder.withBody(body);
            } else {
                responseDefinitionBuilder.withBody(files.get(bodyFileName));
            }

            mapping.setResponse(responseDefinitionBuilder.build());
        }
    }

    /**
     * Null when the response has no headers or no Content-Type header.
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
