/*
 * Common base for concrete generators, holding the Faker, Random and schema they draw on, so each
 * subclass supplies only generateValue.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

public abstract class BaseDataGenerator<T> implements DataGenerator<T> {

    protected final Faker faker;
    protected final Random random;
    protected final JsonSchema schema;

    /**
     * DataGenerators builds its Faker on the same Random it passes here.
     */
    protected BaseDataGenerator(Faker faker, Random random, JsonSchema schema) {
        this.faker = faker;
        this.random = random;
        this.schema = schema;
    }
}
