/*
 * Classifies an uploaded document by probing its top-level keys with a YAML parser. detectType
 * asks containsKeyAtTopLevel about one key at a time, and each call parses the document again from
 * the start. The keys are checked in a fixed order: OpenAPI or Swagger first, then WireMock, then
 * Postman.
 */
package org.wiremock.studio.stubimport.multi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.github.tomakehurst.wiremock.common.Errors;
import com.github.tomakehurst.wiremock.common.InvalidInputException;

import java.io.IOException;

public class ImportTypeDetector {

    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    public static ImportType detectType(String document) {

        // Only this local copy changes, so the importers still receive the original text with its
        // tabs.
        if (document.contains("\t")) {
            // the YAML decoder doesn't like tabs much
            document = document.replace("\t", "  ");
        }

        try {
            // The order settles ties: a document with both an openapi key and a mappings key is
            // treated as OpenAPI.
            if (containsKeyAtTopLevel("openapi", document) ||
                containsKeyAtTopLevel("swagger", document)) {
                return ImportType.OPEN_API;
            }

            if (containsKeyAtTopLevel("mappings", document)) {
                return ImportType.WIREMOCK;
            }

            // Postman needs both keys; an item key alone gives UNRECOGNISED.
            if (containsKeyAtTopLevel("item", document) &&
                containsKeyAtTopLevel("info", document)) {
                return ImportType.POSTMAN;
            }
        } catch (IOException ioe) {
            // The admin task rethrows InvalidInputException unchanged, so code 104 reaches the
            // client rather than the generic code 100.
            throw new InvalidInputException(Errors.single(104, "The imported document could not be parsed"));
        }

        return ImportType.UNRECOGNISED;
    }

    @SuppressWarnings("checkstyle:InnerAssignment")
    private static boolean containsKeyAtTopLevel(String key, String document) throws IOException {
        JsonParser parser = yamlMapper.createParser(document);

        // Only the first 50 tokens are inspected, so a top-level key that comes after a large
        // nested block is missed and the document may be reported as UNRECOGNISED.
        int count = 50;
        int depth = 0;
        while (parser.nextToken() != null && count-- > 0) {
            JsonToken currentToken = parser.currentToken();

            if (currentToken.isStructStart()) {
                depth += 1;
            } else if (currentToken.isStructEnd()) {
                depth -= 1;
            }

            // Depth counts open objects and arrays, so top-level keys sit at depth 1.
            if (depth == 1 && key.equals(parser.currentName())) {
                // The parser is closed on both exits; an IOException thrown mid-loop skips the
                // close.
                parser.close();
                return true;
            }
        }

        parser.close();
        return false;
    }
}
