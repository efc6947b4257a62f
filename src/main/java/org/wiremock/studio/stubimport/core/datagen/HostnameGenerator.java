/*
 * Produces a hostname-shaped value with faker.regexify: six to ten random lowercase letters or
 * digits, then the fixed suffix ".sample.example". The schema is not consulted.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

public class HostnameGenerator extends BaseDataGenerator<String> {

    protected HostnameGenerator(Faker faker, Random random, JsonSchema schema) {
        super(faker, random, schema);
    }

    @Override
    public String generateValue() {
        return faker.regexify("[0-9a-z]{6,10}\\.sample\\.example");
    }
}
