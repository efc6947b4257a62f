/*
 * Fallback factories keyed only on schema type: each constant returns its generator for an exact
 * type match and otherwise stays empty. Because the four checks test distinct types, at most one
 * constant can match. Types with no constant here yield nothing, and DataGenerators then falls
 * back to a StringGenerator.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Optional;
import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.DataType;

enum DefaultFactory implements DataGeneratorFactory {
    BOOLEAN {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker, Random random, AttributeWithSchema parameter) {
            return parameter.schema.getType() == DataType.BOOLEAN
                ? Optional.of(new BooleanGenerator(faker, random, parameter.schema))
                : Optional.empty();
        }
    },
    INTEGER {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker, Random random, AttributeWithSchema parameter) {
            return parameter.schema.getType() == DataType.INTEGER
                ? Optional.of(new IntegerGenerator(faker, random, parameter.schema))
                : Optional.empty();
        }
    },
    NUMBER {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker, Random random, AttributeWithSchema parameter) {
            return parameter.schema.getType() == DataType.NUMBER
                ? Optional.of(new NumberGenerator(faker, random, parameter.schema))
                : Optional.empty();
        }
    },
    /**
     * When called from DataGenerators, a string schema reaches this only after the format and
     * FakerFactory lookups came up empty.
     */
    STRING {
        @Override
        public Optional<DataGenerator<?>> create(Faker faker, Random random, AttributeWithSchema parameter) {
            return parameter.schema.getType() == DataType.STRING
                ? Optional.of(new StringGenerator(faker, random, parameter.schema))
                : Optional.empty();
        }
    }
}
