/*
 * Generates a double for a number schema: a constant wins, then a random enum member, and
 * otherwise a value drawn between the schema's minimum and maximum.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;
import org.wiremock.studio.system.ObjectUtils;

import wiremock.com.google.common.base.MoreObjects;

public class NumberGenerator extends BaseDataGenerator<Double> {

    private static final double DOUBLE_UNIT = 0x1.0p-53; // 1.0 / (1L << 53)

    public NumberGenerator(Faker faker, Random random, JsonSchema schema) {
        super(faker, random, schema);
    }

    @Override
    public Double generateValue() {
        if (schema.getConstant() != null) {
            return ((Number) schema.getConstant()).doubleValue();
        }
        if (schema.getEnum() != null) {
            Number number = ObjectUtils.pickRandom(schema.getEnum(), faker, Number.class);
            return number.doubleValue();
        }

        double maxLimit = schema.getFormat() != null && schema.getFormat().equals("float") ?
                Float.MAX_VALUE :
                Double.MAX_VALUE;

        // Unset bounds default to 0 and to the largest double, or to the largest float when the
        // format is "float". So with no minimum the result is never negative.
        double min = MoreObjects.firstNonNull(schema.getMinimum(), 0.0).doubleValue();
        double max = MoreObjects.firstNonNull(schema.getMaximum(), maxLimit).doubleValue();

        return nextDouble(min, max);
    }

    private double nextDouble(double origin, double bound) {
        // Keeping the top 53 bits of a random long and scaling by 2^-53 gives a fraction in [0,
        // 1). For example, a 53-bit value of 2^52 gives 0.5.
        double r = (faker.random().nextLong() >>> 11) * DOUBLE_UNIT;
        if (origin < bound) {
            r = r * (bound - origin) + origin;
            if (r >= bound) // correct for rounding
                r = Double.longBitsToDouble(Double.doubleToLongBits(bound) - 1);
        }
        return r;
    }
}
