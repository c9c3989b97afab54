package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stands in for the probe's link to the central server (host program): no central server exists here,
 * so sendData logs what would be sent. The region id comes from the system property probe.region.
 */
public class NOCServerCommAPI {

    private static final Logger LOGGER = Logger.getLogger(NOCServerCommAPI.class.getName());
    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public String getRegionID() {
        return System.getProperty("probe.region");
    }

    public void sendData(DataObject data, int moduleId, int priority) {
        LOGGER.log(Level.INFO, "Would send to the central server (module {0}, priority {1}): {2}", new Object[] { moduleId, priority, data });
    }
}
