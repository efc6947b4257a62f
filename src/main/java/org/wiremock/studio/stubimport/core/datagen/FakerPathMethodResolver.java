/*
 * Turns a dotted faker path into a string by calling no-argument methods reflectively, one segment
 * at a time. It starts from the Faker and, only if that yields nothing, from CustomFakers. Each
 * segment is camel-cased through Inflector before lookup, and a failed lookup becomes null instead
 * of an exception.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.wiremock.studio.system.Inflector;

public class FakerPathMethodResolver {

    public static Optional<String> resolve(String path, Faker faker, CustomFakers customFakers) {
        var maybeResult = resolveFromRoot(path, faker, faker);
        return maybeResult.map(Optional::of).orElse(resolveFromRoot(path, faker, customFakers));
    }
    private static Optional<String> resolveFromRoot(String path, Faker faker, Object root) {
        String value = null;
        Object obj = root;
        List<String> pathParts = Arrays
            .stream(path.split("\\."))
            .map(it -> Inflector.getInstance().camelCase(it, false))
            .collect(Collectors.toList());
        for (String pathPart : pathParts) {
            obj = callMethod(obj, pathPart);
            // Any String result along the chain is kept, with the latest one winning; once a call
            // gives null, every remaining segment also gives null.
            if (obj != null && obj instanceof String) {
                value = (String)obj;
            }
        }
        if (value == null) {
            // Try again via underlying faker lib
            try {
                // Falls back to Faker's own expression resolver on the raw path, and any exception
                // it throws counts as no value.
                value = faker.resolve(path);
            }
            catch (Exception ignore) {
            }
        }
        // TODO if `value` is still null, should we warn that this it unknown?
        return Optional.ofNullable(value);
    }

    private static Object callMethod(Object target, String methodName) {
        // This code assumes that a method hasn't been overloaded
        if (target == null) return null;
        try {
            // getDeclaredMethod finds only parameterless methods declared on the target's own
            // class, so inherited or inaccessible methods resolve to null.
            Method method = target.getClass().getDeclaredMethod(methodName);
            return method.invoke(target);
        }
        catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException ignored) {
            return null;
        }
    }
}
