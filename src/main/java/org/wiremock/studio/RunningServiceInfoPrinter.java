package org.wiremock.studio;

import java.util.List;

/**
 * The table printed once the services have started: one line a service, with its name, id and URL.
 */
public class RunningServiceInfoPrinter {

    private static final String ROW_FORMAT = "%-30s %-10s %s%n";

    public static String printRunningServices(List<RunningService> runningServices) {
        StringBuilder table = new StringBuilder(String.format(ROW_FORMAT, "Name", "Id", "URL"));
        runningServices.forEach(service -> table.append(String.format(ROW_FORMAT, service.getName(), service.getId(), url(service))));
        return table.toString();
    }

    private static String url(RunningService service) {
        return service.isHttpEnabled() ?
            "http://localhost:" + service.getPort() :
            "https://localhost:" + service.getHttpsPort();
    }
}
