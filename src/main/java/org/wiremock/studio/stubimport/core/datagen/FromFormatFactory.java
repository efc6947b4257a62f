/*
 * Picks a value generator for a string schema from its format keyword. Each enum constant is one
 * factory: it returns a generator only when the schema type is STRING and the format equals one of
 * its own names, and an empty Optional otherwise. createFor asks every constant in declaration
 * order and takes the first generator offered. No two constants accept the same format, so at most
 * one can match. Schemas of another type, or with a missing or unlisted format, get a plain
 * StringGenerator built from the same faker, random and schema.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Arrays;
import java.util.Optional;
import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.DataType;

enum FromFormatFactory implements DataGeneratorFactory {

    /**
     * Declaration order sets the order in which createFor tries the factories.
     */
    DATE {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker,
                                                 Random random,
                                                 AttributeWithSchema parameter) {
            // The literal is compared first, so a null format fails the match instead of throwing.
            return parameter.schema.getType() == DataType.STRING && "date".equals(parameter.schema.getFormat()) ?
                    Optional.of(new DateGenerator(faker, random, parameter.schema)) :
                    Optional.empty();
        }
    },
    TIME {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker,
                                                 Random random,
                                                 AttributeWithSchema parameter) {
            return parameter.schema.getType() == DataType.STRING && "time".equals(parameter.schema.getFormat()) ?
                    Optional.of(new TimeGenerator(faker, random, parameter.schema)) :
                    Optional.empty();
        }
    },
    DATE_TIME {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker,
                                                 Random random,
                                                 AttributeWithSchema parameter) {
            return parameter.schema.getType() == DataType.STRING && "date-time".equals(parameter.schema.getFormat()) ?
                    Optional.of(new DateTimeGenerator(faker, random, parameter.schema)) :
                    Optional.empty();
        }
    },
    HOSTNAME {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker,
                                                 Random random,
                                                 AttributeWithSchema parameter) {
            return parameter.schema.getType() == DataType.STRING && "hostname".equals(parameter.schema.getFormat()) ?
                    Optional.of(new HostnameGenerator(faker, random, parameter.schema)) :
                    Optional.empty();
        }
    },
    UUID {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker,
                                                 Random random,
                                                 AttributeWithSchema parameter) {
            return parameter.schema.getType() == DataType.STRING && "uuid".equals(parameter.schema.getFormat()) ?
                    Optional.of(new UuidGenerator(faker, random, parameter.schema)) :
                    Optional.empty();
        }
    },

    EMAIL {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker,
                                                 Random random,
                                                 AttributeWithSchema parameter) {
            // The plain and the internationalised email formats share one generator.
            return parameter.schema.getType() == DataType.STRING && ("email".equals(parameter.schema.getFormat()) || "idn-email".equals(parameter.schema.getFormat())) ?
                    Optional.of(new EmailGenerator(faker, random, parameter.schema)) :
                    Optional.empty();
        }
    };

    /**
     * Each constant's create result is mapped, empty ones are dropped, and flatMap unwraps the
     * first one left. Example: a STRING schema with format "uuid" gets a UuidGenerator, while one
     * with format "byte" gets the StringGenerator fallback.
     */
    static DataGenerator<?> createFor(Faker faker, Random random, AttributeWithSchema parameter) {
        return Arrays.stream(FromFormatFactory.values())
                .map(factory -> factory.create(faker, random, parameter))
                .filter(Optional::isPresent)
                .findFirst()
                .flatMap(f -> f)
                .orElse(new StringGenerator(faker, random, parameter.schema));
    }
}
