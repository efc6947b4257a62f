/*
 * Immutable snapshot of a request pattern's four URL fields and its HTTP method, leaving out every
 * other matcher, for listing stubs compactly.
 */
package org.wiremock.studio.stubs;

import com.github.tomakehurst.wiremock.http.RequestMethod;
import com.github.tomakehurst.wiremock.matching.RequestPattern;

public class RequestPatternSummary {

    /**
     * Copies the four URL forms and the method straight from the pattern with no validation or
     * conversion, so a null field stays null in the summary and in its getter.
     */
    public static RequestPatternSummary from(RequestPattern requestPattern) {
        return new RequestPatternSummary(
                requestPattern.getUrl(),
                requestPattern.getUrlPattern(),
                requestPattern.getUrlPath(),
                requestPattern.getUrlPathPattern(),
                requestPattern.getMethod()
        );
    }

    private final String url;
    private final String urlPattern;
    private final String urlPath;
    private final String urlPathPattern;
    private final RequestMethod method;

    public RequestPatternSummary(String url, String urlPattern, String urlPath, String urlPathPattern, RequestMethod method) {
        this.url = url;
        this.urlPattern = urlPattern;
        this.urlPath = urlPath;
        this.urlPathPattern = urlPathPattern;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getUrlPathPattern() {
        return urlPathPattern;
    }

    public RequestMethod getMethod() {
        return method;
    }
}
