/*
 * Builds an address from a Faker first name, a dot and a last name under a fixed sample domain;
 * the schema is never consulted, so length limits are not applied.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;
import com.github.javafaker.Name;

import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

public class EmailGenerator extends BaseDataGenerator<String> {

    protected EmailGenerator(Faker faker, Random random, JsonSchema schema) {
        super(faker, random, schema);
    }

    @Override
    public String generateValue() {
        Name name = faker.name();
        return String.format("%s.%s@email.sample.example", name.firstName(), name.lastName());
    }
}
