/*
 * Policy value passed on to the OpenAPI importer, with ImportConfig defaulting to
 * ALWAYS_OVERWRITE.
 */
package org.wiremock.studio.stubimport.multi;

public enum DuplicatePolicy {
    ALWAYS_CREATE_NEW,
    ALWAYS_OVERWRITE
}
