/*
 * Turns a parsed OpenAPI 3 model into WireMock stub mappings. For each path and HTTP operation,
 * convert collects one ResponseContentType per response status and media type.
 * convertContentTypesToStubs then makes one stub per example found or generated for it, or a
 * single bodiless stub when a response declares no content. Request paths and required query
 * values come from the examples' x-parameter-values or from DataGenerators. Each stub carries
 * metadata with the operationId and response schema.
 */
package org.wiremock.studio.stubimport.oas;

import com.github.tomakehurst.wiremock.client.MappingBuilder;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.common.Metadata;
import com.github.tomakehurst.wiremock.matching.EqualToPattern;
import com.github.tomakehurst.wiremock.matching.StringValuePattern;
import com.github.tomakehurst.wiremock.matching.UrlPattern;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;
import com.reprezen.kaizen.oasparser.model3.MediaType;
import com.reprezen.kaizen.oasparser.model3.OpenApi3;
import com.reprezen.kaizen.oasparser.model3.Operation;
import com.reprezen.kaizen.oasparser.model3.Parameter;
import com.reprezen.kaizen.oasparser.model3.Path;
import com.reprezen.kaizen.oasparser.model3.Response;
import com.reprezen.kaizen.oasparser.model3.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.glassfish.jersey.uri.UriTemplate;
import org.wiremock.studio.metadata.MockLabStubMetadata;
import org.wiremock.studio.stubimport.core.SchemaExampleGenerator;
import org.wiremock.studio.stubimport.core.datagen.AttributeWithSchema;
import org.wiremock.studio.stubimport.core.datagen.DataGenerators;
import org.wiremock.studio.stubimport.core.datagen.UrlGenerator;
import org.wiremock.studio.stubimport.core.schema.JsonSchema;
import org.wiremock.studio.stubimport.core.schema.MutableJsonSchema;
import org.wiremock.studio.stubimport.oas.datagen.AttributeWithSchemaFactory;
import org.wiremock.studio.stubimport.oas.schemaadapter.JsonSchemaFactory;

import wiremock.com.fasterxml.jackson.databind.JsonNode;
import wiremock.com.google.common.base.MoreObjects;
import wiremock.com.google.common.collect.Lists;
import wiremock.org.apache.commons.lang3.StringUtils;
import wiremock.org.apache.commons.lang3.math.NumberUtils;
import wiremock.org.apache.commons.lang3.tuple.ImmutablePair;

public class OpenApiSpecToStubConverter {

    /**
     * Shared by schema example generation, query parameter values and URL generation, so all
     * generated data comes from one instance.
     */
    private final DataGenerators dataGenerators;

    public OpenApiSpecToStubConverter() {
        this.dataGenerators = new DataGenerators();
    }

    /**
     * Walks paths and operations in the model's order and flattens them into one list. An
     * operation without an operationId is recorded as "(none)", and its method is upper-cased, so
     * get becomes GET.
     */
    public List<StubMapping> convert(OpenApi3 model) {
        List<StubMapping> stubs = model.getPaths().entrySet().stream()
                .map(pathEntry -> {
                    final String urlTemplate = pathEntry.getKey();

                    final Map<String, Operation> operations = pathEntry.getValue().getOperations();

                    return operations.entrySet().stream().map(operationEntry -> {
                        final Operation operation = operationEntry.getValue();
                        final String name = generateStubName(operation);
                        final String method = operationEntry.getKey().toUpperCase();
                        final String operationId = MoreObjects.firstNonNull(operation.getOperationId(), "(none)");

                        final Set<Map.Entry<String, Response>> responseEntries = operation.getResponses().entrySet();

                        // Only keys that parse as numbers, such as 200 or 404, become statuses;
                        // default and range keys like 2XX are skipped here.
                        List<ResponseContentType> responseContentTypes = responseEntries.stream()
                                .filter(entry -> NumberUtils.isCreatable(entry.getKey()))
                                .flatMap(this::convertToResponseContentTypes)
                                .collect(Collectors.toList());

                        // An operation with no usable numeric response falls back to its default
                        // response, served as status 200. With neither, the operation produces no
                        // stubs.
                        if (responseContentTypes.isEmpty()) {
                            responseContentTypes = responseEntries.stream()
                                    .filter(entry -> entry.getKey().equals("default"))
                                    .map(entry -> ImmutablePair.of("200", entry.getValue()))
                                    .flatMap(this::convertToResponseContentTypes)
                                    .collect(Collectors.toList());
                        }

                        return convertContentTypesToStubs(pathEntry, urlTemplate, operation, name, method,
                                operationId, responseContentTypes);
                    }).flatMap(s -> s);

                })
                .flatMap(s -> s)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The list is returned in reverse of document order, and the importer adds or edits stubs
        // in the order of this list.
        return Lists.reverse(stubs);
    }


    /**
     * A response with no content types yields one entry with a null name and media type, which
     * later becomes a bodiless stub. Otherwise there is one entry per media type, so a 200 with
     * JSON and XML gives two.
     */
    private Stream<? extends ResponseContentType> convertToResponseContentTypes(Map.Entry<String, Response> responseEntry) {
        int status = Integer.parseInt(responseEntry.getKey());
        final Map<String, MediaType> contentTypes = responseEntry.getValue().getContentMediaTypes();

        if (contentTypes.isEmpty()) {
            return Stream.of(new ResponseContentType(status, responseEntry.getValue(), null, null));
        } else {
            return contentTypes.entrySet().stream().map(contentTypeEntry ->
                            new ResponseContentType(status, responseEntry.getValue(), contentTypeEntry.getKey(), contentTypeEntry.getValue())
            );
        }
    }

    private Map<String, StringValuePattern> convertParametersToQueryMatchers(
            Path path,
            Operation operation,
            Map<String, Object> paramValueMap
    ) {
        // combineAndFilterParameters already keeps one entry per name, so the toMap below never
        // meets a duplicate key.
        final List<AttributeWithSchema> parameters = combineAndFilterParameters(path.getParameters(), operation.getParameters(), "query");
        // Only required query parameters are matched. A value from the example's parameter map
        // wins over a generated one. It is left unencoded, as WireMock compares decoded values.
        return parameters.stream().filter(parameter -> parameter.required)
                .collect(Collectors.toMap(
                        parameter -> parameter.name,
                        parameter -> {
                            final Object value = paramValueMap.containsKey(parameter.name) ?
                                    paramValueMap.get(parameter.name) : dataGenerators.createFor(parameter).generateValue();
                            return new EqualToPattern(value.toString());
                        }
                ));
    }

    private Stream<StubMapping> convertContentTypesToStubs(Map.Entry<String, Path> pathEntry, String urlTemplate,
                                                           Operation operation, String name, String method,
                                                           String operationId, List<ResponseContentType> responseContentTypes) {
        return responseContentTypes.stream().map(responseContentType -> {
            // Bodiless branch: makes one stub with a status only. It matches required query
            // parameters with generated values, since there is no example parameter map.
            if (responseContentType.mediaType == null) {
                // With the summary Get pet and status 204 the name is "Get pet - 204"; without a
                // summary or description it stays null.
                final String stubName = name != null ? name + " - " + responseContentType.responseStatus : null;
                final Map<String, StringValuePattern> queryParams = convertParametersToQueryMatchers(pathEntry.getValue(), operation, Collections.emptyMap());
                return createDefaultNoContentTypeStub(urlTemplate, stubName, method, operationId, queryParams, responseContentType.responseStatus, pathEntry.getValue(), operation);
            }

            final String mediaType = defaultIfWildcard(responseContentType.contentTypeName);
            final MediaType mediaTypeContent = responseContentType.mediaType;
            // An empty list here means this media type produces no stubs at all.
            final List<ExampleSpec> exampleSpecs = findOrGenerateResponseExamples(mediaTypeContent);
            // Distinct content type names are counted across all statuses of the operation; a
            // bodiless response's null does not count. For example, application/json plus
            // application/xml gives 2, so each stub gets a name suffix and an Accept matcher.
            final boolean hasMoreThanOneContentType = responseContentTypes.stream().map(contentTypeForFilter -> contentTypeForFilter.contentTypeName).filter(Objects::nonNull).collect(Collectors.toSet()).size() > 1;

            return exampleSpecs.stream().map( exampleSpec -> {
                // For example, Get pet with two content types and an example named cat becomes
                // "Get pet (application/xml) - cat".
                String nameSuffix = hasMoreThanOneContentType ? " (" + mediaType + ")" : "";
                if (exampleSpec.getName() != null) {
                    nameSuffix += " - " + exampleSpec.getName();
                }

                // Each example is built separately, so its x-parameter-values can give it its own
                // path and query values.
                final UrlPattern urlPattern = generateUrlPath(urlTemplate, pathEntry.getValue(), operation, exampleSpec.getParameterMap());
                final Map<String, StringValuePattern> queryParams = convertParametersToQueryMatchers(pathEntry.getValue(), operation, exampleSpec.getParameterMap());

                final MappingBuilder stubBuilder = WireMock.request(method, urlPattern)
                        .persistent()
                        .withName(MoreObjects.firstNonNull(name, "") + nameSuffix)
                        .withMetadata(buildMetadata(operationId, mediaTypeContent))
                        .withQueryParams(queryParams);

                // With several content types, stubs for the same status and path are told apart by
                // the request's Accept header containing the media type.
                if (hasMoreThanOneContentType) stubBuilder.withHeader("Accept", WireMock.containing(mediaType));

                return stubBuilder
                        .willReturn(
                                WireMock.aResponse()
                                        .withStatus(responseContentType.responseStatus)
                                        .withHeader("Content-Type", mediaType)
                                        .withBody(exampleSpec.getBody())
                        )
                        .build();
            });

        }).flatMap(s -> s);
    }

    private static String defaultIfWildcard(String contentType) {
        return contentType.equals("*/*") ? "application/json" : contentType;
    }

    /**
     * Unlike content stubs, this one sets no Content-Type header, no body and no Accept matcher,
     * and its path uses only generated parameter values.
     */
    private Stream<StubMapping> createDefaultNoContentTypeStub(String urlTemplate,
                                                               String name, String method, String operationId,
                                                               Map<String, StringValuePattern> queryParams, int status,
                                                               Path path,
                                                               Operation operation) {
        return Stream.of(WireMock.request(method, generateUrlPath(urlTemplate, path, operation, Collections.emptyMap()))
                .persistent()
                .withName(name)
                .withMetadata(buildMetadata(operationId, null))
                .withQueryParams(queryParams)
                .willReturn(
                        WireMock.aResponse()
                                .withStatus(status)
                )
                .build()
        );
    }

    private static Metadata buildMetadata(String operationId, MediaType mediaTypeContent) {
        // The schema stays null for bodiless stubs and when the schema's text form is empty;
        // otherwise that text is read as JSON into a map.
        Map<String,Object> schemaMap = null;
        if (mediaTypeContent != null) {
            final Schema schema = mediaTypeContent.getSchema(true);
            if (!StringUtils.isEmpty(schema.toString())) {
                schemaMap = Json.read(schema.toString(), Map.class);
            }
        }

        // The MockLab creation record for an OAS import, holding the operationId and schema, is
        // written into a fresh Metadata.
        return MockLabStubMetadata
                .createdNowViaOas(operationId, schemaMap)
                .mergeInto(new Metadata());
    }

    /**
     * Precedence: a single example wins, then named examples with one stub each, then one example
     * generated from the schema. With none of these, the result is an empty list.
     */
    private List<ExampleSpec> findOrGenerateResponseExamples(MediaType mediaTypeContent) {
        if (mediaTypeContent.getExample() != null) {
            return Collections.singletonList(new ExampleSpec(null, convertExampleToString(mediaTypeContent.getExample()), Collections.emptyMap()));
        }

        if (mediaTypeContent.getExamples().size() > 0) {
            final List<ExampleSpec> exampleSpecs = new ArrayList<>(mediaTypeContent.getExamples().size());
            mediaTypeContent.getExamples().forEach((name, example) -> {
                // A named example may carry an x-parameter-values map from parameter name to
                // value. Anything that is not a map is ignored, and the example then uses
                // generated values.
                final Object paramValuesObj = example.getExtension("x-parameter-values");
                final Map<String,Object> parameterMap = (paramValuesObj instanceof Map) ?
                        (Map<String,Object>) paramValuesObj :
                        Collections.emptyMap();
                exampleSpecs.add(new ExampleSpec(name, convertExampleToString(example.getValue()), parameterMap));
            } );
            return exampleSpecs;
        }

        final Schema schema = mediaTypeContent.getSchema(true);
        if (schema != null) {
            final ExampleSpec exampleSpec = new ExampleSpec(null, schemaToExample(schema), Collections.emptyMap());
            return Collections.singletonList(exampleSpec);
        }

        return Collections.emptyList();
    }

    /**
     * The kaizen schema is adapted to the shared JsonSchema form, SchemaExampleGenerator builds a
     * JSON value from it, and that value is written out as text.
     */
    private String schemaToExample(Schema schema) {
        JsonSchema jsonSchema = JsonSchemaFactory.adapt(schema);
        JsonNode jsonNode = new SchemaExampleGenerator(dataGenerators, AttributeWithSchema.anonymous(jsonSchema, true)).generate();
        return Json.write(jsonNode);
    }

    /**
     * Strings are used as the body verbatim, so XML or plain-text examples are not quoted. Any
     * other value, such as a map or list, is serialised as JSON.
     */
    private static String convertExampleToString(Object exampleValue) {
        if (CharSequence.class.isAssignableFrom(exampleValue.getClass())) {
            return exampleValue.toString();
        }

        return Json.write(exampleValue);
    }

    /**
     * The summary wins over the description, which is cut to its first line. With neither, the
     * name is null.
     */
    private String generateStubName(Operation operation) {
        if (operation.getSummary() != null) {
            return operation.getSummary();
        } else if (operation.getDescription() != null) {
            return truncateTo80WithEllipsis(operation.getDescription());
        }
        return null;
    }

    /**
     * A first line of 100 characters becomes its first 80 characters plus "...", 83 in all; lines
     * of 80 or fewer are kept whole.
     */
    private static String truncateTo80WithEllipsis(String s) {
        final String firstLine = s.split("\n")[0];
        if (firstLine.length() <= 80) {
            return firstLine;
        }
        return StringUtils.truncate(firstLine, 80) + "...";
    }

    /**
     * Matches the exact generated path only; query parameters are matched separately. The importer
     * compares this path when looking for stubs to overwrite.
     */
    private UrlPattern generateUrlPath(String urlTemplateString, Path path, Operation operation, Map<String, Object> parameterMap) {
        final UriTemplate urlTemplate = new UriTemplate(urlTemplateString);

        final List<AttributeWithSchema> definedParameters =
                combineAndFilterParameters(path.getParameters(), operation.getParameters(), "path");
        final Set<String> definedParameterNames = definedParameters.stream().map(p -> p.name).collect(Collectors.toSet());

        // template variables without a declared parameter get a random 8-character value
        final Stream<AttributeWithSchema> generatedParameters = urlTemplate.getTemplateVariables().stream()
                .filter(variable -> !definedParameterNames.contains(variable))
                .map(variableName -> new AttributeWithSchema(variableName, true, MutableJsonSchema.string().pattern("[0-9a-z]{8}")));

        // Declared parameters come first, then generated ones. UrlGenerator fills the template
        // from these together with the example's parameter map.
        final List<AttributeWithSchema> allParameters = Stream.concat(definedParameters.stream(), generatedParameters)
                .collect(Collectors.toList());

        final UrlGenerator urlGenerator = new UrlGenerator(dataGenerators, urlTemplate, allParameters, parameterMap);
        final String url = urlGenerator.generateValue();

        return WireMock.urlPathEqualTo(url);
    }

    /**
     * Path-level parameters come before operation-level ones. An operation-level parameter
     * overrides a path-level one of the same name.
     */
    private static List<AttributeWithSchema> combineAndFilterParameters(
            List<Parameter> first,
            List<Parameter> second,
            String onlyIn
    ) {
        // Keeps only parameters whose in value matches onlyIn, such as query or path. The
        // LinkedHashMap keeps first-seen order, so an overriding operation parameter takes the
        // slot of the path-level one. A later duplicate within one list also wins.
        return Stream.concat(first.stream(), second.stream())
                .filter(parameter -> onlyIn.equals(parameter.getIn()))
                .collect(Collectors.toMap(Parameter::getName, AttributeWithSchemaFactory::createFrom,
                        (pathLevel, operationLevel) -> operationLevel, LinkedHashMap::new))
                .values().stream()
                .collect(Collectors.toList());
    }

    /**
     * One response status paired with one media type; contentTypeName and mediaType are both null
     * when the response has no content.
     */
    private static class ResponseContentType {
        final int responseStatus;
        final Response response;
        final String contentTypeName;
        final MediaType mediaType;

        public ResponseContentType(int responseStatus, Response response, String contentTypeName, MediaType mediaType) {
            this.responseStatus = responseStatus;
            this.response = response;
            this.contentTypeName = contentTypeName;
            this.mediaType = mediaType;
        }
    }

    /**
     * One response body to stub. name is null for a single example or a schema-generated body, and
     * parameterMap is empty unless the example had x-parameter-values.
     */
    private static class ExampleSpec {

        private final String name;
        private final String body;
        private final Map<String,Object> parameterMap;

        public ExampleSpec(String name, String body, Map<String, Object> parameterMap) {
            this.name = name;
            this.body = body;
            this.parameterMap = parameterMap;
        }
        public String getName() { return name; }
        public String getBody() { return body; }
        public Map<String,Object> getParameterMap() { return parameterMap; }
    }
}
