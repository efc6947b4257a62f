/*
 * Formats the detector can report, each with a source label, plus UNRECOGNISED for anything else.
 */
package org.wiremock.studio.stubimport.multi;

enum ImportType {

    WIREMOCK("wiremock"),
    OPEN_API("swagger"),
    POSTMAN("postman"),
    UNRECOGNISED("unrecognised");

    private String source;

    ImportType(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
