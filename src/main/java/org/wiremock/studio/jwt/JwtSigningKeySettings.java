package org.wiremock.studio.jwt;

import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.extension.Extension;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.UUID;

/**
 * One mock API's JWT signing key: a 2048-bit RSA key pair made when this is constructed, and the key
 * id that signed tokens carry in their header and the JWK Set names.
 */
public class JwtSigningKeySettings implements Extension {

    private final KeyPair keyPair;
    private final String keyId;

    public JwtSigningKeySettings() {
        keyPair = Exceptions.uncheck(() -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }, KeyPair.class);
        keyId = UUID.randomUUID().toString();
    }

    public RSAPublicKey getPublicKey() {
        return (RSAPublicKey) keyPair.getPublic();
    }

    public RSAPrivateKey getPrivateKey() {
        return (RSAPrivateKey) keyPair.getPrivate();
    }

    public String getKeyId() {
        return keyId;
    }

    @Override
    public String getName() {
        return "jwt-signing-key-settings";
    }
}
