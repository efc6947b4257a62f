package org.wiremock.studio.jwt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wiremock.com.github.jknack.handlebars.Helper;
import wiremock.com.github.jknack.handlebars.Options;

/**
 * {{claims 'admin' 'user'}} gives the list of its parameters, so that
 * {{jwt roles=(claims 'admin' 'user')}} makes roles a JSON array claim.
 */
public class ClaimListHandlebarsHelper implements Helper<Object> {

    @Override
    public Object apply(Object context, Options options) {
        // Handlebars passes the first parameter as the context and the rest as params.
        List<Object> claims = new ArrayList<>();
        claims.add(context);
        claims.addAll(Arrays.asList(options.params));
        return claims;
    }
}
