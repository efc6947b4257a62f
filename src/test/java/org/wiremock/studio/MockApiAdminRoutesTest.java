/*
 * Starts one real mock API in a temporary directory before each test and stops it afterwards, then
 * drives its /__admin/mocklab/ routes over HTTP. The tests cover mapping and request listings with
 * their detail, paging and since options, scenarios, extended settings, imports of several
 * document formats, the test-request route and saving stubs to disk. The helpers at the end send
 * plain and multipart requests to the service's port and parse JSON replies. Each test uses only
 * the state it creates, because every test gets a fresh directory and a fresh service.
 */
package org.wiremock.studio;

import com.github.tomakehurst.wiremock.common.Json;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wiremock.studio.config.ServiceDefinition;
import org.wiremock.studio.system.Id;

import wiremock.com.fasterxml.jackson.databind.JsonNode;
import wiremock.com.fasterxml.jackson.databind.node.ObjectNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The /__admin/mocklab/ routes of a mock API started as the program starts one.
 */
class MockApiAdminRoutesTest {

    /**
     * A single static client is shared by all tests, since it holds no per-test state.
     */
    static final HttpClient http = HttpClient.newHttpClient();

    /**
     * JUnit gives each test a new empty directory, which becomes the parent of the service's root
     * directory.
     */
    @TempDir
    Path dir;
    /**
     * Kept in a field so that startService can start a second service with the same id, port and
     * root directory after a restart.
     */
    ServiceDefinition definition;
    RunningService service;

    @BeforeEach
    void start() throws IOException {
        definition = new ServiceDefinition();
        definition.setId(Id.random());
        definition.setName("Orders");
        // A port free at set-up time, so that parallel runs do not clash on a fixed number.
        definition.setParameter("port", freePort());
        // Relative to dir, which is why the persistence test looks in dir/orders/mappings.
        definition.setParameter("rootDir", "orders");
        service = startService();
    }

    RunningService startService() {
        // The service is built and started straight away, so callers receive one that already
        // listens on its port.
        RunningService started = new RunningService(definition.getId(), definition, dir, 0);
        started.start();
        return started;
    }

    @AfterEach
    void stop() {
        // Runs even when a test fails, so the port is released for the next test.
        service.stop();
    }

    /**
     * The listing puts the newest stub first, so "one", created first, sits at index 2. The
     * 60-character body makes summary truncation visible. Summary mode keeps 50 characters, and
     * limit=1 with offset=1 skips the newest entry ("three") and returns only "two".
     */
    @Test
    void listsMappingsFullSummarisedAndPaged() throws Exception {
        String longBody = "a".repeat(60);
        String first = stub("{\"name\": \"one\", \"request\": {\"url\": \"/one\"}, \"response\": {\"body\": \"" + longBody + "\"}}");
        stub("{\"name\": \"two\", \"request\": {\"url\": \"/two\"}, \"response\": {\"status\": 404}}");
        stub("{\"name\": \"three\", \"request\": {\"url\": \"/three\"}, \"response\": {\"body\": \"3\"}}");

        JsonNode full = json(send("GET", "/__admin/mocklab/mappings", null));
        assertEquals(3, full.at("/meta/total").asInt());
        assertEquals(longBody, full.at("/mappings/2/response/body").asText());

        JsonNode summary = json(send("GET", "/__admin/mocklab/mappings?detail=summary", null));
        assertEquals("/one", summary.at("/mappings/2/request/url").asText());
        assertEquals(longBody.substring(0, 50), summary.at("/mappings/2/response/body").asText());

        JsonNode page = json(send("GET", "/__admin/mocklab/mappings?detail=summary&limit=1&offset=1", null));
        assertEquals(1, page.at("/mappings").size());
        assertEquals("two", page.at("/mappings/0/name").asText());
        assertEquals(404, page.at("/mappings/0/response/status").asInt());

        assertEquals("one", json(send("GET", "/__admin/mocklab/mappings/" + first, null)).at("/name").asText());
        // A random UUID matches no stub, which gives the not-found case.
        assertEquals(404, send("GET", "/__admin/mocklab/mappings/" + UUID.randomUUID(), null).statusCode());
    }

    /**
     * The log also lists the newest first: /unmatched at 0, /items/2 at 1, /items/1 at 2. The 20
     * ms pause puts the later two requests strictly after the first one's loggedDate. Passing that
     * instant as since then returns 2 rather than 3, so a request logged at exactly that instant
     * is not counted.
     */
    @Test
    void listsRequestsFullSummarisedLimitedAndSinceThenResets() throws Exception {
        stub("{\"request\": {\"urlPathPattern\": \"/items/.*\"}, \"response\": {\"body\": \"item\"}}");
        send("GET", "/items/1", null);
        Thread.sleep(20);
        send("GET", "/items/2", null);
        send("GET", "/unmatched", null);

        JsonNode full = json(send("GET", "/__admin/mocklab/requests", null));
        assertEquals(3, full.at("/requests").size());
        assertEquals("/unmatched", full.at("/requests/0/request/url").asText());
        assertEquals("item", full.at("/requests/1/response/body").asText());

        // The body is passed as the assertion message so that a failing status shows the server's
        // error.
        HttpResponse<String> summaryResponse = send("GET", "/__admin/mocklab/requests?detail=summary", null);
        assertEquals(200, summaryResponse.statusCode(), summaryResponse.body());
        JsonNode summary = json(summaryResponse);
        assertEquals("/items/2", summary.at("/requests/1/request/url").asText());
        // A summary leaves out request headers altogether, so the node is missing rather than
        // empty.
        assertTrue(summary.at("/requests/1/request/headers").isMissingNode(), summary.toString());

        assertEquals(1, json(send("GET", "/__admin/mocklab/requests?limit=1", null)).at("/requests").size());
        // loggedDate comes back as epoch milliseconds and is turned into the ISO-8601 form that
        // the since parameter takes.
        String firstLogged = Instant.ofEpochMilli(full.at("/requests/2/request/loggedDate").asLong()).toString();
        JsonNode since = json(send("GET", "/__admin/mocklab/requests?since=" + firstLogged, null));
        assertEquals(2, since.at("/requests").size());

        String id = full.at("/requests/2/id").asText();
        assertEquals("/items/1", json(send("GET", "/__admin/mocklab/requests/" + id, null)).at("/request/url").asText());

        // After DELETE clears the log, a full listing returns an empty array rather than failing.
        assertEquals(200, send("DELETE", "/__admin/mocklab/requests", null).statusCode());
        assertEquals(0, json(send("GET", "/__admin/mocklab/requests", null)).at("/requests").size());
    }

    /**
     * A new scenario starts in "Started", and the stub moves it to "Paid" when POST /pay matches.
     * The scenario reports this mock API's hash id as its mockApiId, and the reset route puts the
     * state back to "Started".
     */
    @Test
    void listsGetsAndResetsScenarios() throws Exception {
        stub("{\"scenarioName\": \"checkout\", \"requiredScenarioState\": \"Started\", \"newScenarioState\": \"Paid\"," +
            " \"request\": {\"method\": \"POST\", \"url\": \"/pay\"}, \"response\": {\"status\": 200}}");

        JsonNode scenario = json(send("GET", "/__admin/mocklab/scenarios", null)).at("/scenarios/0");
        assertEquals("checkout", scenario.at("/name").asText());
        assertEquals("Started", scenario.at("/state").asText());
        assertEquals(definition.getId().getHashId(), scenario.at("/mockApiId").asText());
        assertEquals(1, scenario.at("/mappings").size());

        // An empty string rather than null, so the POST carries a zero-length body.
        send("POST", "/pay", "");
        String path = "/__admin/mocklab/scenarios/" + scenario.at("/id").asText();
        JsonNode one = json(send("GET", path, null));
        assertEquals("Paid", one.at("/scenario/state").asText());
        assertEquals(definition.getId().getHashId(), one.at("/scenario/mockApiId").asText());
        assertEquals(404, send("GET", "/__admin/mocklab/scenarios/" + UUID.randomUUID(), null).statusCode());

        assertEquals(200, send("POST", "/__admin/mocklab/scenarios/reset", "").statusCode());
        assertEquals("Started", json(send("GET", path, null)).at("/scenario/state").asText());
    }

    /**
     * The PUT body's root attribute must equal the key in the path. Here "branding" matches, while
     * {"other": {}} gets a 422 that names the missing root. The stored value also appears under
     * extended in the standard /__admin/settings reply.
     */
    @Test
    void putsAndGetsExtendedSettingOnFreshMockApi() throws Exception {
        HttpResponse<String> put = send("PUT", "/__admin/mocklab/settings/extended/branding", "{\"branding\": {\"colour\": \"blue\"}}");
        assertEquals(200, put.statusCode(), put.body());
        assertEquals("blue", json(send("GET", "/__admin/mocklab/settings/extended/branding", null)).at("/branding/colour").asText());
        assertEquals("blue", json(send("GET", "/__admin/settings", null)).at("/settings/extended/branding/colour").asText());

        HttpResponse<String> wrongRoot = send("PUT", "/__admin/mocklab/settings/extended/branding", "{\"other\": {}}");
        assertEquals(422, wrongRoot.statusCode());
        assertTrue(wrongRoot.body().contains("No root attribute named branding"), wrongRoot.body());
    }

    /**
     * The first import creates a single stub whose path parameter is filled with digits and whose
     * metadata records OAS3_IMPORT and a UTC timestamp. The served response is checked only by
     * shape. After a folder is added to the stub, importing the same spec again leaves one stub
     * that keeps its created time and folder. The multipart import with duplicatePolicy
     * ALWAYS_CREATE_NEW adds a second stub instead.
     */
    @Test
    void importsOpenApi3YamlTwiceOverwritingUnlessConfiguredToCreateNew() throws Exception {
        String spec = resource("petstore-openapi.yaml");
        assertEquals(200, send("POST", "/__admin/mocklab/imports", spec).statusCode());

        JsonNode mappings = json(send("GET", "/__admin/mappings", null)).at("/mappings");
        assertEquals(1, mappings.size());
        JsonNode stub = mappings.get(0);
        String url = stub.at("/request/urlPath").asText();
        assertTrue(url.matches("/pets/\\d+"), url);
        assertEquals("OAS3_IMPORT", stub.at("/metadata/mocklab/created/via").asText());
        String createdAt = stub.at("/metadata/mocklab/created/at").asText();
        assertTrue(createdAt.matches("\\d{4}-\\d\\d-\\d\\dT.*Z"), createdAt);

        JsonNode pet = json(send("GET", url, null));
        assertTrue(pet.at("/zipCode").asText().matches("\\d{5}(-\\d{4})?"), pet.toString());
        assertTrue(pet.at("/id").isIntegralNumber(), pet.toString());

        ((ObjectNode) stub.at("/metadata/mocklab")).put("folder", "pets");
        assertEquals(200, send("PUT", "/__admin/mappings/" + stub.at("/id").asText(), Json.write(stub)).statusCode());
        assertEquals(200, send("POST", "/__admin/mocklab/imports", spec).statusCode());
        mappings = json(send("GET", "/__admin/mappings", null)).at("/mappings");
        assertEquals(1, mappings.size());
        assertEquals(createdAt, mappings.get(0).at("/metadata/mocklab/created/at").asText());
        assertEquals("pets", mappings.get(0).at("/metadata/mocklab/folder").asText());

        // A LinkedHashMap so the file part comes before the config part in the multipart body.
        Map<String, String> parts = new LinkedHashMap<>();
        parts.put("file", spec);
        parts.put("config", "{\"import\": {\"duplicatePolicy\": \"ALWAYS_CREATE_NEW\"}}");
        assertEquals(200, sendMultipart(parts).statusCode());
        assertEquals(2, json(send("GET", "/__admin/mappings", null)).at("/mappings").size());
    }

    /**
     * The generated values are checked against formats and bounds, not exact values: an ISO date
     * for due, exactly 5 for count, at least -5 for offset and at most two characters for code.
     */
    @Test
    void importsOpenApi3ParametersResponsesExamplesAndDates() throws Exception {
        HttpResponse<String> imported = send("POST", "/__admin/mocklab/imports", resource("orders-openapi.yaml"));
        assertEquals(200, imported.statusCode(), imported.body());

        HttpResponse<String> order = send("GET", "/orders/abc", null);
        assertEquals(200, order.statusCode(), order.body());
        String due = json(order).at("/due").asText();
        assertTrue(due.matches("\\d{4}-\\d\\d-\\d\\d"), due);
        assertEquals(5, json(order).at("/count").asInt());
        assertTrue(json(order).at("/offset").asLong() >= -5, order.body());
        assertTrue(json(order).at("/code").asText().length() <= 2, order.body());

        // A re-import must cope with an imported stub edited to match a path pattern
        JsonNode stub = json(send("GET", "/__admin/mappings", null)).at("/mappings/0");
        // remove returns the old urlPath node, whose text becomes the urlPathPattern, so the stub
        // matches the same path through a pattern.
        ObjectNode request = (ObjectNode) stub.get("request");
        request.put("urlPathPattern", request.remove("urlPath").asText());
        assertEquals(200, send("PUT", "/__admin/mappings/" + stub.at("/id").asText(), Json.write(stub)).statusCode());
        imported = send("POST", "/__admin/mocklab/imports", resource("orders-openapi.yaml"));
        assertEquals(200, imported.statusCode(), imported.body());

        // This stub matches on a query parameter, and its example response supplies the name.
        HttpResponse<String> customer = send("GET", "/customers?email=alice@example.com", null);
        assertEquals(200, customer.statusCode(), customer.body());
        assertEquals("Alice", json(customer).at("/name").asText());
    }

    /**
     * Three formats go through the same route. A Swagger 2.0 document's example becomes the
     * response body. A WireMock {"mappings": [...]} document is loaded as is. A Postman collection
     * yields one stub per saved example response, named "request - example". The last request
     * checks that percent-encoded path and query values still match.
     */
    @Test
    void importsSwagger2WireMockAndPostmanDocuments() throws Exception {
        String swagger = "{\"swagger\": \"2.0\", \"info\": {\"title\": \"Orders\", \"version\": \"1\"}, \"paths\": {\"/orders\": {\"get\": {" +
            "\"produces\": [\"application/json\"], \"responses\": {\"200\": {\"description\": \"ok\", \"schema\": {\"type\": \"object\"}," +
            " \"examples\": {\"application/json\": {\"orderRef\": \"ABC-1\"}}}}}}}}";
        HttpResponse<String> swaggerImport = send("POST", "/__admin/mocklab/imports", swagger);
        assertEquals(200, swaggerImport.statusCode(), swaggerImport.body());
        assertEquals("ABC-1", json(send("GET", "/orders", null)).at("/orderRef").asText());

        String wireMock = "{\"mappings\": [{\"request\": {\"url\": \"/wm\"}, \"response\": {\"body\": \"from wiremock\"}}]}";
        assertEquals(200, send("POST", "/__admin/mocklab/imports", wireMock).statusCode());
        assertEquals("from wiremock", send("GET", "/wm", null).body());

        HttpResponse<String> postmanImport = send("POST", "/__admin/mocklab/imports", resource("postman-collection.json"));
        assertEquals(200, postmanImport.statusCode(), postmanImport.body());
        HttpResponse<String> found = send("GET", "/users/1", null);
        assertEquals(200, found.statusCode());
        assertEquals("{\"id\": 1}", found.body());
        assertEquals("application/json", found.headers().firstValue("Content-Type").orElse(null));
        assertEquals(404, send("GET", "/users/2", null).statusCode());
        assertEquals(200, send("GET", "/files/my%20doc.txt?name=a%20b", null).statusCode());
        // findValuesAsText collects every "name" field in the tree, so the check works whatever
        // order the stubs come in.
        String names = json(send("GET", "/__admin/mappings", null)).findValuesAsText("name").toString();
        assertTrue(names.contains("Get user - Found") && names.contains("Get user - Missing"), names);
    }

    /**
     * Multipart part names act as file paths, so files under site/mappings and site/__files load
     * as a directory, and bodyFileName resolves to the uploaded text. A body in no recognised
     * format fails with error code 101, and a multipart upload with only a config part fails with
     * 102, both as 422.
     */
    @Test
    void importsDirectoryUploadAndRejectsUnrecognisedAndFilelessImports() throws Exception {
        Map<String, String> parts = new LinkedHashMap<>();
        parts.put("site/mappings/greeting.json",
            "{\"request\": {\"url\": \"/greeting\"}, \"response\": {\"bodyFileName\": \"greeting.txt\", \"headers\": {\"Content-Type\": \"text/plain\"}}}");
        parts.put("site/__files/greeting.txt", "hello from a file");
        assertEquals(200, sendMultipart(parts).statusCode());
        assertEquals("hello from a file", send("GET", "/greeting", null).body());

        HttpResponse<String> unrecognised = send("POST", "/__admin/mocklab/imports", "just some words");
        assertEquals(422, unrecognised.statusCode());
        assertEquals(101, json(unrecognised).at("/errors/0/code").asInt());

        HttpResponse<String> noFile = sendMultipart(Map.of("config", "{\"import\": {}}"));
        assertEquals(422, noFile.statusCode());
        assertEquals(102, json(noFile).at("/errors/0/code").asInt());
    }

    /**
     * The stub matches only when the method, the X-In header and the body all agree, so a 202
     * "pong" shows the request was forwarded with all three.
     */
    @Test
    void sendsTestRequestToOwnStub() throws Exception {
        stub("{\"request\": {\"method\": \"POST\", \"url\": \"/echo\", \"headers\": {\"X-In\": {\"equalTo\": \"1\"}}," +
            " \"bodyPatterns\": [{\"equalTo\": \"ping\"}]}, \"response\": {\"status\": 202, \"body\": \"pong\", \"headers\": {\"X-Out\": \"2\"}}}");

        JsonNode result = json(send("POST", "/__admin/mocklab/test-requests",
            "{\"method\": \"POST\", \"url\": \"/echo\", \"headers\": {\"X-In\": \"1\"}, \"body\": \"ping\"}"));
        assertEquals(202, result.at("/status").asInt());
        assertEquals("pong", result.at("/body").asText());
        // The JSON is lower-cased first, so the check does not depend on how the header name is
        // cased in the reply.
        assertTrue(result.at("/headers").toString().toLowerCase().contains("\"x-out\":\"2\""), result.toString());

        HttpResponse<String> noUrl = send("POST", "/__admin/mocklab/test-requests", "{\"method\": \"GET\"}");
        assertEquals(422, noUrl.statusCode());
        assertEquals("/url", json(noUrl).at("/errors/0/source/pointer").asText());
    }

    /**
     * One file in the mappings directory after the edit shows that the update replaced the saved
     * stub rather than adding another. The restart reads that file back and serves the edited
     * body.
     */
    @Test
    void savesStubsMadeThroughAdminApiAndServesThemAfterRestart() throws Exception {
        String id = stub("{\"request\": {\"url\": \"/kept\"}, \"response\": {\"body\": \"first\"}}");
        assertEquals(200, send("PUT", "/__admin/mappings/" + id,
            "{\"request\": {\"url\": \"/kept\"}, \"response\": {\"body\": \"edited\"}}").statusCode());
        try (Stream<Path> files = Files.list(dir.resolve("orders").resolve("mappings"))) {
            assertEquals(1, files.count());
        }

        service.stop();
        service = startService();
        assertEquals("edited", send("GET", "/kept", null).body());
    }

    /**
     * Fails the test unless the admin API answers 201, and returns the new stub's id.
     */
    String stub(String json) throws Exception {
        HttpResponse<String> response = send("POST", "/__admin/mappings", json);
        assertEquals(201, response.statusCode(), response.body());
        return json(response).at("/id").asText();
    }

    /**
     * A null body sends none, and any other string is sent as is, including the empty string.
     */
    HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + service.getPort() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Uses the fixed boundary "boundary", and each part's name is also sent as its filename, which
     * is what makes the directory-upload parts look like files.
     */
    HttpResponse<String> sendMultipart(Map<String, String> parts) throws IOException, InterruptedException {
        StringBuilder body = new StringBuilder();
        parts.forEach((name, content) -> body.append("--boundary\r\nContent-Disposition: form-data; name=\"").append(name)
            .append("\"; filename=\"").append(name).append("\"\r\n\r\n").append(content).append("\r\n"));
        // The closing delimiter has two trailing dashes and ends the multipart body.
        body.append("--boundary--\r\n");
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + service.getPort() + "/__admin/mocklab/imports"))
            .header("Content-Type", "multipart/form-data; boundary=boundary")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(HttpResponse<String> response) {
        return Json.node(response.body());
    }

    /**
     * Reads a UTF-8 file from the /imports/ folder on the test classpath.
     */
    static String resource(String name) throws IOException {
        return new String(MockApiAdminRoutesTest.class.getResourceAsStream("/imports/" + name).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Binding to port 0 lets the operating system choose a free port. The socket is closed before
     * returning, so only the number is handed back.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
