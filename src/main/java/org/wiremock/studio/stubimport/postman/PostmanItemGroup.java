package org.wiremock.studio.stubimport.postman;

import java.util.List;

import wiremock.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Postman folder: a named list of items, each a plain item or another folder.
 */
public class PostmanItemGroup extends PostmanItem {
    private final String name;
    private final List<PostmanItem> items;

    public PostmanItemGroup(@JsonProperty("name") String name,
                            @JsonProperty("item") List<PostmanItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public List<PostmanItem> getItems() {
        return items;
    }
}
