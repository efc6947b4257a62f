/*
 * Format names for integer widths; for INT32, IntegerGenerator caps its default maximum at
 * Integer.MAX_VALUE.
 */
package org.wiremock.studio.stubimport.core.schema;

public class StandardFormats {
    public static final String INT32 = "int32";
    public static final String INT64 = "int64";
}
