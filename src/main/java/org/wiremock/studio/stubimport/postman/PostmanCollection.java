/*
 * The top-level collection read from JSON: its "item" array becomes the item list, which may mix
 * single requests and nested groups.
 */
package org.wiremock.studio.stubimport.postman;

import java.util.List;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

public class PostmanCollection {
    private final List<PostmanItem> items;

    public PostmanCollection(@JsonProperty("item") List<PostmanItem> items) {
        this.items = items;
    }

    public List<PostmanItem> getItems() {
        return items;
    }
}
