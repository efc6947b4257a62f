package org.wiremock.studio.system;

public class StringUtils {

    /**
     * The directory and file-name form of a name: lower case, each run of other characters as one
     * '-', e.g. "My Shop API!" gives "my-shop-api-".
     */
    public static String sanitise(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }
}
