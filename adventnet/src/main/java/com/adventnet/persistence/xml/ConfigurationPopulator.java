package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

/**
 * Populates the DataObject read from a configuration file in its own way (ConfFile.POPULATORCLASS).
 */
public interface ConfigurationPopulator {

    /**
     * When configured, this replaces DataAccess.add for the file's rows.
     */
    void populate(DataObject data) throws Exception;
}
