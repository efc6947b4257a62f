/*
 * Generates a string for a schema: a constant's text first, then a random enum member, then a
 * value from the schema's regex pattern, and otherwise a random run of lowercase letters and
 * digits sized from the length limits. The pattern and the default run are both generated by
 * RgxGen. Because generateValue is final, generateDefault is the hook subclasses can replace for
 * the unconstrained case.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.curiousoddman.rgxgen.RgxGen;
import com.github.javafaker.Faker;

import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;
import org.wiremock.studio.system.ObjectUtils;

import wiremock.com.google.common.base.MoreObjects;
import wiremock.org.apache.commons.lang3.StringUtils;

public class StringGenerator extends BaseDataGenerator<String> {

    public StringGenerator(Faker faker, Random random, JsonSchema schema) {
        super(faker, random, schema);
    }

    @Override
    public final String generateValue() {
        if (schema.getConstant() != null) return schema.getConstant().toString();
        if (schema.getEnum() != null) return ObjectUtils.pickRandom(schema.getEnum(), faker, String.class);

        // Length limits only adjust a pattern's output when maxLength is set; a minLength on its
        // own is ignored on this path.
        if (schema.getPattern() != null) {
            return randomStringFromRegex(
                    schema.getPattern(),
                    schema.getMinLength(),
                    schema.getMaxLength()
            );
        }
        // If no length limits are given, the default is 3 to 200 characters. A missing limit never
        // passes the one that is given.
        int minLength = MoreObjects.firstNonNull(schema.getMinLength(),
                Math.min(3, MoreObjects.firstNonNull(schema.getMaxLength(), 3)));
        // Example: minLength 5 with no maxLength gives 5 to 200 characters, and maxLength 2 alone
        // gives exactly 2.
        return generateDefault(
            minLength,
            MoreObjects.firstNonNull(schema.getMaxLength(), Math.max(200, minLength))
        );
    }

    protected String generateDefault(int minLength, int maxLength) {
        // The regex quantifier already bounds the length, so no trimming limits are passed.
        return randomStringFromRegex(
                "[a-z0-9]{" + minLength + "," + maxLength + "}",
                null,
                null
        );
    }

    private String randomStringFromRegex(String pattern, Integer minLength, Integer maxLength) {
        // Surrounding slashes, as in "/^[a-z]+$/", are stripped so RgxGen sees only the
        // expression.
        pattern = pattern.startsWith("/") ? pattern.substring(1) : pattern;
        pattern = pattern.endsWith("/") ? pattern.substring(0, pattern.length() - 1) : pattern;

        RgxGen rgxGen = new RgxGen(pattern);

        String unTrimmedValue = rgxGen.generate();
        return maxLength != null ? trimOrPad(unTrimmedValue, minLength, maxLength) : unTrimmedValue;
    }

    protected String trimOrPad(String value, Integer minLength, Integer maxLength) {
        if (minLength != null && value.length() < minLength) {
            int missing = minLength - value.length();
            // Padding repeats the value's first character in front, so "abc" with minLength 5
            // becomes "aaabc". An empty value is padded with 'a'.
            String padding = value.length() > 0 ?
                    StringUtils.repeat(value.charAt(0), missing) :
                    StringUtils.repeat('a', missing);

            return padding + value;
        } else if (maxLength != null && value.length() > maxLength) {
            return StringUtils.truncate(value, maxLength);
        } else {
            return value;
        }
    }
}
