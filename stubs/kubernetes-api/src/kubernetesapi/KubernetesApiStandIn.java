/*
 * A stand-in for the Kubernetes API server, for local runs and tests. It is not a cluster: it
 * holds Service objects in memory, seeded from a JSON file, and answers the core/v1 service
 * calls the program makes (list, read, create, delete, JSON patch and strategic merge patch).
 */
package kubernetesapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves /api/v1/namespaces/{namespace}/services[/{name}] on the loopback interface. Usage:
 * {@code KubernetesApiStandIn <port, 0 for a free one> [services.json]}, where the file holds a
 * JSON array of v1 Service objects (or a ServiceList).
 */
public class KubernetesApiStandIn {

    private static final Pattern SERVICES_PATH = Pattern.compile("/api/v1/namespaces/([^/]+)/services(?:/([^/]+))?/?");

    private final Gson gson = new Gson();
    /** Keyed by "namespace/name", in creation order. */
    private final Map<String, JsonObject> services = new LinkedHashMap<>();
    private final HttpServer server;
    private long resourceVersion = 1;

    public KubernetesApiStandIn(int port, Path seedFile) throws IOException {
        if (seedFile != null) {
            JsonElement seed = JsonParser.parseString(Files.readString(seedFile));
            JsonArray items = seed.isJsonArray() ? seed.getAsJsonArray() : seed.getAsJsonObject().getAsJsonArray("items");
            for (JsonElement item : items) {
                JsonObject service = item.getAsJsonObject();
                JsonObject metadata = service.getAsJsonObject("metadata");
                String namespace = metadata.has("namespace") ? metadata.get("namespace").getAsString() : "default";
                store(namespace, service);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String... args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        KubernetesApiStandIn standIn = new KubernetesApiStandIn(port, args.length > 1 ? Path.of(args[1]) : null);
        standIn.start();
        System.out.println("Kubernetes API stand-in listening on http://localhost:" + standIn.getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher path = SERVICES_PATH.matcher(exchange.getRequestURI().getPath());
            if (!path.matches()) {
                respond(exchange, status(404, "NotFound", "the server could not find the requested resource", null));
                return;
            }
            String namespace = path.group(1);
            String name = path.group(2);
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (name == null && method.equals("GET")) {
                respond(exchange, list(namespace, query(exchange)));
            } else if (name == null && method.equals("POST")) {
                respond(exchange, create(namespace, JsonParser.parseString(body).getAsJsonObject()), 201);
            } else if (name != null && !services.containsKey(namespace + "/" + name)) {
                respond(exchange, status(404, "NotFound", "services \"" + name + "\" not found", name));
            } else if (name != null && method.equals("GET")) {
                respond(exchange, services.get(namespace + "/" + name));
            } else if (name != null && method.equals("DELETE")) {
                services.remove(namespace + "/" + name);
                respond(exchange, status(200, null, null, name));
            } else if (name != null && method.equals("PATCH")) {
                respond(exchange, patch(namespace + "/" + name, exchange.getRequestHeaders().getFirst("Content-Type"), JsonParser.parseString(body)));
            } else {
                // PUT, which the Kubernetes API server accepts to replace a whole Service, ends
                // here with 405 in this stub.
                respond(exchange, status(405, "MethodNotAllowed", "the server does not allow this method on the requested resource", name));
            }
        } catch (RuntimeException e) {
            respond(exchange, status(400, "BadRequest", String.valueOf(e.getMessage()), null));
        }
    }

    private JsonObject list(String namespace, Map<String, String> query) {
        String labelSelector = query.getOrDefault("labelSelector", "");
        String fieldSelector = query.getOrDefault("fieldSelector", "");
        // Limit only cuts the list short; this stub sets no metadata.continue token, unlike the
        // API server, which returns one so a client can page through the rest.
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        JsonArray items = new JsonArray();
        for (JsonObject service : services.values()) {
            JsonObject metadata = service.getAsJsonObject("metadata");
            Map<String, String> fields = Map.of(
                    "metadata.name", metadata.get("name").getAsString(),
                    "metadata.namespace", metadata.get("namespace").getAsString());
            if (fields.get("metadata.namespace").equals(namespace) && items.size() < limit
                    && matches(labelSelector, stringMap(metadata.getAsJsonObject("labels")))
                    && matches(fieldSelector, fields)) {
                items.add(service);
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "ServiceList");
        list.addProperty("apiVersion", "v1");
        JsonObject metadata = new JsonObject();
        metadata.addProperty("resourceVersion", String.valueOf(resourceVersion));
        list.add("metadata", metadata);
        list.add("items", items);
        return list;
    }

    /**
     * Equality-based selector terms, comma separated: "key", "!key", "key=value", "key==value"
     * and "key!=value" (which also matches objects without the key).
     */
    private static boolean matches(String selector, Map<String, String> values) {
        // Set-based terms the API server accepts, such as "app in (a,b)", are not parsed in this
        // stub, and the comma split would also break up their value lists.
        for (String term : selector.split(",")) {
            term = term.trim();
            if (term.isEmpty()) {
                continue;
            }
            boolean match;
            if (term.startsWith("!")) {
                match = !values.containsKey(term.substring(1).trim());
            } else if (term.contains("!=")) {
                String[] kv = term.split("!=", 2);
                match = !kv[1].trim().equals(values.get(kv[0].trim()));
            } else if (term.contains("=")) {
                String[] kv = term.split("==?", 2);
                match = kv[1].trim().equals(values.get(kv[0].trim()));
            } else {
                match = values.containsKey(term);
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private JsonObject create(String namespace, JsonObject service) {
        JsonObject metadata = service.getAsJsonObject("metadata");
        // The API server also accepts metadata.generateName in place of a name; this stub rejects
        // any object without a name.
        if (metadata == null || !metadata.has("name")) {
            return status(422, "Invalid", "Service is invalid: metadata.name: Required value", null);
        }
        String name = metadata.get("name").getAsString();
        if (metadata.has("namespace") && !metadata.get("namespace").getAsString().equals(namespace)) {
            return status(400, "BadRequest", "the namespace of the provided object does not match the namespace sent on the request", name);
        }
        if (services.containsKey(namespace + "/" + name)) {
            return status(409, "AlreadyExists", "services \"" + name + "\" already exists", name);
        }
        return store(namespace, service);
    }

    /**
     * Fills in what the API server sets on a new object: namespace, uid, timestamp, and through
     * withDefaults the type and each port's protocol and target port.
     */
    private JsonObject store(String namespace, JsonObject service) {
        service.addProperty("kind", "Service");
        service.addProperty("apiVersion", "v1");
        JsonObject metadata = service.getAsJsonObject("metadata");
        metadata.addProperty("namespace", namespace);
        metadata.addProperty("uid", UUID.randomUUID().toString());
        metadata.addProperty("creationTimestamp", Instant.now().toString().replaceAll("\\.\\d+", ""));
        metadata.addProperty("resourceVersion", String.valueOf(++resourceVersion));
        services.put(namespace + "/" + metadata.get("name").getAsString(), withDefaults(service));
        return service;
    }

    private static JsonObject withDefaults(JsonObject service) {
        if (!service.has("spec")) {
            service.add("spec", new JsonObject());
        }
        JsonObject spec = service.getAsJsonObject("spec");
        if (!spec.has("type")) {
            // This stub never allocates spec.clusterIP, while the API server assigns one when it
            // creates a ClusterIP service.
            spec.addProperty("type", "ClusterIP");
        }
        // As on the API server, a service given no ports (an ExternalName one) keeps none
        for (JsonElement port : spec.has("ports") ? spec.getAsJsonArray("ports") : new JsonArray()) {
            JsonObject p = port.getAsJsonObject();
            if (!p.has("protocol")) {
                p.addProperty("protocol", "TCP");
            }
            if (!p.has("targetPort")) {
                p.add("targetPort", p.get("port"));
            }
        }
        return service;
    }

    private JsonObject patch(String key, String contentType, JsonElement patch) {
        JsonObject patched = services.get(key).deepCopy();
        String type = contentType == null ? "" : contentType.split(";")[0].trim();
        if (type.equals("application/json-patch+json")) {
            for (JsonElement element : patch.getAsJsonArray()) {
                JsonObject op = element.getAsJsonObject();
                // The API server applies every JSON patch operation (add, remove, move, copy, test
                // and replace); this stub fails the whole patch with 422 on any operation other
                // than replace.
                if (!op.get("op").getAsString().equals("replace")) {
                    return status(422, "Invalid", "the stand-in supports only the replace operation", null);
                }
                if (!replace(patched, op.get("path").getAsString(), op.get("value"))) {
                    return status(422, "Invalid", "replace operation does not apply: doc is missing path: " + op.get("path").getAsString(), null);
                }
            }
        } else if (type.equals("application/strategic-merge-patch+json")) {
            merge(patched, patch.getAsJsonObject(), "");
        } else {
            return status(415, "UnsupportedMediaType", "the body of the request was in an unknown format: " + contentType, null);
        }
        patched.getAsJsonObject("metadata").addProperty("resourceVersion", String.valueOf(++resourceVersion));
        services.put(key, withDefaults(patched));
        return patched;
    }

    /**
     * Replaces the value at an existing JSON pointer path; false if the path does not exist.
     */
    private static boolean replace(JsonObject document, String pointer, JsonElement value) {
        String[] tokens = pointer.substring(1).split("/");
        JsonElement parent = document;
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].replace("~1", "/").replace("~0", "~");
            boolean last = i == tokens.length - 1;
            if (parent.isJsonObject()) {
                JsonObject object = parent.getAsJsonObject();
                if (!object.has(token)) {
                    return false;
                }
                if (last) {
                    object.add(token, value);
                }
                parent = object.get(token);
            } else if (parent.isJsonArray() && token.matches("\\d+") && Integer.parseInt(token) < parent.getAsJsonArray().size()) {
                if (last) {
                    parent.getAsJsonArray().set(Integer.parseInt(token), value);
                }
                parent = parent.getAsJsonArray().get(Integer.parseInt(token));
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Strategic merge: objects merge key by key, a null value deletes its key, spec.ports merge by
     * port number, other lists are replaced.
     */
    private static void merge(JsonObject target, JsonObject patch, String path) {
        // Directive keys such as $patch, which the API server acts on in a strategic merge patch,
        // are treated here as ordinary keys and written into the stored object.
        for (Map.Entry<String, JsonElement> entry : patch.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            JsonElement current = target.get(key);
            if (value.isJsonNull()) {
                target.remove(key);
            } else if (value.isJsonObject() && current != null && current.isJsonObject()) {
                merge(current.getAsJsonObject(), value.getAsJsonObject(), path + "." + key);
            } else if ((path + "." + key).equals(".spec.ports") && current != null && current.isJsonArray()) {
                mergePorts(current.getAsJsonArray(), value.getAsJsonArray());
            } else {
                target.add(key, withoutNulls(value));
            }
        }
    }

    private static void mergePorts(JsonArray ports, JsonArray patchPorts) {
        for (JsonElement patchPort : patchPorts) {
            JsonObject match = null;
            for (JsonElement port : ports) {
                if (port.getAsJsonObject().get("port").equals(patchPort.getAsJsonObject().get("port"))) {
                    match = port.getAsJsonObject();
                }
            }
            if (match == null) {
                ports.add(withoutNulls(patchPort));
            } else {
                merge(match, patchPort.getAsJsonObject(), ".spec.ports[]");
            }
        }
    }

    private static JsonElement withoutNulls(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject object = new JsonObject();
            merge(object, value.getAsJsonObject(), "");
            return object;
        }
        return value;
    }

    private static Map<String, String> stringMap(JsonObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            object.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
        }
        return map;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /**
     * A v1 Status; a null reason means success.
     */
    private static JsonObject status(int code, String reason, String message, String name) {
        JsonObject status = new JsonObject();
        status.addProperty("kind", "Status");
        status.addProperty("apiVersion", "v1");
        status.add("metadata", new JsonObject());
        status.addProperty("status", reason == null ? "Success" : "Failure");
        if (reason != null) {
            status.addProperty("message", message);
            status.addProperty("reason", reason);
        }
        JsonObject details = new JsonObject();
        if (name != null) {
            details.addProperty("name", name);
        }
        details.addProperty("kind", "services");
        status.add("details", details);
        status.addProperty("code", code);
        return status;
    }

    private void respond(HttpExchange exchange, JsonObject body) throws IOException {
        respond(exchange, body, 200);
    }

    /**
     * A Status answers with its own code, any other object with successCode.
     */
    private void respond(HttpExchange exchange, JsonObject body, int successCode) throws IOException {
        int code = "Status".equals(body.get("kind").getAsString()) ? body.get("code").getAsInt() : successCode;
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
