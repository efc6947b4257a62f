/*
 * Turns an OpenAPI parameter into a core attribute carrying its name, its required flag and its
 * schema, wrapped in the schema adapter.
 */
package org.wiremock.studio.stubimport.oas.datagen;

import com.reprezen.kaizen.oasparser.model3.Parameter;

import org.wiremock.studio.stubimport.core.datagen.AttributeWithSchema;
import org.wiremock.studio.stubimport.oas.schemaadapter.ReprezenSchemaAdapter;

public class AttributeWithSchemaFactory {

    public static AttributeWithSchema createFrom(Parameter parameter) {
        return new AttributeWithSchema(
                parameter.getName(),
                parameter.isRequired(),
                new ReprezenSchemaAdapter(parameter.getSchema())
        );
    }
}
