/*
 * Reduces a response definition to its status, a short body preview and its fault, so stubs can be
 * listed without sending whole bodies.
 */
package org.wiremock.studio.stubs;

import com.github.tomakehurst.wiremock.http.Fault;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

import wiremock.org.apache.commons.lang3.StringUtils;

public class ResponseDefinitionSummary {

    /**
     * Upper bound on preview length: StringUtils.truncate cuts a 120-character body to its first
     * 50 characters and leaves shorter bodies as they are.
     */
    private static final int MAX_BODY_CHARS = 50;

    public static ResponseDefinitionSummary from(ResponseDefinition responseDefinition) {
        // Binary bodies get a fixed label instead of text, and a null text body stays null because
        // truncate returns null for null.
        String bodySnippet = responseDefinition.specifiesBinaryBodyContent() ?
                "(binary body)" :
                StringUtils.truncate(responseDefinition.getBody(), MAX_BODY_CHARS);

        return new ResponseDefinitionSummary(
                responseDefinition.getStatus(),
                bodySnippet,
                responseDefinition.getFault()
        );
    }

    private final int status;
    private final String bodySnippet;
    private final Fault fault;

    private ResponseDefinitionSummary(int status, String bodySnippet, Fault fault) {
        this.status = status;
        this.bodySnippet = bodySnippet;
        this.fault = fault;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Serialised as 'body' although it holds only the preview.
     */
    public String getBody() {
        return bodySnippet;
    }

    public Fault getFault() {
        return fault;
    }
}
