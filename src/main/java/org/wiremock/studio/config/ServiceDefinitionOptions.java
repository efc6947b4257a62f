/*
 * Turns a service definition into WireMock startup options. Its parameters become command-line
 * arguments for the inherited parser. A fixed set of Studio and webhook extensions is built once
 * per instance and merged into every extensionsOfType lookup. Console logging is labelled with the
 * service name.
 */
package org.wiremock.studio.config;

import com.github.tomakehurst.wiremock.common.ConsoleNotifier;
import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.Notifier;
import com.github.tomakehurst.wiremock.extension.Extension;
import com.github.tomakehurst.wiremock.extension.ExtensionLoader;
import com.github.tomakehurst.wiremock.extension.responsetemplating.ResponseTemplateTransformer;
import com.github.tomakehurst.wiremock.standalone.CommandLineOptions;
import com.github.tomakehurst.wiremock.standalone.MappingsLoader;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.wiremock.studio.apitemplates.ApiTemplateExtension;
import org.wiremock.studio.jwt.ClaimListHandlebarsHelper;
import org.wiremock.studio.jwt.JwksHandlebarsHelper;
import org.wiremock.studio.jwt.JwtHandlebarsHelper;
import org.wiremock.studio.jwt.JwtSigningKeySettings;
import org.wiremock.studio.requestlog.EnhancedRequestLogApiRoutes;
import org.wiremock.studio.scenarios.ScenariosApiExtension;
import org.wiremock.studio.settings.ExtendedGlobalSettingsCrudExtension;
import org.wiremock.studio.stubexport.ExportApiExtension;
import org.wiremock.studio.stubimport.multi.MultiImportExtension;
import org.wiremock.studio.stubs.EnhancedStubApiRoutes;
import org.wiremock.studio.stubs.StubPersistentFlagSettingListener;
import org.wiremock.studio.system.Id;
import org.wiremock.studio.system.StringUtils;
import org.wiremock.studio.testrequester.TestRequesterExtension;
import org.wiremock.webhooks.Webhooks;

import wiremock.com.google.common.base.CaseFormat;
import wiremock.com.google.common.base.Converter;
import wiremock.com.google.common.collect.ImmutableMap;
import wiremock.com.google.common.collect.Maps;

public class ServiceDefinitionOptions extends CommandLineOptions {

    private final Map<String, Extension> preLoadedExtensions;
    private final String name;

    public ServiceDefinitionOptions(ServiceDefinition serviceDefinition, Path rootDirParent, Id id, JwtSigningKeySettings jwtSigningKeySettings, int managementPort) {
        // buildArgs is static because nothing on the instance may be used before super returns;
        // the arguments are parsed here, so portNumber() below already reflects them.
        super(buildArgs(serviceDefinition.getParameters(), rootDirParent));

        name = serviceDefinition.getName();

        // Entries are keyed by getName(); ImmutableMap.Builder.build() throws
        // IllegalArgumentException if two extensions report the same name.
        ImmutableMap.Builder<String, Extension> builder = ImmutableMap.builder();
        JwtHandlebarsHelper jwtHandlebarsHelper = new JwtHandlebarsHelper(jwtSigningKeySettings);
        JwksHandlebarsHelper jwksHandlebarsHelper = new JwksHandlebarsHelper(jwtSigningKeySettings);
        // The signing key settings are registered as an extension themselves, and the same
        // instance also backs the jwt and jwks helpers.
        addExtension(builder, jwtSigningKeySettings);
        // The map makes the helpers available to response templates as jwt, claims and jwks.
        addExtension(builder, new ResponseTemplateTransformer(false, Map.of(
            "jwt", jwtHandlebarsHelper,
            "claims", new ClaimListHandlebarsHelper(),
            "jwks", jwksHandlebarsHelper
        )));
        addExtension(builder, new ScenariosApiExtension(id));
        addExtension(builder, new ExtendedGlobalSettingsCrudExtension());
        addExtension(builder, new EnhancedStubApiRoutes());
        addExtension(builder, new EnhancedRequestLogApiRoutes());
        final String proxiedMockApiPath = "/api/v1/mock-apis/" + id;
        final String proxiedMockApiBaseUrl = "http://localhost:" + managementPort + proxiedMockApiPath;
        addExtension(builder, new MultiImportExtension(Exceptions.uncheck(() -> new URL(proxiedMockApiBaseUrl), URL.class)));
        // The export extension gets the host-less path and the sanitised service name.
        addExtension(builder, new ExportApiExtension(proxiedMockApiPath, StringUtils.sanitise(name)));
        addExtension(builder, new ApiTemplateExtension());
        // Aims the test requester at this instance's own port, as parsed from the arguments.
        addExtension(builder, new TestRequesterExtension("localhost", portNumber()));
        addExtension(builder, new StubPersistentFlagSettingListener());
        addExtension(builder, new Webhooks());
        preLoadedExtensions = builder.build();
    }

    private static void addExtension(ImmutableMap.Builder<String, Extension> builder, Extension extension) {
        builder.put(extension.getName(), extension);
    }

    @Override
    public Notifier notifier() {
        // The notifier is labelled with the service name, and its verbosity follows the parsed
        // options.
        return new ConsoleNotifier(name, verboseLoggingEnabled());
    }

    @Override
    public MappingsLoader mappingsLoader() {
        return super.mappingsLoader();
    }

    /**
     * Maps definition keys from lowerCamel to lower-hyphen, e.g. "rootDir" to "root-dir".
     */
    private static final Converter<String, String> KEY_CANONICALISER = CaseFormat.LOWER_CAMEL.converterTo(CaseFormat.LOWER_HYPHEN);

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Extension> Map<String, T> extensionsOfType(Class<T> extensionType) {
        // Merges extensions named in the arguments with the built-in ones of the requested type;
        // the filter keeps only values assignable to T, which the unchecked cast relies on. A name
        // present in both maps makes build() throw IllegalArgumentException.
        Map<String, T> userSpecifiedExtensions = super.extensionsOfType(extensionType);
        Map<String, T> preLoadedExtensionsOfType = (Map<String, T>) Maps.filterEntries(preLoadedExtensions, ExtensionLoader.valueAssignableFrom(extensionType));

        return ImmutableMap.<String, T>builder()
            .putAll(userSpecifiedExtensions)
            .putAll(preLoadedExtensionsOfType)
            .build();
    }

    /**
     * Definition keys that are never turned into WireMock arguments.
     */
    private static final List<String> NON_WIREMOCK_PARAMETERS = Arrays.asList("id", "name");

    /**
     * Each remaining entry yields a flag and its value, so {port=8080, rootDir=svc} with parent
     * /data gives "--port", "8080", "--root-dir", "/data/svc", in the map's iteration order. A
     * null value throws NullPointerException at toString.
     */
    private static String[] buildArgs(Map<String, Object> parameters, Path rootDirParent) {
        Stream<String> paramStream = parameters.entrySet().stream()
            .filter(entry -> !NON_WIREMOCK_PARAMETERS.contains(entry.getKey()))
            .flatMap(entry -> {
                String key = "--" + KEY_CANONICALISER.convert(entry.getKey());
                String value = entry.getValue().toString();
                // Only --root-dir is resolved, against rootDirParent, to an absolute path; with a
                // null parent the value passes through unchanged.
                if (rootDirParent != null && key.equals("--root-dir")) {
                    value = new File(rootDirParent.toFile(), value).getAbsolutePath();
                }

                return Stream.of(key, value);
            });

        return paramStream.toArray(String[]::new);
    }

}
