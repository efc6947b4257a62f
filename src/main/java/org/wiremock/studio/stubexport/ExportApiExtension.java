/*
 * Exports every stub mapping as a one-time JSON download in two steps. The first route serializes
 * all stubs to UTF-8 bytes and stores them in an in-memory cache under a fresh SecureToken. It
 * then returns a link that ends with that token. The second route reads the token from the path,
 * removes its entry and returns the bytes as an attachment named with the filename prefix. Entries
 * expire five minutes after they are stored, so each link works once and only within that window.
 */
package org.wiremock.studio.stubexport;

import com.github.tomakehurst.wiremock.admin.Router;
import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.extension.AdminApiExtension;
import com.github.tomakehurst.wiremock.http.RequestMethod;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.wiremock.studio.security.SecureToken;

import wiremock.com.google.common.cache.Cache;
import wiremock.com.google.common.cache.CacheBuilder;

public class ExportApiExtension implements AdminApiExtension {

    private final String downloadBaseUrl;
    private final String filenamePrefix;
    /**
     * Both routes and all requests share this cache, and Guava's Cache supports concurrent access.
     */
    private final Cache<SecureToken, byte[]> downloads;

    public ExportApiExtension(String domainName) {
        this.downloadBaseUrl = "https://" + domainName;
        // The prefix is the text before the first dot, so a domain x.y gives the prefix x. A
        // domain with no dot gives the whole string.
        this.filenamePrefix = domainName.split("\\.")[0];
        this.downloads = CacheBuilder.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(5L))
            .build();
    }

    /**
     * Lets the caller set the base URL and the prefix separately. The cache is built the same way
     * as in the other constructor.
     */
    public ExportApiExtension(String downloadBaseUrl, String filenamePrefix) {
        this.downloadBaseUrl = downloadBaseUrl;
        this.filenamePrefix = filenamePrefix;
        this.downloads = CacheBuilder.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(5L))
                .build();
    }

    @Override
    public void contributeAdminApiRoutes(Router router) {
        router.add(RequestMethod.GET, "/mocklab/exports/wiremock", (admin, request, pathParams) -> {
            // The stubs are captured at export time, so stubs changed later are not in the
            // download.
            byte[] downloadContent = Json.write(admin.listAllStubMappings()).getBytes(StandardCharsets.UTF_8);
            SecureToken downloadToken = SecureToken.generate();
            downloads.put(downloadToken, downloadContent);
            // The link points at the second route under /__admin, with the token as the last path
            // segment.
            Download download = new Download(downloadBaseUrl + "/__admin/mocklab/exports/downloads/" + downloadToken.asString());
            return ResponseDefinition.okForJson(download);
        });

        router.add(RequestMethod.GET, "/mocklab/exports/downloads/{id}", (admin, request, pathParams) -> {
            String id = pathParams.get("id");
            SecureToken downloadToken = SecureToken.fromString(id);
            byte[] download = downloads.getIfPresent(downloadToken);
            // Invalidating straight after the read makes each token usable only once.
            downloads.invalidate(downloadToken);

            // Expired, already used and unknown tokens all give a 404.
            if (download != null && download.length > 0) {
                return ResponseDefinitionBuilder.responseDefinition()
                        .withStatus(200)
                        .withHeader("Content-Type", "application/json")
                        .withHeader("Content-Disposition", "attachment; filename=\"" + filenamePrefix + "-stubs.json\"")
                        .withBody(download)
                        .build();
            } else {
                return ResponseDefinition.notFound();
            }
        });
    }

    @Override
    public String getName() {
        return "exports";
    }
}
