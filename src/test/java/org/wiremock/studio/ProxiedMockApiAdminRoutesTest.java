/*
 * Starts the whole program from a services file with one mock API and a management port chosen by
 * the system, then reaches that mock API only through the management API's /api/v1/mock-apis/{id}
 * prefix. One test checks a single-use export download link, and the other loads every template
 * over existing settings. Requests go to the runner's port, never to the mock API's own port.
 */
package org.wiremock.studio;

import com.github.tomakehurst.wiremock.common.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wiremock.studio.system.Id;

import wiremock.com.fasterxml.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The /__admin/mocklab/ routes reached through the management API's proxy of a running program.
 */
class ProxiedMockApiAdminRoutesTest {

    static final HttpClient http = HttpClient.newHttpClient();
    /**
     * The same Id.of(7L) is written into the services file at set-up, so this prefix resolves to
     * the service named "Shop".
     */
    static final String MOCK_API = "/api/v1/mock-apis/" + Id.of(7L);

    @TempDir
    Path dir;
    WireMockStudioRunner runner;

    @BeforeEach
    void start() throws IOException {
        // The mock API's port is chosen free at set-up, while --management-port 0 leaves the
        // management port to the system and the runner reports it through getPort.
        Path servicesFile = dir.resolve("services.json");
        Files.writeString(servicesFile, "{\"services\": [{\"id\": \"" + Id.of(7L) + "\", \"name\": \"Shop\", \"port\": "
            + MockApiAdminRoutesTest.freePort() + ", \"rootDir\": \"shop\"}]}");
        runner = new WireMockStudioRunner();
        runner.run("--services-file", servicesFile.toString(), "--management-port", "0", "--disable-banner");
    }

    @AfterEach
    void stop() {
        runner.stop();
    }

    /**
     * The export route returns a link rather than the stubs. The first GET of the link returns
     * them with a file name built from the lower-cased API name ("shop-stubs.json"), and a second
     * GET gets 404, so each link works once.
     */
    @Test
    void exportLinkDownloadsStubsOnce() throws Exception {
        assertEquals(201, send("POST", MOCK_API + "/__admin/mappings",
            "{\"request\": {\"url\": \"/exported\"}, \"response\": {\"body\": \"yes\"}}").statusCode());

        String href = json(send("GET", MOCK_API + "/__admin/mocklab/exports/wiremock", null)).at("/download/href").asText();
        assertTrue(href.startsWith(MOCK_API + "/__admin/mocklab/exports/downloads/"), href);

        HttpResponse<String> download = send("GET", href, null);
        assertEquals(200, download.statusCode());
        assertEquals("/exported", json(download).at("/mappings/0/request/url").asText());
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("shop-stubs.json"));
        assertEquals(404, send("GET", href, null).statusCode());
    }

    /**
     * Exactly two templates are listed, and each load answers 204. Afterwards both templates'
     * stubs are served, and fixedDelay is 20 from template settings. The "red" branding set
     * beforehand survives, so loading merges extended settings with the current ones instead of
     * replacing them.
     */
    @Test
    void listsTemplatesAndLoadsEachMergingItsSettings() throws Exception {
        JsonNode templates = json(send("GET", "/api/v1/mock-api-templates", null)).at("/mockApiTemplates");
        assertEquals(2, templates.size());

        assertEquals(200, send("PUT", MOCK_API + "/__admin/mocklab/settings/extended/branding", "{\"branding\": {\"colour\": \"red\"}}").statusCode());
        for (JsonNode template : templates) {
            HttpResponse<String> load = send("POST", MOCK_API + "/__admin/mocklab/mock-api-templates/load",
                "{\"mockApiTemplate\": {\"id\": \"" + template.at("/id").asText() + "\"}}");
            assertEquals(204, load.statusCode(), load.body());
        }

        assertEquals("Hello world!", send("GET", MOCK_API + "/hello", null).body());
        assertEquals("Write the docs", json(send("GET", MOCK_API + "/todos", null)).at("/0/title").asText());
        JsonNode settings = json(send("GET", MOCK_API + "/__admin/settings", null)).at("/settings");
        assertEquals(20, settings.at("/fixedDelay").asInt());
        assertEquals("red", settings.at("/extended/branding/colour").asText());
    }

    /**
     * Always targets the management port, so every path here goes through the management API or
     * its proxy.
     */
    HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + runner.getPort() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(HttpResponse<String> response) {
        return Json.node(response.body());
    }
}
