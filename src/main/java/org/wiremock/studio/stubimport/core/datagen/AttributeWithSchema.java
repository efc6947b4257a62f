/*
 * Immutable pairing of a JSON schema with an optional attribute name and a required flag, used as
 * the input that every generator factory inspects.
 */
package org.wiremock.studio.stubimport.core.datagen;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

public class AttributeWithSchema {
    public final String name;
    public final boolean required;
    public final JsonSchema schema;

    /**
     * A null name makes FakerFactory skip its name-based rules and rely only on an x-faker
     * extension.
     */
    public static AttributeWithSchema anonymous(JsonSchema schema, boolean required) {
        return new AttributeWithSchema(null, required, schema);
    }

    public static AttributeWithSchema named(String name, JsonSchema schema, boolean required) {
        return new AttributeWithSchema(name, required, schema);
    }

    public AttributeWithSchema(String name, boolean required, JsonSchema schema) {
        this.name = name;
        this.required = required;
        this.schema = schema;
    }
}
