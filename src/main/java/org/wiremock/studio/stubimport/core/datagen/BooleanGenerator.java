/*
 * Yields true or false from Faker's boolean provider for boolean schemas; the schema itself is
 * never read.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

public class BooleanGenerator extends BaseDataGenerator<Boolean> {

    protected BooleanGenerator(Faker faker, Random random, JsonSchema schema) {
        super(faker, random, schema);
    }

    @Override
    public Boolean generateValue() {
        return faker.bool().bool();
    }
}
