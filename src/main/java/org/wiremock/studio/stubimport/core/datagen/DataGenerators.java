/*
 * Chooses a value generator for a schema-described attribute by trying groups of factories in
 * priority order, falling back to a plain string generator.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Arrays;
import java.util.Optional;
import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.DataType;

public class DataGenerators {

    private final Random random;
    private final Faker faker;

    public DataGenerators() {
        // The fixed seed is shared with Faker, so each new instance replays the same random draws
        // for the same sequence of calls.
        this.random = new Random(1);
        this.faker = new Faker(random);
    }

    public DataGenerator<?> createFor(AttributeWithSchema parameter) {
        Optional<DataGenerator<?>> generatorOpt = Optional.empty();

        if (parameter.schema.getFormat() != null) {
            generatorOpt = maybeFindGenerator(FromFormatFactory.values(), parameter);
        }

        // Name rules and x-faker only apply to string schemas, so an integer attribute named
        // user_id skips them and reaches DefaultFactory.INTEGER.
        if (generatorOpt.isEmpty() && parameter.schema.getType() == DataType.STRING) {
            generatorOpt = new FakerFactory().create(faker, random, parameter);
        }

        if (generatorOpt.isEmpty()) {
            generatorOpt = maybeFindGenerator(DefaultFactory.values(), parameter);
        }

        return generatorOpt.orElse(new StringGenerator(faker, random, parameter.schema));
    }

    private <T extends DataGeneratorFactory> Optional<DataGenerator<?>> maybeFindGenerator(
        T[] values,
        AttributeWithSchema parameter
    ) {
        // The stream is lazy, so factories after the first match are never asked to create a
        // generator.
        return Arrays
            .stream(values)
            .map(factory -> factory.create(faker, random, parameter))
            .filter(Optional::isPresent)
            .findFirst()
            .flatMap(f -> f);
    }
}
