/*
 * Base for immutable string maps that can be combined with a diff. Subclasses supply entrySet over
 * their own backing map and use mergedMap to build the contents of a new instance.
 */
package org.wiremock.studio.kubernetes.model;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class MergeableMap extends AbstractMap<String, String> {

    // Entries with a null value in the diff remove that key; all others are added or replaced.
    @NotNull
    protected Map<String, String> mergedMap(Map<String, String> diff) {
        Set<String> toRemove = diff.entrySet().stream()
                .filter(e -> e.getValue() == null)
                .map(Entry::getKey)
                .collect(Collectors.toSet());

        // Copies the diff without its null-valued keys; what remains are the entries to add or
        // replace.
        HashMap<String, String> toPut = new HashMap<>(diff);
        toPut.keySet().removeAll(toRemove);

        // Starts from a copy of the current entries, so this instance stays unchanged.
        HashMap<String, String> newMap = new HashMap<>(this);

        newMap.keySet().removeAll(toRemove);
        newMap.putAll(toPut);
        // Returns a plain mutable HashMap; Annotations copies it again with Map.copyOf, which also
        // rejects nulls.
        return newMap;
    }
}
