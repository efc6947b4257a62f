/*
 * Single-method source of sample values of type T.
 */
package org.wiremock.studio.stubimport.core.datagen;

public interface DataGenerator<T> {
    T generateValue();
}
