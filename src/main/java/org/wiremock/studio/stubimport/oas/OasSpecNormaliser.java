/*
 * Detects the document's declared version and converts documents below major version 3 into
 * OpenAPI 3 JSON before parsing. normaliseIfRequired is the entry point and relies on getVersion
 * and isLessThanV3. It returns the input unchanged when the version is 3 or above or cannot be
 * found.
 */
package org.wiremock.studio.stubimport.oas;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLParser;
import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.Json;

import io.swagger.parser.OpenAPIParser;
import io.swagger.v3.oas.models.OpenAPI;

import java.io.IOException;

import wiremock.com.fasterxml.jackson.core.JsonProcessingException;
import wiremock.com.fasterxml.jackson.databind.ObjectMapper;
import wiremock.com.fasterxml.jackson.databind.SerializationFeature;

public class OasSpecNormaliser {

	private final static YAMLFactory factory = new YAMLFactory();
	private static final int NODE_COUNT_LIMIT = 100;

	public static boolean specVersionIsLessThanV3(String oasSpec) {
		String version = getVersion(oasSpec);
		return version != null && isLessThanV3(version);
	}

	/**
	 * Scans at most the first 100 tokens, at any depth, for a field named swagger or openapi and
	 * returns the text of the value that follows it. Returns null if no such field is seen within
	 * that limit.
	 */
	static String getVersion(String oasSpec) {
		try (YAMLParser parser = factory.createParser(oasSpec)) {
			int nodeCount = 0;

			while (parser.nextToken() != null && nodeCount++ < NODE_COUNT_LIMIT) {
				String fieldname = parser.getCurrentName();
				if ("swagger".equals(fieldname) || "openapi".equals(fieldname)) {
					parser.nextToken();
					return parser.getText();
				}
			}
			return null;
		} catch (IOException e) {
			return Exceptions.throwUnchecked(e, String.class);
		}
	}

	/**
	 * Only the major number decides: "2.0" splits into 2 and 0, and 2 < 3 gives true, while
	 * "3.0.1" gives false.
	 */
	static boolean isLessThanV3(String version) {
		String[] parts = version.split("\\.");
		if (parts.length > 0) {
			int majorVersion = Integer.parseInt(parts[0]);
			return majorVersion < 3;
		}
		return false;
	}

	public static String normaliseIfRequired(String spec) {
		if (specVersionIsLessThanV3(spec)) {
			OpenAPI openAPI = new OpenAPIParser().readContents(spec, null, null).getOpenAPI();
			try {
				// Copying keeps the shared mapper's settings unchanged. Enums are written by their
				// toString text rather than by their constant names.
				ObjectMapper mapper = Json.getObjectMapper().copy();
				mapper.configure(SerializationFeature.WRITE_ENUMS_USING_TO_STRING, true);
				return mapper.writeValueAsString(openAPI);
			} catch (JsonProcessingException e) {
				return Exceptions.throwUnchecked(e, String.class);
			}
		} else {
			return spec;
		}
	}
}
