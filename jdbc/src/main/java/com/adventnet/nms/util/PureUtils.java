package com.adventnet.nms.util;

import java.io.File;

/**
 * Server home of the running program, with a trailing separator.
 */
public class PureUtils {

    /**
     * Read once, when the class loads. If server.home is unset, string concatenation makes this
     * "null" followed by the separator.
     */
    public static String rootDir = System.getProperty("server.home") + File.separator;
}
