/*
 * Exposes a parser Schema through the core JsonSchema interface by passing each getter through to
 * the wrapped schema. Nested schemas (items, properties, allOf, anyOf, oneOf) are wrapped again
 * through JsonSchemaFactory on every call. The schema tree is therefore adapted lazily, one level
 * at a time, and is never converted up front.
 */
package org.wiremock.studio.stubimport.oas.schemaadapter;

import com.reprezen.kaizen.oasparser.model3.Schema;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.wiremock.studio.stubimport.core.schema.DataType;
import org.wiremock.studio.stubimport.core.schema.JsonSchema;

import wiremock.com.google.common.collect.ImmutableSet;

public class ReprezenSchemaAdapter implements JsonSchema {
    /**
     * The parser schema that every getter reads from; nested adapters wrap its child schemas.
     */
    protected final Schema target;

    public ReprezenSchemaAdapter(Schema target) {
        this.target = target;
    }

    @Override
    public String getName() {
        return target.getName();
    }

    @Override
    public DataType getType() {
        return DataType.of(target.getType());
    }

    @Override
    public String getFormat() {
        return target.getFormat();
    }

    @Override
    public Set<Object> getEnum() {
        // Reports an empty enum list as null rather than as an empty set; otherwise it returns an
        // immutable copy, so repeated values collapse into one.
        if (target.getEnums().size() == 0)
            return null;
        return ImmutableSet.copyOf(target.getEnums());
    }

    @Override
    public Object getConstant() {
        // Always null: no constant is read from the wrapped schema.
        return null;
    }

    @Override
    public Number getMinimum() {
        return target.getMinimum();
    }

    @Override
    public Number getMaximum() {
        return target.getMaximum();
    }

    @Override
    public Integer getMinLength() {
        return target.getMinLength();
    }

    @Override
    public Integer getMaxLength() {
        return target.getMaxLength();
    }

    @Override
    public String getPattern() {
        return target.getPattern();
    }

    @Override
    public JsonSchema getItems() {
        // The items schema is wrapped without a null check, so callers always receive an adapter.
        return JsonSchemaFactory.adapt(target.getItemsSchema());
    }

    @Override
    public Map<String, JsonSchema> getProperties() {
        // Builds a fresh map on every call, keyed by property name, with each property schema
        // wrapped in its own adapter.
        return target.getProperties().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> JsonSchemaFactory.adapt(e.getValue())));
    }

    @Override
    public Set<String> getRequired() {
        // Returns an immutable copy, so a field name listed twice appears only once.
        return ImmutableSet.copyOf(target.getRequiredFields());
    }

    @Override
    public List<JsonSchema> getAllOf() {
        return JsonSchemaFactory.adaptAll(target.getAllOfSchemas());
    }

    @Override
    public List<JsonSchema> getAnyOf() {
        return JsonSchemaFactory.adaptAll(target.getAnyOfSchemas());
    }

    @Override
    public List<JsonSchema> getOneOf() {
        return JsonSchemaFactory.adaptAll(target.getOneOfSchemas());
    }

    @Override
    public Optional<Object> getExtension(String name) {
        // A missing extension becomes an empty Optional instead of null.
        return Optional.ofNullable(target.getExtension(name));
    }
}
