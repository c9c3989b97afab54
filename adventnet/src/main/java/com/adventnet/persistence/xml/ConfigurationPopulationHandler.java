package com.adventnet.persistence.xml;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataObject;

/**
 * Populates the data of a module's configuration file.
 */
public interface ConfigurationPopulationHandler {

    /**
     * Every failure is reported as ConfigurationPopulationException, whatever its underlying
     * cause.
     */
    void populate(DeploymentNotificationInfo info, DataObject configData) throws ConfigurationPopulationException;
}
