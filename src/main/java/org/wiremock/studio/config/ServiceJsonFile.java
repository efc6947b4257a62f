/*
 * Specialises JsonFile for ServiceDefinition values, passing "services" and getId as each value's
 * key.
 */
package org.wiremock.studio.config;

import java.nio.file.Path;

import org.wiremock.studio.system.JsonFile;

public class ServiceJsonFile extends JsonFile<ServiceDefinition> {

    public ServiceJsonFile(Path filePath) {
        super(filePath, "services", ServiceDefinition.class, ServiceDefinition::getId);
    }

}
