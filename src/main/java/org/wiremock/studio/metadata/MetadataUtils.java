/*
 * Combines two metadata maps into one new map, keeping key order, with entries from the second
 * replacing same-key entries from the first.
 */
package org.wiremock.studio.metadata;

import com.github.tomakehurst.wiremock.common.Metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetadataUtils {

    public static Metadata merge(Metadata first, Metadata second) {
        if (first == null && second == null) return null;
        Map<String, Object> data = new LinkedHashMap<>();
        if (first != null) data.putAll(first);
        // The second map goes in last, so on a duplicate key its value wins; nested maps are
        // replaced whole, not merged.
        if (second != null) data.putAll(second);
        return new Metadata(data);
    }

}
