/*
 * Immutable string-to-string map of service annotations, backed by a private copy of the given
 * map. merge never changes this instance. It returns a new Annotations built with MergeableMap's
 * rule that a null value in the diff removes the key.
 */
package org.wiremock.studio.kubernetes.model;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Annotations extends MergeableMap {

    private final Map<String, String> annotations;
    /**
     * Shared empty instance, used by the service models as their default annotations.
     */
    public static final Annotations empty = annotations(Map.of());

    public static Annotations annotations(Map<String, String> annotations) {
        return new Annotations(annotations);
    }

    private Annotations(Map<String, String> annotations) {
        // Map.copyOf rejects null keys and values, and it keeps later changes to the caller's map
        // from showing here.
        this.annotations = Map.copyOf(annotations);
    }

    @Override
    @NotNull
    public Set<Entry<String, String>> entrySet() {
        return annotations.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals compares entries through AbstractMap; the backing maps are then compared
        // directly.
        if (!super.equals(o)) return false;
        Annotations other = (Annotations) o;
        return annotations.equals(other.annotations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), annotations);
    }

    @Override
    public String toString() {
        return this.annotations.toString();
    }

    /**
     * For example, {a=1, b=2} merged with {b=null, c=3} gives {a=1, c=3}.
     */
    public Annotations merge(Map<String, String> diff) {
        return annotations(mergedMap(diff));
    }
}
