/*
 * Starts a WireMock Studio process: it parses command-line options, sets the console log level,
 * starts a management server and then starts one RunningService per definition in a JSON services
 * file. The runner keeps the shared list of running services and acts as the ServiceControl that
 * the management server, and the Kubernetes service when one is built, call back into. Through it
 * they can reload the file, replace everything from an uploaded zip, or create and remove single
 * services. Each change keeps the services file in line with what runs. run must be called first,
 * because it sets servicesFile and managementServer, which every other operation uses.
 */
package org.wiremock.studio;

import ch.qos.logback.classic.Level;

import com.github.tomakehurst.wiremock.common.Errors;
import com.github.tomakehurst.wiremock.common.Exceptions;
import com.github.tomakehurst.wiremock.common.FatalStartupException;
import com.github.tomakehurst.wiremock.common.InvalidInputException;
import com.github.tomakehurst.wiremock.common.Json;
import com.github.tomakehurst.wiremock.common.JsonException;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.Namespaces;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wiremock.studio.api.NewMockApiRequest;
import org.wiremock.studio.config.ServerConfig;
import org.wiremock.studio.config.ServiceDefinition;
import org.wiremock.studio.config.ServiceJsonFile;
import org.wiremock.studio.kubernetes.KubernetesApi;
import org.wiremock.studio.kubernetes.KubernetesJavaApi;
import org.wiremock.studio.kubernetes.KubernetesService;
import org.wiremock.studio.kubernetes.model.Namespace;
import org.wiremock.studio.system.Id;
import org.wiremock.studio.system.InvalidRequestBodyException;
import org.wiremock.studio.system.JsonFile;
import org.wiremock.studio.system.StringUtils;

import wiremock.com.google.common.base.Stopwatch;
import wiremock.com.google.common.io.ByteStreams;

public class WireMockStudioRunner implements ServiceControl {

    private static final Logger logger = LoggerFactory.getLogger(WireMockStudioRunner.class);

    /**
     * Printed at startup unless --disable-banner is given; the ANSI colour escapes end with a
     * reset so later console output is not coloured.
     */
    private static final String BANNER =
        "\n" +
        "\u001B[34m" +
        "██     ██ ██ ██████  ███████ \u001B[33m███    ███  ██████   ██████ ██   ██ \n" +
        "\u001B[34m" +
        "██     ██ ██ ██   ██ ██      \u001B[33m████  ████ ██    ██ ██      ██  ██  \n" +
        "\u001B[34m" +
        "██  █  ██ ██ ██████  █████   \u001B[33m██ ████ ██ ██    ██ ██      █████   \n" +
        "\u001B[34m" +
        "██ ███ ██ ██ ██   ██ ██      \u001B[33m██  ██  ██ ██    ██ ██      ██  ██  \n" +
        "\u001B[34m" +
        " ███ ███  ██ ██   ██ ███████ \u001B[33m██      ██  ██████   ██████ ██   ██ \n" +
        "\n" +
        "\u001B[0m" +
        "                   ___         __  _____  ___ \n" +
        "                  / _ )__ __  / / / / _ \\/ _ \\\n" +
        "                 / _  / // / / /_/ / ___/\\_, /\n" +
        "                /____/\\_, /  \\____/_/   /___/ \n" +
        "                     /___/                    \n";

    /**
     * Also the entry name that loadServicesFromZip requires at the root of an uploaded zip.
     */
    public static final String DEFAULT_SERVICES_FILE_NAME = "services.json";
    public static final Path DEFAULT_ROOT_DIR = Path.of(".");
    /**
     * Resolves to ./services.json, relative to the process working directory.
     */
    public static final Path DEFAULT_SERVICES_FILE_PATH = DEFAULT_ROOT_DIR.resolve(DEFAULT_SERVICES_FILE_NAME);

    private final OptionParser optionParser;
    private final OptionSpec<String> servicesFileOption;
    private final OptionSpec<Integer> managementPortOption;

    private ManagementServer managementServer;

    private JsonFile<ServiceDefinition> servicesFile;

    /**
     * A copy-on-write list, so forEach and stream iterations work on a snapshot even if a service
     * is added or removed while they run.
     */
    private final List<RunningService> runningServices = new CopyOnWriteArrayList<>();

    /**
     * Set by run and read by the reload, stop and startup paths to decide whether to print
     * progress messages.
     */
    private boolean verbose = false;
    private boolean quiet = false;

    public WireMockStudioRunner() {
        this.optionParser = new OptionParser();

        servicesFileOption = optionParser
            .accepts("services-file", "The path to the JSON file describing service configurations")
            .withRequiredArg()
            .defaultsTo(DEFAULT_SERVICES_FILE_PATH.toString());

        managementPortOption = optionParser
            .accepts("management-port", "The port number for the multi-service wrapper's management interface")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(9000);

        // disable-banner, quiet and verbose take no argument and are read by name with
        // OptionSet.has in run.
        optionParser
            .accepts("disable-banner", "Prevent the WireMock banner being printed to the console a startup");

        optionParser
            .accepts("quiet", "Don't print any log output to the console");

        optionParser
            .accepts("verbose", "Print verbose log output to the console");
    }

    public void run(String... args) {
        OptionSet initialOptionSet = optionParser.parse(args);

        verbose = initialOptionSet.has("verbose");
        quiet = initialOptionSet.has("quiet");

        // Set the console log level from the command line flags
        Logger root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // This cast assumes Logback is the SLF4J binding; with any other binding it throws
        // ClassCastException.
        ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) root;
        // verbose is checked first, so it wins when both --verbose and --quiet are given; with
        // neither flag only errors are logged.
        if (verbose) {
            logbackLogger.setLevel(Level.INFO);
        } else if (quiet) {
            logbackLogger.setLevel(Level.OFF);
        } else {
            logbackLogger.setLevel(Level.ERROR);
        }

        servicesFile = new ServiceJsonFile(new File(initialOptionSet.valueOf(servicesFileOption)).toPath());
        int managementPort = initialOptionSet.valueOf(managementPortOption);
        // The management server must exist before services load, because each RunningService is
        // given managementServer.getPort(); the Kubernetes service is null outside a cluster.
        managementServer = new ManagementServer(this, buildKubernetesService(), managementPort);
        managementServer.start();

        if (!initialOptionSet.has("disable-banner")) {
            System.out.println(BANNER);
            System.out.println("               Web console: http://localhost:" + managementServer.getPort() + "\n");
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            // With no services file, nothing is started, but the management server keeps running
            // so services can be created or uploaded.
            if (servicesFile.exists()) {
                reloadServices();
            }
        } catch (FatalStartupException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        stopwatch.stop();

        if (verbose) {
            System.out.println("Server started after " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms.\n");
        }
    }

    @Override
    public void reloadServices() {
        try {
            // The file is loaded before anything is stopped, so if loading throws, the current
            // services are left running.
            servicesFile.load();
            stopRunningServices();

            if (verbose) {
                System.out.println("Loading services config from " + servicesFile.getLocation());
            }

            ServerConfig server = new ServerConfig(servicesFile.getAll());

            if (verbose) {
                System.out.println("Starting " + server.getServices().size() + " service(s).\n");
            }

            // An AtomicBoolean is used because the lambda below cannot assign a local variable.
            AtomicBoolean servicesWithoutIdFound = new AtomicBoolean(false);
            server.getServices()
                .forEach(service -> {
                    if (!service.hasId()) {
                        servicesWithoutIdFound.set(true);
                        // Newly assigned ids are written back by the save below, so the same
                        // service keeps its id across reloads.
                        service.assignId();
                    }
                    runningServices.add(new RunningService(service.getId(), service, getServicesDir(), managementServer.getPort()));
                });

            if (servicesWithoutIdFound.get()) {
                servicesFile.save();
            }

            // All services are built and registered before any is started.
            runningServices.forEach(RunningService::start);

            System.out.println(RunningServiceInfoPrinter.printRunningServices(runningServices));
        } catch (JsonException e) {
            System.err.println(servicesFile.getLocation() + " is not a valid services JSON file. " + e.getMessage());
            // run catches this and exits; other callers of reloadServices receive the exception.
            throw new FatalStartupException(e);
        }
    }

    @Override
    public void loadServicesFromZip(byte[] zipContents) {
        // Every entry, including directory entries, is read fully into memory keyed by its path; a
        // repeated name overwrites the earlier contents.
        ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zipContents));
        Map<String, byte[]> files = new LinkedHashMap<>();
        ZipEntry zipEntry;
        while ((zipEntry = Exceptions.uncheck(zipIn::getNextEntry, ZipEntry.class)) != null) {
            String name = zipEntry.getName();
            byte[] contents = readZipEntryContents(zipEntry, zipIn);
            files.put(name, contents);
        }

        // The zip is read and services.json is parsed before stopping anything, so a rejected
        // upload leaves the current services running.
        if (!files.containsKey(DEFAULT_SERVICES_FILE_NAME)) {
            throw new InvalidRequestBodyException("Zip file does not contain services.json at the root");
        }

        String servicesJson = new String(files.get(DEFAULT_SERVICES_FILE_NAME), StandardCharsets.UTF_8);
        ServerConfig server = Json.read(servicesJson, ServerConfig.class);

        stopRunningServices();

        // For example, payments/mappings/a.json lands in the group payments; a service whose
        // rootDir has no files in the zip gets null for its files.
        Map<String, Map<String, byte[]>> filesByService = splitFilesBySubdirectory(files);

        server.getServices()
            .forEach(service -> {
                if (!service.hasId()) {
                    service.assignId();
                }
                runningServices.add(new RunningService(
                    service.getId(),
                    service,
                    getServicesDir(),
                    filesByService.get(service.getRootDir()),
                    managementServer.getPort()
                ));
            });

        // The services file is fully replaced by the zip's definitions, including any ids assigned
        // just above.
        servicesFile.clear();
        servicesFile.append(server.getServices());
        servicesFile.save();

        runningServices.forEach(RunningService::start);

        System.out.println(RunningServiceInfoPrinter.printRunningServices(runningServices));
    }

    @Override
    public List<RunningService> getRunningServices() {
        // Returns the live list, not a copy.
        return runningServices;
    }

    @Override
    public ServiceDefinition createService(NewMockApiRequest newMockApiRequest) {
        Integer port = newMockApiRequest.getPort() != null ? newMockApiRequest.getPort() : nextPort();

        // Only running services are checked; a clash throws error code 1000 at /mockApi/port
        // before anything is saved or started.
        if (runningServices.stream().anyMatch(runningService -> runningService.getPort() == port)) {
            throw new InvalidInputException(Errors.single(
                1000,
                "/mockApi/port",
                "Port number already taken",
                "Port number " + port + " is already is use."
            ));
        }

        Id id = Id.random();
        ServiceDefinition newService = new ServiceDefinition();
        newService.setId(id);
        newService.setName(newMockApiRequest.getName());
        newService.setParameter("port", port);
        // The service's root directory is derived from its sanitised name.
        newService.setParameter("rootDir", StringUtils.sanitise(newMockApiRequest.getName()));
        // The definition is saved to the file before the service is started.
        servicesFile.append(newService);
        servicesFile.save();
        RunningService newRunningService =
            new RunningService(id, newService, getServicesDir(), managementServer.getPort());
        runningServices.add(newRunningService);
        newRunningService.start();

        logger.info("Created service {} with http port {}", newService.getName(), newService.getPort());

        return newService;
    }

    private Integer nextPort() {
        // Picks one above the highest running port, so ports 8000 and 8005 give 8006; gaps are
        // never reused, and with no services the result is 8000.
        return runningServices.stream()
            .mapToInt(RunningService::getPort)
            .max()
            .orElse(7999) + 1;
    }

    @Override
    public void removeService(Id mockApiId) {
        // Only the first running service with the id is stopped, cleaned up and removed; the file
        // entry is removed and saved even when nothing was running.
        runningServices.stream()
            .filter(runningService -> runningService.getId().equals(mockApiId))
            .findFirst()
            .ifPresent(runningService -> {
                runningService.stop();
                runningService.cleanup();
                runningServices.remove(runningService);
            });
        servicesFile.remove(mockApiId);
        servicesFile.save();
    }

    /**
     * Groups every entry except services.json by its first path segment, mapping each full path to
     * its bytes within that group.
     */
    private static Map<String, Map<String, byte[]>> splitFilesBySubdirectory(Map<String, byte[]> files) {
        return files.entrySet().stream()
            .filter(entry -> !entry.getKey().equals(DEFAULT_SERVICES_FILE_NAME))
            .collect(Collectors.groupingBy(
                entry -> firstPathElement(entry.getKey()),
                Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)
            ));
    }

    private static String firstPathElement(String path) {
        // substringBefore returns the whole string when there is no slash, so a root file such as
        // readme.txt forms its own group named readme.txt.
        return wiremock.org.apache.commons.lang3.StringUtils.substringBefore(path, "/");
    }

    private static byte[] readZipEntryContents(ZipEntry zipEntry, ZipInputStream zipStream) {
        // For an entry of known size, exactly that many bytes are read from the current entry.
        int size = (int) zipEntry.getSize();
        // Entries written with a data descriptor report an unknown (-1) size
        if (size < 0) {
            // ZipInputStream reports end of stream at the end of the current entry, so this reads
            // just this entry.
            return Exceptions.uncheck(() -> ByteStreams.toByteArray(zipStream), byte[].class);
        }
        byte[] contents = new byte[size];
        Exceptions.uncheck(() -> ByteStreams.read(zipStream, contents, 0, contents.length));
        return contents;
    }

    private void stopRunningServices() {
        if (!runningServices.isEmpty()) {
            if (verbose) {
                System.out.println("Stopping " + runningServices.size() + " running services.");
            }
            runningServices.forEach(RunningService::stop);
            // The list is cleared only after every service has been stopped.
            runningServices.clear();
        }
    }

    /**
     * Services are stopped before the management server; unlike stopRunningServices, the list is
     * not cleared here.
     */
    public void stop() {
        runningServices.forEach(RunningService::stop);
        managementServer.stop();
    }

    public int getPort() {
        return managementServer.getPort();
    }

    private Path getServicesDir() {
        return servicesFile.getLocation().getParent();
    }

    @Nullable
    private KubernetesService buildKubernetesService() {
        // Kubernetes sets KUBERNETES_SERVICE_HOST in every pod, so its presence is taken to mean
        // the process runs inside a cluster.
        boolean inCluster = System.getenv("KUBERNETES_SERVICE_HOST") != null;

        if (inCluster) {
            return new KubernetesService(buildKubernetesApi(), this, getPodNamespace());
        } else {
            return null;
        }
    }

    private static KubernetesApi buildKubernetesApi() {
        return new KubernetesJavaApi(buildCoreV1Api());
    }

    private static CoreV1Api buildCoreV1Api() {
        ApiClient client = buildApiClient();
        // This sets the client library's global default client as a side effect, which the
        // no-argument CoreV1Api constructor then uses.
        Configuration.setDefaultApiClient(client);
        return new CoreV1Api();
    }

    private static ApiClient buildApiClient() {
        try {
            // Uses the client library's standard configuration lookup; an IOException is rethrown
            // as unchecked through Exceptions.throwUnchecked.
            return ClientBuilder.standard(false).build();
        } catch (IOException e) {
            return Exceptions.throwUnchecked(e, null);
        }
    }

    private Namespace getPodNamespace() {
        try {
            // Reads the namespace of the pod this process runs in; an IOException is rethrown as
            // unchecked.
            return Namespace.namespace(Namespaces.getPodNamespace());
        } catch (IOException e) {
            return Exceptions.throwUnchecked(e, null);
        }
    }

    public static void main(String... args) {
        new WireMockStudioRunner().run(args);
    }
}
