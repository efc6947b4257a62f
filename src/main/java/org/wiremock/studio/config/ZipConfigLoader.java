/*
 * Declares an empty class in the config package, with no fields or methods.
 */
package org.wiremock.studio.config;

public class ZipConfigLoader {
}
