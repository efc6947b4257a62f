/*
 * URL-encodes text as UTF-8 form data, so a space becomes '+'.
 */
package org.wiremock.studio.system;

import com.github.tomakehurst.wiremock.common.Exceptions;

import java.net.URLEncoder;

public class UrlUtils {

    public static final String urlEncode(String s) {
        return Exceptions.uncheck(() -> URLEncoder.encode(s, "utf-8"), String.class);
    }

}
