/*
 * Imports an OpenAPI or Swagger document as WireMock stubs through the Admin interface. importSpec
 * normalises and parses the text, then turns parser validation items into errors. A valid model
 * goes to OpenApiSpecToStubConverter, and each resulting stub is either added or overwrites a
 * matching stub created by an earlier import. Failures from parsing, conversion or the admin calls
 * are caught and returned as an invalid ImportResult.
 */
package org.wiremock.studio.stubimport.oas;

import com.github.tomakehurst.wiremock.common.Errors;
import com.github.tomakehurst.wiremock.common.InvalidInputException;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.http.ContentTypeHeader;
import com.github.tomakehurst.wiremock.http.HttpHeaders;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;
import com.reprezen.kaizen.oasparser.OpenApi3Parser;
import com.reprezen.kaizen.oasparser.model3.OpenApi3;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wiremock.studio.metadata.MockLabStubMetadata;
import org.wiremock.studio.stubimport.core.SpecConversionException;
import org.wiremock.studio.stubimport.multi.DuplicatePolicy;

import wiremock.com.google.common.base.MoreObjects;
import wiremock.com.google.common.base.Stopwatch;

public class OasSpecImporter  {

	private static final Logger log = LoggerFactory.getLogger(OasSpecImporter.class);

	public static final String OAS_3_IMPORT = "OAS3_IMPORT";

	private final URL baseUrl;
	private final OpenApi3Parser parser;
	private final OpenApiSpecToStubConverter converter;
	private final Admin admin;

	public OasSpecImporter(URL baseUrl, Admin admin) {
		this.baseUrl = baseUrl;
		this.parser = new OpenApi3Parser();
		this.converter = new OpenApiSpecToStubConverter();
		this.admin = admin;
	}

	/**
	 * Works in three stages, each able to return early: parse, check validity, then convert and
	 * store. A parse failure or an invalid model returns before any stub is touched.
	 */
	public ImportResult importSpec(String spec, DuplicatePolicy duplicatePolicy) {
		Stopwatch stopwatch = Stopwatch.createStarted();

		OpenApi3 model = null;
		try {
			// Documents below major version 3 are first rewritten to OpenAPI 3 JSON. An error
			// thrown while doing so lands in the catch below, just like a parse error.
			String normalisedSpec = OasSpecNormaliser.normaliseIfRequired(spec);
			model = parser.parse(normalisedSpec, baseUrl);
		} catch (Exception e) {
			stopwatch.stop();
			return ImportResult.invalid(Errors.single(
				60, "The specification document was badly formed and could not be parsed"
			));
		}

		if (! model.isValid()) {
			// Each validation item becomes one error. Its source is the JSON pointer of the
			// offending node when the parser recorded a position, and null otherwise.
			final List<Errors.Error> errorList = model.getValidationItems().stream().map(validationItem -> {
				Errors.Error.Source source = null;
				if (validationItem.getPositionInfo() != null) {
					source = new Errors.Error.Source(validationItem.getPositionInfo().getPointer().toString());
				}
				return new Errors.Error(61, source, validationItem.getMsg(), null);
			}).collect(Collectors.toList());
			return ImportResult.invalid(new Errors(errorList));
		}

		try {
			final List<StubMapping> stubs = converter.convert(model);

			// Existing stubs are listed once, before the loop, so stubs added by this import are
			// never matched against later converted stubs.
			final List<StubMapping> existingStubs = admin.listAllStubMappings().getMappings();

			stubs.forEach(convertedStub -> {
				// A stub counts as the same request only if an earlier import created it and it
				// has the same URL path, HTTP method and response Content-Type. The first such
				// stub found is used.
				final Optional<StubMapping> existingStubForSameRequest = existingStubs.stream()
					.filter(stub -> {
					return
						isCreatedByOas3Import(stub) &&
						Objects.equals(stub.getRequest().getUrlPath(), convertedStub.getRequest().getUrlPath()) &&
						stub.getRequest().getMethod().equals(convertedStub.getRequest().getMethod()) &&
						getContentTypeHeader(stub).equals(getContentTypeHeader(convertedStub));
				}).findFirst();

				// Only ALWAYS_OVERWRITE edits a match in place. With any other policy, or with no
				// match, the converted stub is added as a new mapping.
				if (existingStubForSameRequest.isPresent() &&
					duplicatePolicy == DuplicatePolicy.ALWAYS_OVERWRITE
				) {
					MockLabStubMetadata convertedStubMetadata = MockLabStubMetadata.fromStub(convertedStub);
					// The existing stub's MockLab metadata is kept but given the new operationId
					// and schema, then merged into the converted stub's metadata.
					MockLabStubMetadata updatedMockLabMetadata = MockLabStubMetadata
						.fromStub(existingStubForSameRequest.get())
						.updateOas(convertedStubMetadata.oas.operationId, convertedStubMetadata.oas.schema);
					// Reusing the existing id makes editStubMapping replace that mapping rather
					// than sit beside it.
					convertedStub.setId(existingStubForSameRequest.get().getId());
					convertedStub.setMetadata(updatedMockLabMetadata.mergeInto(convertedStub.getMetadata()));
					admin.editStubMapping(convertedStub);
				} else {
					admin.addStubMapping(convertedStub);
				}
			});
		} catch (Exception e) {
			// Stubs added or edited before the exception stay in place; only the result reports
			// the failure.
			stopwatch.stop();
			return ImportResult.invalid(getErrors(e));
		}

		stopwatch.stop();
		return ImportResult.success();
	}

	/**
	 * Exceptions that carry their own Errors pass them through; anything else becomes one error
	 * holding the exception message.
	 */
	private static Errors getErrors(Exception e) {
		if (e instanceof SpecConversionException) {
			return ((SpecConversionException) e).getErrors();
		} else if (e instanceof InvalidInputException) {
			return ((InvalidInputException) e).getErrors();
		} else {
			return Errors.single(
					62,
					"Unrecoverable error while parsing specification: " + e.getMessage()
			);
		}
	}

	/**
	 * Null response headers are replaced with an empty HttpHeaders, so the Content-Type lookup
	 * always has an object to call.
	 */
	private static ContentTypeHeader getContentTypeHeader(StubMapping stub) {
		return MoreObjects.firstNonNull(stub.getResponse().getHeaders(), new HttpHeaders()).getContentTypeHeader();
	}

	/**
	 * Walks the metadata path mocklab, created, via, and every key along the way must exist. Any
	 * via value ending in IMPORT qualifies, not only one specific importer.
	 */
	private static boolean isCreatedByOas3Import(StubMapping stub) {
		return stub.getMetadata() != null &&
			stub.getMetadata().containsKey("mocklab") &&
			stub.getMetadata().getMetadata("mocklab").containsKey("created") &&
			stub.getMetadata().getMetadata("mocklab").getMetadata("created").containsKey("via") &&
			stub.getMetadata().getMetadata("mocklab").getMetadata("created").getString("via").endsWith("IMPORT");
	}
}
