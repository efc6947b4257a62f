/*
 * Presents an ordered list of schemas as one merged schema. Single-valued attributes come from the
 * first schema whose value is non-null, so earlier schemas override later ones, and type falls
 * back to OBJECT when none sets it. Properties and required names are merged across all schemas,
 * and the allOf, anyOf and oneOf lists are concatenated. An extension comes from the first schema
 * that has it. JsonSchema.combine builds these with the combining schema first.
 */
package org.wiremock.studio.stubimport.core.schema;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import wiremock.com.google.common.collect.ImmutableSet;

public class CompositeJsonSchema implements JsonSchema {

    /**
     * The list is kept as given, not copied, and its order decides which schema wins each
     * attribute.
     */
    private final List<? extends JsonSchema> schemas;

    public CompositeJsonSchema(List<JsonSchema> schemas) {
        this.schemas = schemas;
    }

    @Override
    public String getName() {
        return findFirst(JsonSchema::getName, null);
    }

    @Override
    public DataType getType() {
        // Example: if the first schema leaves type null and the second is INTEGER, the result is
        // INTEGER. If all of them leave it null, the result is OBJECT.
        return findFirst(JsonSchema::getType, DataType.OBJECT);
    }

    @Override
    public String getFormat() {
        return findFirst(JsonSchema::getFormat, null);
    }

    @Override
    public Set<Object> getEnum() {
        return findFirst(JsonSchema::getEnum, null);
    }

    @Override
    public Object getConstant() {
        return findFirst(JsonSchema::getConstant, null);
    }

    @Override
    public Number getMinimum() {
        return findFirst(JsonSchema::getMinimum, null);
    }

    @Override
    public Number getMaximum() {
        return findFirst(JsonSchema::getMaximum, null);
    }

    @Override
    public JsonSchema getItems() {
        return findFirst(JsonSchema::getItems, null);
    }

    @Override
    public Map<String, JsonSchema> getProperties() {
        // putIfAbsent keeps the first schema's entry for a repeated key, and the LinkedHashMap
        // keeps first-seen order. Example: A with {id, name} and B with {name, age} give id and
        // name from A, then age from B.
        Map<String, JsonSchema> properties = new LinkedHashMap<>();
        schemas.stream()
                .map(schema -> schema.getProperties().entrySet())
                .flatMap(Collection::stream)
                .forEach(entry -> properties.putIfAbsent(entry.getKey(), entry.getValue()));

        return properties;
    }

    @Override
    public Set<String> getRequired() {
        // Required names are the union over all schemas, with duplicates dropped in order of first
        // appearance.
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        schemas.forEach(schema -> builder.addAll(schema.getRequired()));
        return builder.build();
    }

    @Override
    public Integer getMinLength() {
        return findFirst(JsonSchema::getMinLength, null);
    }

    @Override
    public Integer getMaxLength() {
        return findFirst(JsonSchema::getMaxLength, null);
    }

    @Override
    public String getPattern() {
        return findFirst(JsonSchema::getPattern, null);
    }

    @Override
    public List<JsonSchema> getAllOf() {
        return concatenate(JsonSchema::getAllOf);
    }

    @Override
    public List<JsonSchema> getAnyOf() {
        return concatenate(JsonSchema::getAnyOf);
    }

    @Override
    public List<JsonSchema> getOneOf() {
        return concatenate(JsonSchema::getOneOf);
    }

    @Override
    public Optional<Object> getExtension(String name) {
        // Schemas without the extension are skipped, so the first schema that has it supplies the
        // value.
        return schemas
                .stream()
                .map(schema -> schema.getExtension(name).orElse(null))
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * Joins the lists from every schema in order, without removing duplicates. A schema that
     * leaves the list unset adds nothing.
     */
    private List<JsonSchema> concatenate(Function<? super JsonSchema, List<JsonSchema>> attributeGetter) {
        return schemas.stream()
                .map(attributeGetter)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private <R> R findFirst(Function<? super JsonSchema, R> attributeGetter, R defaultValue) {
        return schemas.stream()
                .map(attributeGetter)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(defaultValue);
    }
}
