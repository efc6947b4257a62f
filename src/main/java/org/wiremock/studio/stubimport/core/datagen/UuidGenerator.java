/*
 * Returns the text of a random java.util.UUID on each call. The schema, faker and random handed to
 * the constructor play no part in the value.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Random;
import java.util.UUID;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

public class UuidGenerator extends BaseDataGenerator<String> {

    protected UuidGenerator(Faker faker, Random random, JsonSchema schema) {
        super(faker, random, schema);
    }

    @Override
    public String generateValue() {
        return UUID.randomUUID().toString();
    }
}
