package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Random;
import java.util.stream.LongStream;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;
import org.wiremock.studio.stubimport.core.schema.StandardFormats;
import org.wiremock.studio.system.ObjectUtils;

import wiremock.com.google.common.base.MoreObjects;

/**
 * Generates whole numbers from a schema. A constant wins over an enum, and an enum wins over the
 * minimum and maximum range.
 */
public class IntegerGenerator extends BaseDataGenerator<Long> {

    public IntegerGenerator(Faker faker, Random random, JsonSchema schema) {
        super(faker, random, schema);
    }

    @Override
    public Long generateValue() {
        if (schema.getConstant() != null) {
            // Throws ClassCastException if the constant is not a Number.
            return ((Number) schema.getConstant()).longValue();
        }
        if (schema.getEnum() != null) {
            Number number = ObjectUtils.pickRandom(schema.getEnum(), faker, Number.class);
            return number.longValue();
        }

        // Only the exact format "int32" narrows the default upper bound. Any other format, or
        // none, allows up to Long.MAX_VALUE.
        long maxLimit = schema.getFormat() != null && schema.getFormat().equals(StandardFormats.INT32) ?
                Integer.MAX_VALUE :
                Long.MAX_VALUE;

        // A missing minimum means 0. Fractional bounds are truncated by longValue, so a minimum of
        // 2.7 becomes 2.
        long min = MoreObjects.firstNonNull(schema.getMinimum(), 0.0).longValue();
        long max = MoreObjects.firstNonNull(schema.getMaximum(), maxLimit).longValue();

        return nextLong(min, max);
    }

    /**
     * The result is min plus faker's bounded random, which stays below max - min + 1. With min 1
     * and max 5 the result is 1 to 5. When that count overflows a long, random longs are drawn
     * until one falls from min to max.
     */
    private Long nextLong(long min, long max) {
        long range = max - min + 1;
        if (range > 0 || max < min) {
            return min + faker.random().nextLong(range);
        }
        return LongStream.generate(faker.random()::nextLong)
                .filter(value -> value >= min && value <= max)
                .findFirst()
                .getAsLong();
    }
}
