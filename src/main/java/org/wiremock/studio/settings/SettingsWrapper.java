/*
 * Presents one named settings value as a single-entry Map, so Jackson reads and writes it as a
 * JSON object with one key. fromJson builds it from a parsed object, while of and empty build it
 * directly. getName and getSettings are hidden from JSON, so only the map entry is written. The
 * mutating Map methods leave the wrapper unchanged.
 */
package org.wiremock.studio.settings;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import wiremock.com.fasterxml.jackson.annotation.JsonCreator;
import wiremock.com.fasterxml.jackson.annotation.JsonIgnore;
import wiremock.com.google.common.collect.ImmutableList;
import wiremock.com.google.common.collect.ImmutableSet;

public class SettingsWrapper implements Map<String, Object> {

    private final String name;
    private final Object settings;

    @JsonIgnore
    public Object getSettings() {
        return settings;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    private SettingsWrapper(String name, Object settings) {
        this.name = name;
        this.settings = settings;
    }

    @JsonCreator
    public static SettingsWrapper fromJson(Map<String, Object> data) {
        // Only the first entry the parsed map yields is kept, and any other keys are dropped. An
        // empty JSON object makes next() throw NoSuchElementException.
        Map.Entry<String, Object> first = data.entrySet().iterator().next();
        return new SettingsWrapper(first.getKey(), first.getValue());
    }

    public static SettingsWrapper of(String name, Object settings) {
        return new SettingsWrapper(name, settings);
    }

    public static final SettingsWrapper empty(String name) {
        // The value is an empty map, so the JSON is {name: {}}.
        return SettingsWrapper.of(name, Collections.emptyMap());
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean containsKey(Object key) {
        // A null key throws NullPointerException here, whereas get with a null key returns null.
        return key.equals(name);
    }

    @Override
    public boolean containsValue(Object value) {
        // This returns false even when value equals settings. Only get and the views expose the
        // stored value.
        return false;
    }

    @Override
    public Object get(Object key) {
        return name.equals(key) ? settings : null;
    }

    @Override
    public Object put(String key, Object value) {
        // put, remove, putAll and clear ignore their arguments and change nothing.
        return null;
    }

    @Override
    public Object remove(Object key) {
        return null;
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {}

    @Override
    public void clear() {}

    @Override
    public Set<String> keySet() {
        // Guava's ImmutableSet.of and ImmutableList.of reject null. So keySet and entrySet throw
        // when name is null, and values throws when settings is null.
        return ImmutableSet.of(name);
    }

    @Override
    public Collection<Object> values() {
        return ImmutableList.of(settings);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return ImmutableSet.of(new Entry<String, Object>() {
            @Override
            public String getKey() {
                return name;
            }

            @Override
            public Object getValue() {
                return settings;
            }

            @Override
            public Object setValue(Object value) {
                // Leaves settings unchanged and returns null.
                return null;
            }
        });
    }
}
