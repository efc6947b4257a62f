/*
 * The base type for collection items; Jackson picks the subclass from the properties each JSON
 * object carries, so no type field is needed.
 */
package org.wiremock.studio.stubimport.postman;

import wiremock.com.fasterxml.jackson.annotation.JsonSubTypes;
import wiremock.com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
    @JsonSubTypes.Type(PostmanItemGroup.class),
    @JsonSubTypes.Type(PostmanPlainItem.class)
})
public abstract class PostmanItem {
    PostmanItem() {}
}
