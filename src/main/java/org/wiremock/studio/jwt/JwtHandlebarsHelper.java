package org.wiremock.studio.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.time.Instant;

import wiremock.com.github.jknack.handlebars.Helper;
import wiremock.com.github.jknack.handlebars.Options;

/**
 * {{jwt sub='jo' iss='https://issuer.example'}} renders a JWT signed RS256 with the mock API's key.
 * Its header names the key id, iat is now, and each hash parameter becomes a claim.
 */
public class JwtHandlebarsHelper implements Helper<Object> {

    private final JwtSigningKeySettings signingKeySettings;

    public JwtHandlebarsHelper(JwtSigningKeySettings signingKeySettings) {
        this.signingKeySettings = signingKeySettings;
    }

    @Override
    public Object apply(Object context, Options options) {
        return JWT.create()
            .withKeyId(signingKeySettings.getKeyId())
            .withIssuedAt(Instant.now())
            .withPayload(options.hash)
            .sign(Algorithm.RSA256(signingKeySettings.getPublicKey(), signingKeySettings.getPrivateKey()));
    }
}
