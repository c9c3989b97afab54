package com.adventnet.persistence.xml;

/**
 * Thrown when a configuration file cannot be populated.
 */
public class ConfigurationPopulationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationPopulationException(String message) {
        super(message);
    }

    /**
     * Wraps any other failure during population as the cause.
     */
    public ConfigurationPopulationException(Throwable cause) {
        super(cause);
    }
}
