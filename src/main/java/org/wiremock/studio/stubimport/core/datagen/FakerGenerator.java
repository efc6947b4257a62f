/*
 * String generator whose default value comes from a faker path resolved against Faker and a
 * per-generator CustomFakers built on the same Faker and Random.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Optional;
import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

import wiremock.com.google.common.annotations.VisibleForTesting;

public class FakerGenerator extends StringGenerator {

    private final String fakerPath;
    private final CustomFakers customFakers;

    public FakerGenerator(Faker faker, Random random, JsonSchema schema, String fakerPath) {
        super(faker, random, schema);
        this.fakerPath = fakerPath;
        this.customFakers = new CustomFakers(faker, random);
    }

    @Override
    protected String generateDefault(int minLength, int maxLength) {
        // A resolved value is fitted to the length bounds through the inherited trimOrPad; if the
        // path resolves to nothing, the superclass's plain string default is used.
        Optional<String> maybeValue = FakerPathMethodResolver.resolve(fakerPath, faker, customFakers);
        return maybeValue
            .map(value -> trimOrPad(value, minLength, maxLength))
            .orElse(super.generateDefault(minLength, maxLength));
    }

    @VisibleForTesting
    public String getFakerPath() {
        return fakerPath;
    }
}
