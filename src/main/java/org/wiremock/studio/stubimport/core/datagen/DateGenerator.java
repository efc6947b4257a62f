/*
 * Produces a date a random number of seconds, between -31536000 and 31536000, away from the
 * current moment, printed as an ISO local date for UTC.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;

import org.wiremock.studio.stubimport.core.schema.JsonSchema;

public class DateGenerator extends BaseDataGenerator<String> {

    protected DateGenerator(Faker faker, Random random, JsonSchema schema) {
        super(faker, random, schema);
    }

    @Override
    public String generateValue() {
        int offsetSeconds = faker.random().nextInt(-31536000, 31536000);
        var dateTime = ZonedDateTime.now().plusSeconds(offsetSeconds);
        // now() uses the system zone; overriding the formatter's zone converts the instant to UTC
        // first, so the printed day is the UTC day.
        return DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.of("Z")).format(dateTime);
    }
}
