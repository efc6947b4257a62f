/*
 * Builds comparators that order items by an optional key, comparing present keys by their natural
 * order.
 */
package org.wiremock.studio.system;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public class Comparators {

    public static <T, U extends Comparable<U>> Comparator<T> comparingOptional(Function<? super T, ? extends Optional<U>> keyExtractor) {
        Objects.requireNonNull(keyExtractor);
        // empty values sort before present ones
        return Comparator.comparing(keyExtractor, (o1, o2) -> {
            if (o1.isPresent() && o2.isPresent()) {
                return o1.get().compareTo(o2.get());
            }
            // o1 present with o2 empty gives 1, both empty gives 0, and o1 empty with o2 present
            // gives -1. The extractor must not return a null Optional.
            return o1.isPresent() ? 1 : o2.isEmpty() ? 0 : -1;
        });
    }
}
