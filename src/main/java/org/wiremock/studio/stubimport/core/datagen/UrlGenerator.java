/*
 * Builds a URL from a URI template by filling every listed parameter. A value supplied in
 * paramValueMap is used as is; any other value is generated from the parameter's schema through
 * DataGenerators. Each value is URL-encoded before substitution.
 */
package org.wiremock.studio.stubimport.core.datagen;

import java.util.List;
import java.util.Map;

import org.glassfish.jersey.uri.UriTemplate;
import org.wiremock.studio.system.UrlUtils;

import wiremock.com.google.common.collect.ImmutableMap;

public class UrlGenerator implements DataGenerator<String> {

    private final DataGenerators dataGenerators;
    private final UriTemplate template;
    private final List<AttributeWithSchema> parameters;
    private final Map<String, Object> paramValueMap;

    public UrlGenerator(DataGenerators dataGenerators, UriTemplate urlTemplate, List<AttributeWithSchema> parameters, Map<String, Object> paramValueMap) {
        this.dataGenerators = dataGenerators;
        this.template = urlTemplate;
        this.parameters = parameters;
        this.paramValueMap = paramValueMap;
    }

    @Override
    public String generateValue() {
        ImmutableMap.Builder<String, String> variableMapBuilder = ImmutableMap.builder();
        for (AttributeWithSchema parameter : parameters) {
            // For each parameter not in the map, a new generator is created on every call.
            Object value = paramValueMap.containsKey(parameter.name) ? paramValueMap.get(parameter.name) : dataGenerators.createFor(parameter).generateValue();
            String normalisedValue = UrlUtils.urlEncode(value.toString());
            // ImmutableMap.Builder's build rejects duplicate keys, so two parameters with the same
            // name make generateValue throw.
            variableMapBuilder.put(parameter.name, normalisedValue);
        }

        return template.createURI(variableMapBuilder.build());
    }
}
