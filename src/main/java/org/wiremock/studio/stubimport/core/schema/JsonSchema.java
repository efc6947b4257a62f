/*
 * Read-only view of a schema's keywords. combine flattens allOf, anyOf and oneOf into one
 * CompositeJsonSchema.
 */
package org.wiremock.studio.stubimport.core.schema;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.wiremock.studio.system.ObjectUtils;

import wiremock.com.google.common.collect.ImmutableList;

public interface JsonSchema {

    String getName();

    DataType getType();

    String getFormat();

    Set<Object> getEnum();

    Object getConstant();

    Number getMinimum();

    Number getMaximum();

    JsonSchema getItems();

    Map<String, JsonSchema> getProperties();

    Set<String> getRequired();

    Integer getMinLength();

    Integer getMaxLength();

    String getPattern();

    List<JsonSchema> getAllOf();

    List<JsonSchema> getAnyOf();

    List<JsonSchema> getOneOf();

    Optional<Object> getExtension(String name);

    /**
     * The list starts with this schema, then every allOf entry, then one anyOf entry and one oneOf
     * entry chosen by ObjectUtils.pickRandom; null or empty lists add nothing. The composite takes
     * the first non-null value, so this schema's own settings win, then allOf entries in order.
     */
    default JsonSchema combine() {
        ImmutableList.Builder<JsonSchema> builder = ImmutableList.<JsonSchema>builder().add(this);
        if (this.getAllOf() != null && this.getAllOf().size() > 0) {
            builder.addAll(this.getAllOf());
        }
        if (this.getAnyOf() != null && this.getAnyOf().size() > 0) {
            builder.add(ObjectUtils.pickRandom(this.getAnyOf()));
        }
        if (this.getOneOf() != null && this.getOneOf().size() > 0) {
            builder.add(ObjectUtils.pickRandom(this.getOneOf()));
        }
        return new CompositeJsonSchema(builder.build());
    }
}
