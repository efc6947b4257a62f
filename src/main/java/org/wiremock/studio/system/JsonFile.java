/*
 * Keeps a list of items in memory and persists it as one JSON file whose top-level object has a
 * single key holding that list. Callers load to replace the list with the file's contents, change
 * it through append, replace, remove and clear, and then save to write the whole list back.
 * Nothing reaches disk until save. Items are matched by the value idGetter returns, compared with
 * equals.
 */
package org.wiremock.studio.system;

import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.Json;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import wiremock.com.fasterxml.jackson.core.type.TypeReference;

public class JsonFile<T> {

    private final Path filePath;
    private final String rootElementKey;
    private final Class<T> itemClass;
    private final Function<T, Object> idGetter;
    /**
     * Replaced wholesale by load, so a list obtained earlier from getAll no longer reflects the
     * file.
     */
    private List<T> data;

    public JsonFile(Path filePath, String rootElementKey, Class<T> itemClass, Function<T, Object> idGetter) {
        this.filePath = filePath;
        this.rootElementKey = rootElementKey;
        this.itemClass = itemClass;
        this.idGetter = idGetter;
        this.data = new ArrayList<>();
    }

    public void load() {
        this.data = readItemsFromFile();
    }

    public void save() {
        Map<String, List<T>> newData = Map.of(rootElementKey, data);
        writeJsonToFile(newData);
    }

    public boolean exists() {
        return filePath.toFile().exists();
    }

    public Path getLocation() {
        return filePath;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it are saved too.
     */
    public List<T> getAll() {
        return data;
    }

    public void append(T item) {
        this.data.add(item);
    }

    public void append(List<T> items) {
        this.data.addAll(items);
    }

    /**
     * Does nothing when no stored item has the same id. Otherwise the first match keeps its
     * position, so replacing id 2 in [1, 2, 3] gives [1, 2', 3].
     */
    public void replace(T replacementItem) {
        findItemAndDo(replacementItem, foundItem -> {
            final int index = data.indexOf(foundItem);
            data.remove(index);
            data.add(index, replacementItem);
        });
    }

    /**
     * Removes only the first item whose id equals itemId. Each stored id must be non-null, since
     * equals is called on it.
     */
    public void remove(Object itemId) {
        data.stream()
                .filter(item -> idGetter.apply(item).equals(itemId))
                .findFirst()
                .ifPresent(item -> data.remove(item));
    }

    public void clear() {
        data.clear();
    }

    private void findItemAndDo(T itemUpdate, Consumer<T> action) {
        final Object itemId = idGetter.apply(itemUpdate);

        data.stream()
                .filter(item -> idGetter.apply(item).equals(itemId))
                .findFirst()
                .ifPresent(action);
    }

    @NotNull
    private List<T> readItemsFromFile() {
        final File file = filePath.toFile();

        // A missing file gives an empty list rather than an error.
        if (!file.exists()) {
            return new ArrayList<>();
        }

        // Because of type erasure Jackson reads the items as plain maps, not as T.
        // Json.read turns a parse failure into a JsonException.
        final Map<String, List<T>> data = Json.read(
                Exceptions.uncheck(() -> Files.readString(file.toPath()), String.class),
                new TypeReference<Map<String, List<T>>>() {}
        );

        // The file must contain rootElementKey, or get returns null and streaming it fails. Each
        // plain map is then converted to itemClass.
        return data
                .get(rootElementKey)
                .stream()
                .map(itemMap -> Json.mapToObject((Map<String, Object>) itemMap, itemClass))
                .collect(Collectors.toList());
    }

    private void writeJsonToFile(Map<String, List<T>> data) {
        final File file = filePath.toFile();

        // Parent directories are created first, so saving to a new location works.
        Exceptions.uncheck(() -> file.getCanonicalFile().getParentFile().mkdirs());

        Exceptions.uncheck(() -> Json
                .getObjectMapper()
                .writerWithDefaultPrettyPrinter()
                .writeValue(file, data));
    }
}
