/*
 * Jackson deserializer that reads an Id out of a link object. It takes the text of the "mockApi"
 * field and keeps only what follows the mock-APIs path prefix. That remainder is parsed with
 * Id.fromString, and null is returned when there is no link or nothing follows the prefix.
 */
package org.wiremock.studio.kubernetes;

import java.io.IOException;

import org.wiremock.studio.system.Id;

import wiremock.com.fasterxml.jackson.core.JsonParser;
import wiremock.com.fasterxml.jackson.databind.DeserializationContext;
import wiremock.com.fasterxml.jackson.databind.JsonNode;
import wiremock.com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import wiremock.org.apache.commons.lang3.StringUtils;

public class MockApiIdLinkDeserializer extends StdDeserializer<Id> {

    protected MockApiIdLinkDeserializer() {
        this(null);
    }

    protected MockApiIdLinkDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public Id deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        JsonNode mockApiLink = node.get("mockApi");
        if (mockApiLink != null) {
            // For example, "/api/v1/mock-apis/abc" gives "abc". Text without the prefix gives an
            // empty string, and a non-text node gives null; both fail the check below and fall
            // through to null.
            String idString = StringUtils.substringAfter(mockApiLink.textValue(), "/api/v1/mock-apis/");
            if (!StringUtils.isEmpty(idString)) {
                return Id.fromString(idString);
            }
        }
        return null;
    }
}
