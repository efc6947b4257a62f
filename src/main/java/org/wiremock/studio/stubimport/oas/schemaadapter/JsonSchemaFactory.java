/*
 * Wraps parser schema objects in the adapter that implements the core JsonSchema interface, either
 * one at a time or a whole collection at once.
 */
package org.wiremock.studio.stubimport.oas.schemaadapter;

import com.reprezen.kaizen.oasparser.model3.Schema;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

public class JsonSchemaFactory {

    public static JsonSchema adapt(Schema target) {
        return new ReprezenSchemaAdapter(target);
    }

    /**
     * Keeps the collection's iteration order; an empty collection gives an empty list.
     */
    public static List<JsonSchema> adaptAll(Collection<Schema> schemas) {
        return schemas.stream().map(JsonSchemaFactory::adapt).collect(Collectors.toList());
    }
}
