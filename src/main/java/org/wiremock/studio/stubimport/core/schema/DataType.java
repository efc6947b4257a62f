/*
 * The JSON value types a schema can declare. of maps a type name case-insensitively and maps null
 * to OBJECT.
 */
package org.wiremock.studio.stubimport.core.schema;

public enum DataType {
    NULL,
    BOOLEAN,
    NUMBER,
    INTEGER,
    STRING,
    ARRAY,
    OBJECT;

    public static DataType of(String typeName) {
        if(typeName == null) {
            return DataType.OBJECT;
        }
        return DataType.valueOf(typeName.toUpperCase());
    }
}
