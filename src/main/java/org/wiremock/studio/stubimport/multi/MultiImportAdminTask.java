/*
 * Handles an import POST. A multipart request supplies an optional config part and either one file
 * part or many other parts, which are treated as a WireMock directory; a non-multipart body is
 * imported with the default config. Single documents go through detectTypeAndImport, which detects
 * the format and dispatches to the OpenAPI, WireMock or Postman importer, while directory uploads
 * go through MultiStubMappingsLoader. Any ImportResult that did not succeed becomes a bad-request
 * response carrying its validation errors, otherwise an empty JSON OK response.
 */
package org.wiremock.studio.stubimport.multi;

import com.github.tomakehurst.wiremock.admin.model.PathParams;
import com.github.tomakehurst.wiremock.common.Errors;
import com.github.tomakehurst.wiremock.common.InvalidInputException;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.core.Admin;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.github.tomakehurst.wiremock.stubbing.StubImport;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wiremock.studio.stubimport.oas.AbstractImportSwaggerAdminTask;
import org.wiremock.studio.stubimport.oas.ImportResult;
import org.wiremock.studio.stubimport.oas.OasSpecImporter;
import org.wiremock.studio.stubimport.postman.PostmanImporter;

import wiremock.com.google.common.base.Stopwatch;

public class MultiImportAdminTask extends AbstractImportSwaggerAdminTask {

    private static final Logger log = LoggerFactory.getLogger(MultiImportAdminTask.class);

    public MultiImportAdminTask(URL baseUrl) {
        super(baseUrl);
    }

    @Override
    public ResponseDefinition execute(Admin admin, Request request, PathParams pathParams) {

        ImportResult importResult;
        if (request.isMultipart()) {
            Optional<Request.Part> maybeConfigPart = tryFindPart(request, "config");

            // No catch surrounds this read, so any exception from parsing the config part
            // propagates out of execute.
            ImportConfig config = maybeConfigPart.map(configPart -> Json.read(configPart.getBody().asString(), ImportConfig.class))
                .orElse(ImportConfig.DEFAULTS);

            // A part named file wins over every other part, which are then ignored apart from
            // config.
            Optional<String> maybeFile = tryFindPart(request, "file")
                .map(filePart -> filePart.getBody().asString());

            if (maybeFile.isPresent()) {
                String document = maybeFile.get();
                importResult = detectTypeAndImport(admin, request, document, config);
            } else {

                // Without a file part, every part except config is taken as one file of a
                // directory, with its part name used as the file path.
                List<Request.Part> fileParts = findManyFileParts(request);

                if (fileParts.size() > 0) {
                    importResult = importWireMockDirectory(admin, fileParts);
                } else {
                    importResult = ImportResult.invalid(Errors.single(102, "No upload file was included in the request"));
                }
            }
        } else {
            // Non-multipart bodies cannot carry a config, so only the default policy applies.
            String document = request.getBodyAsString();
            importResult = detectTypeAndImport(admin, request, document, ImportConfig.DEFAULTS);
        }


        if (importResult.isSucceeded()) {
            return ResponseDefinition.okEmptyJson();
        }

        return ResponseDefinition.badRequestEntity(importResult.getValidationErrors());


    }

    private Optional<Request.Part> tryFindPart(Request request, String name) {
        // Only the first part with the name counts; later duplicates are ignored.
        return request.getParts().stream()
            .filter(part -> part.getName().equals(name))
            .findFirst();
    }

    private List<Request.Part> findManyFileParts(Request request) {
        return request.getParts().stream()
            .filter(part -> !part.getName().equals("file") && !part.getName().equals("config"))
            .collect(Collectors.toList());
    }

    /**
     * An unrecognised format yields an invalid result (code 101) rather than an exception; only
     * failures thrown by detection or an importer become exceptions.
     */
    private ImportResult detectTypeAndImport(Admin admin, Request request, String document, ImportConfig importConfig) {
        Stopwatch stopwatch = Stopwatch.createStarted();

        ImportResult importResult;


        try {
            ImportType importType = ImportTypeDetector.detectType(document);

            if (importType == ImportType.OPEN_API) {
                OasSpecImporter importer = new OasSpecImporter(baseUrl, admin);
                importResult = importer.importSpec(document, importConfig.getDuplicatePolicy());

            } else if (importType == ImportType.WIREMOCK) {
                // No ImportResult is built from the import itself, so success is reported whenever
                // importStubs returns without throwing.
                StubImport stubImport = Json.read(document, StubImport.class);
                admin.importStubs(stubImport);
                importResult = ImportResult.success();

            } else if (importType == ImportType.POSTMAN) {
                PostmanImporter importer = new PostmanImporter(admin);
                importResult = importer.importCollection(document);

            } else {
                importResult = ImportResult.invalid(Errors.single(101, "The imported document was not a recognised format"));
            }
        } catch (Exception e) {
            if (e instanceof InvalidInputException) {
                throw e;
            }
            throw new InvalidInputException(Errors.single(100, "Import failed due to an unrecoverable error."));
        } finally {
            stopwatch.stop();
        }

        return importResult;
    }

    private ImportResult importWireMockDirectory(Admin admin, List<Request.Part> fileParts) {
        MultiStubMappingsLoader stubMappingsLoader = new MultiStubMappingsLoader(admin);

        // Collectors.toMap throws on duplicate part names, and this happens before the try, so it
        // is not turned into an invalid ImportResult.
        Map<String, byte[]> files = fileParts.stream().collect(Collectors.toMap(Request.Part::getName, part -> part.getBody().asBytes()));
        try {
            stubMappingsLoader.load(files);
            return ImportResult.success();
        } catch (Exception e) {
            // Unlike detectTypeAndImport, loader failures come back as an invalid result, so the
            // client gets a bad request carrying the errors.
            return ImportResult.invalid(getErrors(e));
        }
    }

    private static Errors getErrors(Exception e) {
        if (e instanceof InvalidInputException) {
            return ((InvalidInputException) e).getErrors();
        }
        // Errors other than input errors keep their message here, under code 62.
        return Errors.single(62, String.format("Unrecoverable error while parsing specification: %s", e.getMessage()));
    }

}
