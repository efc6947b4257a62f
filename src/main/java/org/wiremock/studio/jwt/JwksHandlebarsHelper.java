package org.wiremock.studio.jwt;

import com.github.tomakehurst.wiremock.common.Json;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import wiremock.com.github.jknack.handlebars.Handlebars;
import wiremock.com.github.jknack.handlebars.Helper;
import wiremock.com.github.jknack.handlebars.Options;
import wiremock.com.google.common.collect.ImmutableMap;

/**
 * {{jwks}} renders the JWK Set JSON of the mock API's public key, so a client can verify the tokens
 * that {{jwt ...}} signs.
 */
public class JwksHandlebarsHelper implements Helper<Object> {

    private final JwtSigningKeySettings signingKeySettings;

    public JwksHandlebarsHelper(JwtSigningKeySettings signingKeySettings) {
        this.signingKeySettings = signingKeySettings;
    }

    @Override
    public Object apply(Object context, Options options) {
        RSAPublicKey publicKey = signingKeySettings.getPublicKey();
        ImmutableMap<String, String> jwk = ImmutableMap.<String, String>builder()
            .put("kty", "RSA")
            .put("use", "sig")
            .put("alg", "RS256")
            .put("kid", signingKeySettings.getKeyId())
            .put("n", base64Url(publicKey.getModulus()))
            .put("e", base64Url(publicKey.getPublicExponent()))
            .build();
        // SafeString keeps the JSON quotes from being HTML-escaped.
        return new Handlebars.SafeString(Json.write(ImmutableMap.of("keys", List.of(jwk))));
    }

    /**
     * JWK numbers are unsigned big-endian bytes, so the sign byte BigInteger may add is dropped.
     */
    private static String base64Url(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
