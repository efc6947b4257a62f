/*
 * Picks a random element from an iterable, optionally coercing it to a requested type.
 */
package org.wiremock.studio.system;

import com.github.javafaker.Faker;

import java.util.concurrent.ThreadLocalRandom;

import wiremock.com.google.common.collect.Iterables;

public class ObjectUtils {

    public static <T> T pickRandom(Iterable<T> items) {
        final int size = Iterables.size(items);
        // An empty iterable makes nextInt throw, since its bound must be positive.
        final int index = ThreadLocalRandom.current().nextInt(size);
        return Iterables.get(items, index);
    }

    public static <T> T pickRandom(Iterable<?> items, Faker faker, Class<T> valueClass) {
        final int size = Iterables.size(items);
        final int index = faker.random().nextInt(size);
        final Object value = Iterables.get(items, index);

        return castOrCoerce(value, valueClass);
    }

    /**
     * Casts when the value already fits, returns toString when valueClass accepts a String, and
     * otherwise returns null. Integer 5 gives "5" for String and null for Long. A null value fails
     * at getClass.
     */
    private static <T> T castOrCoerce(Object value, Class<T> valueClass) {
        if (valueClass.isAssignableFrom(value.getClass())) {
            return valueClass.cast(value);
        }

        if (valueClass.isAssignableFrom(String.class)) {
            return (T) value.toString();
        }

        return null;
    }

}
