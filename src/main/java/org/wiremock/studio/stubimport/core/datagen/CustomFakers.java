/*
 * Supplies extra fake values that FakerPathMethodResolver reaches by walking dotted paths such as
 * id.uuid through the accessor methods here. Three inner helper objects are built once per
 * instance and share the outer Faker and Random, so their output follows the same random sequence
 * as the rest of the generators. Date values are worked out against the current UTC clock.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.UUID;

public class CustomFakers {

    private final Faker faker;
    private final Random random;
    private final Identifiers id;
    private final Uri uri;
    private final DateAndTime dateAndTime;

    public CustomFakers(Faker faker, Random random) {
        this.faker = faker;
        this.random = random;
        this.id = new Identifiers();
        this.uri = new Uri();
        this.dateAndTime = new DateAndTime();
    }

    public Identifiers id() {
        return id;
    }

    public Uri uri() {
        return uri;
    }

    public DateAndTime dateAndTime() {
        return dateAndTime;
    }

    public class Identifiers {
        public String alphanumericId() {
            // Four characters, each a lowercase letter or a digit.
            return faker.regexify("[a-z0-9]{4}");
        }

        public String uuid() {
            // Sixteen bytes from the shared Random are fed to UUID.nameUUIDFromBytes, which hashes
            // them into a version 3 UUID, so a fixed-seed Random repeats the same series of
            // identifiers.
            byte[] randomBytes = new byte[16];
            random.nextBytes(randomBytes);
            return UUID.nameUUIDFromBytes(randomBytes).toString();
        }
    }

    public class Uri {
        public String url() {
            return "https://web.sample.example/" + faker.regexify("[0-9]{6}");
        }
    }
    public class DateAndTime {

        private static final int MIN_AGE = 1;
        private static final int MAX_AGE = 99;

        public String birthday() {
            int daysOffset = random.nextInt(364);
            // nextInt(98) gives 0 to 97, so the years run from 1 to 98; with 0 to 363 extra days
            // subtracted, the birthday always lies at least one year back.
            int yearsOffset = random.nextInt(MAX_AGE - MIN_AGE) + MIN_AGE;
            var dateTime = LocalDateTime
                .now(ZoneId.of("Z"))
                .minusYears(yearsOffset)
                .minusDays(daysOffset);
            return DateTimeFormatter.ISO_DATE.format(dateTime);
        }

        public String pastDateTime() {
            // The negated draws put the result 0 to 363 days and 0 to 239 minutes before now.
            int daysOffset = -random.nextInt(364);
            int minutesOffset = -random.nextInt(240);
            return printDateTimeWithOffset(daysOffset, minutesOffset);
        }

        public String futureDateTime() {
            int daysOffset = random.nextInt(364);
            int minutesOffset = random.nextInt(240);
            return printDateTimeWithOffset(daysOffset, minutesOffset);
        }

        private String printDateTimeWithOffset(int days, int minutes) {
            var zonedDateTime = ZonedDateTime
                .now(ZoneId.of("Z"))
                .plusDays(days)
                .plusMinutes(minutes);
            return DateTimeFormatter.ISO_DATE_TIME.format(zonedDateTime);
        }
    }
}
