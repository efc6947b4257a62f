/*
 * Produces a UTC time-of-day string: the current moment shifted by a random number of seconds
 * between -10000 and 10000, formatted with ISO_TIME in zone Z so the text ends with the offset Z.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

public class TimeGenerator extends BaseDataGenerator<String> {

    protected TimeGenerator(Faker faker, Random random, JsonSchema schema) {
        super(faker, random, schema);
    }

    @Override
    public String generateValue() {
        int offsetSeconds = faker.random().nextInt(-10000, 10000);
        ZonedDateTime dateTime = ZonedDateTime.now().plusSeconds(offsetSeconds);

        return DateTimeFormatter.ISO_TIME
                .withZone(ZoneId.of("Z"))
                .format(dateTime);
    }

}
