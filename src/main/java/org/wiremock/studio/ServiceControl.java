package org.wiremock.studio;

import java.util.List;

import org.wiremock.studio.api.NewMockApiRequest;
import org.wiremock.studio.config.ServiceDefinition;
import org.wiremock.studio.system.Id;

/**
 * Starts, stops and lists the running mock APIs on behalf of the management API.
 */
public interface ServiceControl {

    void reloadServices();

    void loadServicesFromZip(byte[] zipContents);

    List<RunningService> getRunningServices();

    ServiceDefinition createService(NewMockApiRequest newMockApiRequest);

    void removeService(Id mockApiId);
}
