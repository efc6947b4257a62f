/*
 * Imports a JSON collection into WireMock as stub mappings. importCollection parses the JSON and
 * flattens nested item groups into plain items. It then turns each response of each item into one
 * stub and hands all the stubs to the admin in a single import. Requests and responses go through
 * WireMock's recording transformers, fed with LoggedRequest and LoggedResponse objects built from
 * the parsed data.
 */
package org.wiremock.studio.stubimport.postman;

import com.github.tomakehurst.wiremock.common.JsonException;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.github.tomakehurst.wiremock.matching.RequestPattern;
import com.github.tomakehurst.wiremock.recording.LoggedResponseDefinitionTransformer;
import com.github.tomakehurst.wiremock.recording.RecordSpec;
import com.github.tomakehurst.wiremock.recording.RequestPatternTransformer;
import com.github.tomakehurst.wiremock.stubbing.StubImport;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.wiremock.studio.stubimport.oas.ImportResult;

import wiremock.com.fasterxml.jackson.annotation.JsonInclude;
import wiremock.com.fasterxml.jackson.core.JsonParser;
import wiremock.com.fasterxml.jackson.core.JsonProcessingException;
import wiremock.com.fasterxml.jackson.databind.DeserializationFeature;
import wiremock.com.fasterxml.jackson.databind.ObjectMapper;

public class PostmanImporter {
    private final RequestPatternTransformer requestTransformer;
    private final LoggedResponseDefinitionTransformer responseTransformer;
    private final Admin admin;
    private final ObjectMapper objectMapper;

    public PostmanImporter(Admin admin) {
        this.admin = admin;

        // The recording defaults decide which request headers are captured and how request bodies
        // become body patterns.
        RecordSpec recordSpec = RecordSpec.DEFAULTS;

        this.requestTransformer = new RequestPatternTransformer(recordSpec.getCaptureHeaders(), recordSpec.getRequestBodyPatternFactory());
        this.responseTransformer = new LoggedResponseDefinitionTransformer();

        objectMapper = new ObjectMapper();
        // The mapper tolerates unknown fields, comments and single quotes, so collection fields
        // with no matching constructor parameter are dropped.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        objectMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        objectMapper.configure(JsonParser.Feature.IGNORE_UNDEFINED, true);
    }

    public ImportResult importCollection(String collectionJson) {
        PostmanCollection collection;
        try {
            // Malformed JSON surfaces as WireMock's JsonException rather than as the checked
            // Jackson exception.
            collection = objectMapper.readValue(collectionJson, PostmanCollection.class);
        } catch (JsonProcessingException e) {
            throw JsonException.fromJackson(e);
        }

        // Groups are expanded depth-first, so stubs come out in the order their items appear in
        // the document, and one item can yield several stubs.
        List<StubMapping> stubs = collection.getItems().stream()
            .flatMap(this::toPlainItems)
            .flatMap(this::convert)
            .collect(Collectors.toList());

        // All stubs go in one call with default options; if parsing or conversion throws earlier,
        // nothing is imported.
        admin.importStubs(new StubImport(stubs, StubImport.Options.DEFAULTS));

        return ImportResult.success();
    }

    private Stream<PostmanPlainItem> toPlainItems(PostmanItem item) {
        if (item instanceof PostmanPlainItem) {
            PostmanPlainItem plainItem = (PostmanPlainItem) item;
            return Stream.of(plainItem);
        } else if (item instanceof PostmanItemGroup) {
            PostmanItemGroup itemGroup = (PostmanItemGroup) item;
            return itemGroup.getItems().stream().flatMap(this::toPlainItems);
        } else {
            // Only the two declared subtypes are handled; any other subclass aborts the whole
            // import.
            throw new IllegalStateException("Unknown subtype of " + PostmanItem.class + ": " + item.getClass());
        }
    }

    private Stream<StubMapping> convert(PostmanPlainItem postmanItem) {
        String itemName = postmanItem.getName();
        List<PostmanResponse> responses = postmanItem.getResponses();
        // An item with no saved responses still gets one stub, which answers 200 with no headers
        // and no body.
        responses = responses.isEmpty() ? defaultResponse : responses;

        boolean multipleResponses = responses.size() > 1;
        return responses.stream().map(response -> {
            // With several responses, each stub matches its own response's original request, so
            // the stubs can match different requests; with a single response, the item's request
            // is used.
            PostmanRequest request = multipleResponses
                ? response.getOriginalRequest()
                : postmanItem.getRequest();

            // For example, item "Get user" with responses "OK" and "Not found" gives stubs "Get
            // user - OK" and "Get user - Not found"; a single response keeps the plain item name.
            String stubName = itemName + (multipleResponses ? " - " + response.getName() : "");
            return toStubMapping(stubName, request, response);
        });
    }

    private StubMapping toStubMapping(String stubName, PostmanRequest request, PostmanResponse response) {
        // build() turns the transformer's builder into a concrete pattern, while the response
        // transformer returns a definition directly.
        RequestPattern requestPattern = requestTransformer.apply(request.toLoggedRequest()).build();
        ResponseDefinition responseDefinition = responseTransformer.apply(response.toLoggedResponse());

        StubMapping stub = new StubMapping(requestPattern, responseDefinition);
        stub.setName(stubName);
        return stub;
    }

    /**
     * A shared fallback with no name, no original request, status 200, an empty header list and a
     * null body. Its null original request is never read, because a single response uses the
     * item's request.
     */
    private static final List<PostmanResponse> defaultResponse = Collections.singletonList(
        new PostmanResponse(null, null, 200, Collections.emptyList(), null));
}
