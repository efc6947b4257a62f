package org.wiremock.studio.kubernetes.model;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable string map of labels. merge returns a new instance and leaves this one unchanged.
 */
public class Labels extends MergeableMap {

    private final Map<String, String> labels;
    public static final Labels empty = labels(Map.of());

    public static Labels labels(Map<String, String> labels) {
        return new Labels(labels);
    }

    private Labels(Map<String, String> labels) {
        this.labels = Map.copyOf(labels);
    }

    @Override
    @NotNull
    public Set<Entry<String, String>> entrySet() {
        return labels.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Labels other = (Labels) o;
        return labels.equals(other.labels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), labels);
    }

    @Override
    public String toString() {
        return this.labels.toString();
    }

    /**
     * Entries of the diff with a null value remove that label.
     */
    public Labels merge(Map<String, String> diff) {
        return labels(mergedMap(diff));
    }
}
