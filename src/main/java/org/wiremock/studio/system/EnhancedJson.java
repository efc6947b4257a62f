/*
 * Static helpers that convert objects through a private copy of WireMock's ObjectMapper with a
 * ZonedDateTime module added, leaving the shared mapper unchanged. Both methods go through
 * Jackson's convertValue, so a ZonedDateTime becomes its ISO string on the way out and is parsed
 * back on the way in.
 */
package org.wiremock.studio.system;

import com.github.tomakehurst.wiremock.common.Json;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import wiremock.com.fasterxml.jackson.core.JsonGenerator;
import wiremock.com.fasterxml.jackson.core.JsonParser;
import wiremock.com.fasterxml.jackson.core.type.TypeReference;
import wiremock.com.fasterxml.jackson.databind.DeserializationContext;
import wiremock.com.fasterxml.jackson.databind.JsonDeserializer;
import wiremock.com.fasterxml.jackson.databind.JsonSerializer;
import wiremock.com.fasterxml.jackson.databind.ObjectMapper;
import wiremock.com.fasterxml.jackson.databind.SerializerProvider;
import wiremock.com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * WireMock's JSON mapper plus ZonedDateTime as ISO-8601 strings, which the shaded Jackson in
 * WireMock cannot do on its own.
 */
public class EnhancedJson {

    private static final ObjectMapper mapper = Json.getObjectMapper().copy()
            .registerModule(new SimpleModule()
                    .addSerializer(ZonedDateTime.class, new JsonSerializer<ZonedDateTime>() {
                        @Override
                        public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                            // ISO_OFFSET_DATE_TIME keeps the offset but not a region id, so a
                            // named zone comes back from the deserializer as a fixed offset.
                            gen.writeString(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value));
                        }
                    })
                    .addDeserializer(ZonedDateTime.class, new JsonDeserializer<ZonedDateTime>() {
                        @Override
                        public ZonedDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                            // Text that is not an ISO zoned date-time throws
                            // DateTimeParseException, which is unchecked.
                            return ZonedDateTime.parse(parser.getValueAsString());
                        }
                    }));

    public static <T> T convertValue(Object value, Class<T> valueClass) {
        return mapper.convertValue(value, valueClass);
    }

    public static Map<String, Object> objectToMap(Object value) {
        // The anonymous TypeReference keeps the Map type parameters at runtime, so nested values
        // come out as maps, lists, strings and numbers.
        return mapper.convertValue(value, new TypeReference<Map<String, Object>>() {});
    }
}
