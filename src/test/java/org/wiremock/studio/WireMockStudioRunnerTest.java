/*
 * Runs the full program against a temporary services file holding two mock APIs, one with an id
 * and one without, and drives it through its management API. The tests check startup output and id
 * write-back, creating, listing, getting and deleting mock APIs, proxying without CORS headers,
 * reloading from the file or a zip upload, webhooks between two mock APIs, and the app-mode and
 * version routes. Each test gets a fresh runner and directory, and stop runs after every test.
 */
package org.wiremock.studio;

import com.github.tomakehurst.wiremock.common.FatalStartupException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wiremock.studio.system.Id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.wiremock.studio.MockApiAdminRoutesTest.freePort;

class WireMockStudioRunnerTest {

    /**
     * One client is shared by every test, and get uses it for direct calls to a mock API's own
     * port.
     */
    static final HttpClient http = HttpClient.newHttpClient();

    @TempDir
    Path dir;
    Path servicesFile;
    WireMockStudioRunner runner;
    /**
     * The two ports written into the services file, kept so tests can call each mock API directly.
     */
    int portA, portB;
    /**
     * Whatever the runner printed to standard output during start-up.
     */
    String printed;

    @BeforeEach
    void start() throws Exception {
        portA = freePort();
        portB = freePort();
        servicesFile = dir.resolve("services.json");
        // Beta has no id, so the runner has to assign one, which the first test checks in the
        // rewritten file.
        Files.writeString(servicesFile, "{\"services\": [" +
            "{\"id\": \"" + Id.of(1L) + "\", \"name\": \"Alpha\", \"port\": " + portA + ", \"rootDir\": \"alpha\"}," +
            "{\"name\": \"Beta\", \"port\": " + portB + ", \"rootDir\": \"beta\"}]}");
        // System.out is swapped for a buffer only while run executes. The finally block restores
        // it even if start-up throws, so later output is not captured.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            runner = new WireMockStudioRunner();
            runner.run("--services-file", servicesFile.toString(), "--management-port", "0", "--disable-banner");
        } finally {
            System.setOut(stdout);
        }
        printed = out.toString();
    }

    @AfterEach
    void stop() {
        runner.stop();
    }

    /**
     * Splitting on "\"id\"" gives one more piece than there are matches. Two ids produce three
     * pieces, which shows Beta's generated id was saved. The printed output must name both
     * services and Beta's URL.
     */
    @Test
    void startsEveryServiceAndWritesBackMissingIds() throws Exception {
        assertEquals(200, get("http://localhost:" + portA + "/__admin/mappings").statusCode());
        assertEquals(200, get("http://localhost:" + portB + "/__admin/mappings").statusCode());
        String saved = Files.readString(servicesFile);
        assertEquals(2, saved.split("\"id\"").length - 1, saved);
        assertTrue(printed.contains("Alpha") && printed.contains("Beta") && printed.contains("http://localhost:" + portB), printed);
    }

    /**
     * A successful create gets 201, starts the server, adds the entry to the services file and
     * creates a root directory named from the lower-cased, hyphenated name ("New API" becomes
     * "new-api"). Asking for Alpha's port is refused with 422, with the error pointing at
     * /mockApi/port.
     */
    @Test
    void createsMockApiAndRejectsTakenPort() throws Exception {
        int port = freePort();
        HttpResponse<String> created = send("POST", "/api/v1/mock-apis", "{\"mockApi\": {\"name\": \"New API\", \"port\": " + port + "}}");
        assertEquals(201, created.statusCode());
        assertTrue(created.body().contains("localhost:" + port), created.body());
        assertEquals(200, get("http://localhost:" + port + "/__admin/mappings").statusCode());
        assertTrue(Files.readString(servicesFile).contains("\"New API\""));
        assertTrue(Files.isDirectory(dir.resolve("new-api")));

        HttpResponse<String> taken = send("POST", "/api/v1/mock-apis", "{\"mockApi\": {\"name\": \"Other\", \"port\": " + portA + "}}");
        assertEquals(422, taken.statusCode());
        assertTrue(taken.body().contains("/mockApi/port"), taken.body());
    }

    @Test
    void listsAndGetsMockApis() throws Exception {
        String all = send("GET", "/api/v1/mock-apis", null).body();
        assertTrue(all.contains("Alpha") && all.contains("Beta"), all);

        HttpResponse<String> one = send("GET", "/api/v1/mock-apis/" + Id.of(1L), null);
        assertEquals(200, one.statusCode());
        // The body is matched as pretty-printed JSON, with a space on each side of the colon.
        assertTrue(one.body().contains("\"name\" : \"Alpha\"") && one.body().contains("localhost:" + portA), one.body());

        // An id that no service has, which gives a 404 with an empty JSON object as the body.
        HttpResponse<String> unknown = send("GET", "/api/v1/mock-apis/" + Id.of(99_999_999L), null);
        assertEquals(404, unknown.statusCode());
        assertEquals("{}", unknown.body());
    }

    /**
     * Deleting stops Alpha's server, so the next connection is refused, removes its root directory
     * and drops it from the services file.
     */
    @Test
    void deletesMockApi() throws Exception {
        get("http://localhost:" + portA + "/__admin/mappings");
        assertTrue(Files.isDirectory(dir.resolve("alpha")));

        assertEquals(200, send("DELETE", "/api/v1/mock-apis/" + Id.of(1L), null).statusCode());
        assertThrows(ConnectException.class, () -> get("http://localhost:" + portA + "/__admin/mappings"));
        assertFalse(Files.exists(dir.resolve("alpha")));
        assertFalse(Files.readString(servicesFile).contains("Alpha"));
    }

    /**
     * Direct and proxied calls return the same body and the X-Kept header. Only the proxied call
     * loses Access-Control-Allow-Origin, so the proxy strips that header. An unknown id under the
     * proxy prefix gets 404.
     */
    @Test
    void proxiesToMockApiWithoutItsCorsHeaders() throws Exception {
        String base = "/api/v1/mock-apis/" + Id.of(1L);
        HttpResponse<String> stub = send("POST", base + "/__admin/mappings",
            "{\"request\": {\"url\": \"/hello\"}, \"response\": {\"body\": \"hi\", \"headers\": {\"Access-Control-Allow-Origin\": \"*\", \"X-Kept\": \"yes\"}}}");
        assertEquals(201, stub.statusCode());
        assertEquals("hi", get("http://localhost:" + portA + "/hello").body());

        HttpResponse<String> proxied = send("GET", base + "/hello", null);
        assertEquals("hi", proxied.body());
        assertEquals("yes", proxied.headers().firstValue("X-Kept").orElse(null));
        assertTrue(proxied.headers().firstValue("Access-Control-Allow-Origin").isEmpty());

        assertEquals(404, send("GET", "/api/v1/mock-apis/" + Id.of(99_999_999L) + "/__admin/mappings", null).statusCode());
    }

    /**
     * A reload replaces the whole set of services: Gamma starts and Alpha, which is no longer in
     * the file, stops. A zip upload brings its own services.json and root directories, and the
     * file-based body appears inlined, with no bodyFileName left in the mappings. A zip without
     * services.json gets 400, and one with unparseable services.json gets 422. After each refusal,
     * Zipped still serves its greeting.
     */
    @Test
    void reloadsServicesFileAndLoadsZip() throws Exception {
        int portC = freePort();
        Files.writeString(servicesFile, "{\"services\": [{\"name\": \"Gamma\", \"port\": " + portC + ", \"rootDir\": \"gamma\"}]}");
        assertEquals(200, send("POST", "/api/v1/services/reload", "").statusCode());
        assertEquals(200, get("http://localhost:" + portC + "/__admin/mappings").statusCode());
        assertThrows(ConnectException.class, () -> get("http://localhost:" + portA + "/__admin/mappings"));

        int portD = freePort();
        byte[] zip = zip(Map.of(
            "services.json", "{\"services\": [{\"name\": \"Zipped\", \"port\": " + portD + ", \"rootDir\": \"zipped\"}]}",
            "zipped/mappings/greeting.json", "{\"request\": {\"url\": \"/greeting\"}, \"response\": {\"bodyFileName\": \"greeting.txt\"}}",
            "zipped/__files/greeting.txt", "hello from the zip"));
        assertEquals(200, send("POST", "/api/v1/services/zip", zip).statusCode());
        assertEquals("hello from the zip", get("http://localhost:" + portD + "/greeting").body());
        String mappings = get("http://localhost:" + portD + "/__admin/mappings").body();
        assertTrue(mappings.contains("\"body\" : \"hello from the zip\"") && !mappings.contains("bodyFileName"), mappings);
        assertTrue(Files.readString(servicesFile).contains("Zipped"));

        assertEquals(400, send("POST", "/api/v1/services/zip", zip(Map.of("inv/mappings/items.json", "{}"))).statusCode());
        assertEquals("hello from the zip", get("http://localhost:" + portD + "/greeting").body());
        assertEquals(422, send("POST", "/api/v1/services/zip", zip(Map.of("services.json", "not json"))).statusCode());
        assertEquals("hello from the zip", get("http://localhost:" + portD + "/greeting").body());
    }

    @Test
    void refusesServicesFileThatIsNotJson() throws Exception {
        Files.writeString(servicesFile, "not json");
        // A method reference, so the exception comes from reloadServices itself and not from the
        // set-up in start.
        assertThrows(FatalStartupException.class, runner::reloadServices);
    }

    /**
     * The webhook fires after Alpha has answered, so Beta may not have logged it when the GET
     * returns. The loop checks Beta's request log up to 50 times, sleeping 100 ms after each
     * check, which is about 5 seconds at most. It stops as soon as "/hook" appears.
     */
    @Test
    void webhookCallsAnotherMockApi() throws Exception {
        HttpResponse<String> stub = send("POST", "/api/v1/mock-apis/" + Id.of(1L) + "/__admin/mappings",
            "{\"request\": {\"url\": \"/order\"}, \"response\": {\"status\": 200}, \"postServeActions\": [{\"name\": \"webhook\"," +
            " \"parameters\": {\"method\": \"POST\", \"url\": \"http://localhost:" + portB + "/hook\", \"body\": \"ordered\"}}]}");
        assertEquals(201, stub.statusCode(), stub.body());
        assertEquals(200, get("http://localhost:" + portA + "/order").statusCode());

        String requests = "";
        for (int i = 0; i < 50 && !requests.contains("/hook"); i++, Thread.sleep(100)) {
            requests = get("http://localhost:" + portB + "/__admin/requests").body();
        }
        assertTrue(requests.contains("\"url\" : \"/hook\"") && requests.contains("ordered"), requests);
    }

    @Test
    void answersAppModeAndVersion() throws Exception {
        HttpResponse<String> appMode = send("GET", "/api/v1/app-mode", null);
        assertEquals(200, appMode.statusCode());
        // The runner here is not in a cluster, so inCluster is false.
        assertTrue(appMode.body().contains("\"inCluster\" : false"), appMode.body());

        HttpResponse<String> version = send("GET", "/api/v1/version", null);
        assertEquals(200, version.statusCode());
        // The version reply must name a product and must not use the "(unknown)" fallback text.
        assertTrue(version.body().contains("\"product\"") && !version.body().contains("(unknown)"), version.body());
    }

    /**
     * The body may be null for no body, a byte array for binary data such as a zip, or a String.
     * Any other type fails the cast.
     */
    HttpResponse<String> send(String method, String path, Object body) throws IOException, InterruptedException {
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
            : body instanceof byte[] ? HttpRequest.BodyPublishers.ofByteArray((byte[]) body)
            : HttpRequest.BodyPublishers.ofString((String) body);
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + runner.getPort() + path)).method(method, publisher).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A plain GET to any absolute URL, used to call a mock API directly on its own port.
     */
    static HttpResponse<String> get(String url) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds the zip in memory, one entry per map key, with the value written as UTF-8. The stream
     * is closed before toByteArray so the zip's closing data is included.
     */
    static byte[] zip(Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
