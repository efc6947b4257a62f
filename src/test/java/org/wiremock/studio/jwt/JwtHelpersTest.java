/*
 * Starts real mock APIs through RunningService, posts two templated stubs to each over the admin
 * API (one rendering a signed JWT with the jwt helper, one rendering the key set with the jwks
 * helper), then checks the token with the auth0 JWT library. The first test rebuilds the RSA
 * public key from the served key set, verifies the token against it and checks the claims. The
 * second shows that a key set from one mock API cannot verify a token from another. Every service
 * that startMockApi starts is recorded in services, so stopServices shuts it down after each test.
 */
package org.wiremock.studio.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.github.tomakehurst.wiremock.common.Json;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wiremock.studio.RunningService;
import org.wiremock.studio.config.ServiceDefinition;
import org.wiremock.studio.system.Id;

import wiremock.com.fasterxml.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.*;

class JwtHelpersTest {

    /**
     * The mapping has no method, so any request to /token matches; the response-template
     * transformer renders the body through the jwt helper, and the roles claim built by the claims
     * helper is expected back as the list ["admin", "user"].
     */
    static final String TOKEN_STUB = "{\"request\": {\"url\": \"/token\"}, \"response\": {\"transformers\": [\"response-template\"],"
        + " \"body\": \"{{jwt sub='jo' iss='https://issuer.example' roles=(claims 'admin' 'user')}}\"}}";
    /**
     * The rendered key set must hold at least one key under "keys" with kid, kty, n and e, since
     * the tests read only keys[0] and those fields.
     */
    static final String JWKS_STUB = "{\"request\": {\"url\": \"/.well-known/jwks.json\"}, \"response\": {\"transformers\": [\"response-template\"],"
        + " \"body\": \"{{jwks}}\"}}";

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards; every RunningService
     * started in that test is given it.
     */
    @TempDir
    Path servicesDir;

    final HttpClient http = HttpClient.newHttpClient();
    /**
     * startMockApi adds a service right after starting it, so services that started are stopped
     * even when a later step or assertion in the test fails.
     */
    final List<RunningService> services = new ArrayList<>();

    @AfterEach
    void stopServices() {
        services.forEach(RunningService::stop);
    }

    @Test
    void tokenFromOneStubVerifiesAgainstKeySetFromTheOtherAndCarriesTheClaims() throws Exception {
        // The token and the key set come from the same mock API, so they must share one key pair.
        int port = startMockApi("a");
        String token = get(port, "/token");
        JsonNode jwk = Json.node(get(port, "/.well-known/jwks.json")).get("keys").get(0);

        // Passing null as the private key gives a verify-only algorithm; verify throws unless the
        // token is RS256 and its signature checks out against this public key.
        DecodedJWT jwt = JWT.require(Algorithm.RSA256(publicKey(jwk), null)).build().verify(token);

        assertEquals(jwk.get("kid").asText(), jwt.getKeyId());
        assertEquals("RSA", jwk.get("kty").asText());
        assertEquals("jo", jwt.getSubject());
        assertEquals("https://issuer.example", jwt.getIssuer());
        assertEquals(List.of("admin", "user"), jwt.getClaim("roles").asList(String.class));
        // TOKEN_STUB passes no iat, so this checks that the helper adds an issued-at time by
        // itself.
        assertNotNull(jwt.getIssuedAt());
    }

    @Test
    void twoMockApisSignWithDifferentKeys() throws Exception {
        int portA = startMockApi("a");
        int portB = startMockApi("b");
        String tokenA = get(portA, "/token");
        JsonNode jwkB = Json.node(get(portB, "/.well-known/jwks.json")).get("keys").get(0);

        // Verification with B's key must fail, which proves each mock API has its own key pair
        // rather than one shared key.
        assertThrows(SignatureVerificationException.class,
            () -> JWT.require(Algorithm.RSA256(publicKey(jwkB), null)).build().verify(tokenA));
    }

    /**
     * Binding port 0 makes the OS pick a free port; the socket is closed before the service starts
     * so the service can bind that port itself.
     */
    int startMockApi(String name) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServiceDefinition definition = new ServiceDefinition();
        definition.setId(Id.random());
        definition.setName(name);
        definition.setParameter("port", port);
        definition.setParameter("rootDir", name);
        RunningService service = new RunningService(definition.getId(), definition, servicesDir, 0);
        service.start();
        services.add(service);
        for (String stub : List.of(TOKEN_STUB, JWKS_STUB)) {
            // Each stub is posted as a new mapping, and 201 is required; the response body is used
            // as the failure message so a rejected mapping shows why.
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri(port, "/__admin/mappings"))
                .POST(HttpRequest.BodyPublishers.ofString(stub)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(201, response.statusCode(), response.body());
        }
        return port;
    }

    String get(int port, String path) throws Exception {
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri(port, path)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    static URI uri(int port, String path) {
        return URI.create("http://localhost:" + port + path);
    }

    /**
     * JWK n and e are base64url big-endian bytes of an unsigned number; signum 1 keeps a leading
     * high bit from turning the value negative, so a single byte 0x80 gives 128 here rather than
     * -128.
     */
    static RSAPublicKey publicKey(JsonNode jwk) throws Exception {
        Base64.Decoder decoder = Base64.getUrlDecoder();
        RSAPublicKeySpec spec = new RSAPublicKeySpec(
            new BigInteger(1, decoder.decode(jwk.get("n").asText())),
            new BigInteger(1, decoder.decode(jwk.get("e").asText())));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }
}
