/*
 * Builder-style schema whose setters assign a field and return this, so calls chain; the static
 * factories fix the data type at construction. Unset scalar keywords and the allOf, anyOf and
 * oneOf lists stay null, which CompositeJsonSchema and combine treat as absent. Properties,
 * required and extensions start empty and grow with each call. getProperties and getRequired hand
 * out the live collections.
 */
package org.wiremock.studio.stubimport.core.schema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import wiremock.com.google.common.collect.ImmutableSet;

public class MutableJsonSchema implements JsonSchema {

    protected String name;
    protected DataType type;
    protected String format;
    /**
     * Null means no enum restriction: IntegerGenerator, NumberGenerator and StringGenerator pick
     * from it only when it is non-null.
     */
    protected Set<Object> enumValues;
    /**
     * When this is non-null, those generators return it before looking at any other keyword.
     */
    protected Object constant;
    protected List<JsonSchema> allOf;
    protected List<JsonSchema> anyOf;
    protected List<JsonSchema> oneOf;
    protected Number minimum;
    protected Number maximum;
    protected Integer minLength;
    protected Integer maxLength;
    protected String pattern;
    /**
     * Typed as MutableJsonSchema, so only schemas of this class can be set as array items.
     */
    private MutableJsonSchema items;
    /**
     * Insertion-ordered, so properties keep the order they were added in.
     */
    private Map<String, JsonSchema> properties = new LinkedHashMap<>();
    /**
     * A HashSet, so required names have no defined order and repeats collapse.
     */
    private Set<String> required = new HashSet<>();
    private Map<String, Object> extensions = new LinkedHashMap<>();

    /**
     * Protected: code outside the package and its subclasses creates instances through the static
     * factories.
     */
    protected MutableJsonSchema(DataType type) {
        this.type = type;
    }

    public static MutableJsonSchema number() {
        return new MutableJsonSchema(DataType.NUMBER);
    }

    public static MutableJsonSchema integer() {
        return new MutableJsonSchema(DataType.INTEGER);
    }

    public static MutableJsonSchema string() {
        return new MutableJsonSchema(DataType.STRING);
    }

    public static MutableJsonSchema bool() {
        return new MutableJsonSchema(DataType.BOOLEAN);
    }

    public static MutableJsonSchema nul() {
        return new MutableJsonSchema(DataType.NULL);
    }

    public static MutableJsonSchema array() {
        return new MutableJsonSchema(DataType.ARRAY);
    }

    public static MutableJsonSchema object() {
        return new MutableJsonSchema(DataType.OBJECT);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getType() {
        return type;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public Set<Object> getEnum() {
        return enumValues;
    }

    @Override
    public Object getConstant() {
        return constant;
    }

    @Override
    public Number getMinimum() {
        return minimum;
    }

    @Override
    public Number getMaximum() {
        return maximum;
    }

    @Override
    public Integer getMinLength() {
        return minLength;
    }

    @Override
    public Integer getMaxLength() {
        return maxLength;
    }

    @Override
    public String getPattern() {
        return pattern;
    }

    public MutableJsonSchema name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Takes an int, so once set, a length limit can't be cleared back to null through the builder.
     */
    public MutableJsonSchema minLength(int minLength) {
        this.minLength = minLength;
        return this;
    }

    public MutableJsonSchema maxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public MutableJsonSchema pattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public MutableJsonSchema minimum(Number minimum) {
        this.minimum = minimum;
        return this;
    }

    public MutableJsonSchema maximum(Number maximum) {
        this.maximum = maximum;
        return this;
    }

    public MutableJsonSchema items(MutableJsonSchema schema) {
        this.items = schema;
        return this;
    }

    /**
     * A second call with the same name replaces the value.
     */
    public MutableJsonSchema extension(String name, Object value) {
        this.extensions.put(name, value);
        return this;
    }

    @Override
    public JsonSchema getItems() {
        return items;
    }

    @Override
    public Map<String, JsonSchema> getProperties() {
        return properties;
    }

    @Override
    public Set<String> getRequired() {
        return required;
    }

    /**
     * A repeated key replaces the earlier schema but keeps its original position.
     */
    public MutableJsonSchema property(String key, JsonSchema schema) {
        this.properties.put(key, schema);
        return this;
    }

    /**
     * Names accumulate across calls, and nothing clears them.
     */
    public MutableJsonSchema required(String... requiredAttributeNames) {
        this.required.addAll(Arrays.asList(requiredAttributeNames));
        return this;
    }

    @Override
    public List<JsonSchema> getAllOf() {
        return allOf;
    }

    @Override
    public List<JsonSchema> getAnyOf() {
        return anyOf;
    }

    @Override
    public List<JsonSchema> getOneOf() {
        return oneOf;
    }

    @Override
    public Optional<Object> getExtension(String name) {
        // A missing name gives an empty Optional, as does a name stored with null.
        return Optional.ofNullable(extensions.get(name));
    }

    public MutableJsonSchema format(String format) {
        this.format = format;
        return this;
    }

    public MutableJsonSchema enumValues(Object... enumValues) {
        // ImmutableSet.copyOf drops duplicates, keeps first-seen order and throws on null members.
        // Each call replaces the previous set.
        this.enumValues = ImmutableSet.copyOf(enumValues);
        return this;
    }

    public MutableJsonSchema constant(Object value) {
        this.constant = value;
        return this;
    }

    public MutableJsonSchema allOf(JsonSchema... schemas) {
        // Arrays.asList wraps the given array as a fixed-size list. Calling with no schemas stores
        // an empty list, which combine ignores just like null.
        this.allOf = Arrays.asList(schemas);
        return this;
    }

    public MutableJsonSchema anyOf(JsonSchema... schemas) {
        this.anyOf = Arrays.asList(schemas);
        return this;
    }

    public MutableJsonSchema oneOf(JsonSchema... schemas) {
        this.oneOf = Arrays.asList(schemas);
        return this;
    }
}
