/*
 * Strategy that returns a generator when it handles the attribute, otherwise an empty Optional.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Optional;
import java.util.Random;

interface DataGeneratorFactory {
    Optional<DataGenerator<?>> create(
        Faker faker,
        Random random,
        AttributeWithSchema parameter
    );
}
