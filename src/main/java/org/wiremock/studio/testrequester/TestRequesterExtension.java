/*
 * Adds one admin route that turns a JSON description of an HTTP request into a real request
 * against this same server, then returns what came back as JSON. The route handler reads the body
 * into a TestRequest, checks that it has a url, builds a java.net.http request from the base URL
 * plus that url, sends it on the shared client and copies the status, headers and body into a
 * TestResponse. The nested types exist only to carry that JSON in and out.
 */
package org.wiremock.studio.testrequester;

import com.github.tomakehurst.wiremock.admin.Router;
import com.github.tomakehurst.wiremock.common.Errors;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.extension.AdminApiExtension;
import com.github.tomakehurst.wiremock.http.RequestMethod;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import wiremock.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import wiremock.com.fasterxml.jackson.annotation.JsonProperty;
import wiremock.com.google.common.base.MoreObjects;

/**
 * Lets a user try the mock API out: POST /mocklab/test-requests with {"method", "url", "headers",
 * "body"} sends that request to this mock API and answers {"status", "headers", "body"} of its
 * response.
 */
public class TestRequesterExtension implements AdminApiExtension {

    private final String baseUrl;
    /**
     * One client is shared by every test request the route handles, and it always speaks HTTP/1.1.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public TestRequesterExtension(String host, int port) {
        this.baseUrl = "http://" + host + ":" + port;
    }

    @Override
    public void contributeAdminApiRoutes(Router router) {
        // The path is relative to the admin API, which is why the tests reach it as
        // /__admin/mocklab/test-requests.
        router.add(RequestMethod.POST, "/mocklab/test-requests", (admin, request, pathParams) -> {
            // Absent JSON fields arrive as null, and unknown ones are ignored because of the
            // annotation on TestRequest.
            TestRequest testRequest = Json.read(request.getBodyAsString(), TestRequest.class);
            // url is the only required field, and the tests expect a 422 whose error points at
            // "/url" when it is missing.
            if (testRequest.url == null) {
                return ResponseDefinition.badRequestEntity(Errors.validation("/url", "A url is required"));
            }

            // A missing method falls back to "GET", and a missing body sends no body at all rather
            // than an empty string.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + testRequest.url))
                .method(MoreObjects.firstNonNull(testRequest.method, "GET"),
                    testRequest.body != null ? HttpRequest.BodyPublishers.ofString(testRequest.body) : HttpRequest.BodyPublishers.noBody());
            // Each header map entry becomes one request header, so a header can carry only one
            // value here.
            if (testRequest.headers != null) {
                testRequest.headers.forEach(builder::header);
            }

            HttpResponse<String> response;
            // Send failures and interrupts are rethrown unchecked, because the handler lambda
            // cannot declare checked exceptions.
            try {
                response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }

            // Several values of one header are joined into one string.
            Map<String, String> headers = new LinkedHashMap<>();
            // For example, Set-Cookie values ["a=1", "b=2"] become "a=1, b=2". The LinkedHashMap
            // keeps the order in which the client's header map yields the names.
            response.headers().map().forEach((name, values) -> headers.put(name, String.join(", ", values)));
            // This answer is 200 whatever the target returned, and the target's own status travels
            // in the status field.
            return ResponseDefinition.okForJson(new TestResponse(response.statusCode(), headers, response.body()));
        });
    }

    @Override
    public String getName() {
        return "test-requester";
    }

    /**
     * Every field may be null, and only url is checked by the route.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TestRequest {
        public final String method;
        public final String url;
        public final Map<String, String> headers;
        public final String body;

        public TestRequest(@JsonProperty("method") String method,
                           @JsonProperty("url") String url,
                           @JsonProperty("headers") Map<String, String> headers,
                           @JsonProperty("body") String body) {
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * Serialised through its public fields into {"status", "headers", "body"}.
     */
    public static class TestResponse {
        public final int status;
        public final Map<String, String> headers;
        public final String body;

        public TestResponse(int status, Map<String, String> headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }
}
