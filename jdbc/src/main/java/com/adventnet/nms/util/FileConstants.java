/*
 * Builds fixed conf and logs paths under PureUtils.rootDir once, when the class initializes. A
 * later change to rootDir or to server.home does not move them. If server.home was unset when
 * rootDir was built, each path starts with "null".
 */
package com.adventnet.nms.util;

/**
 * Paths of the server's configuration files under the server home.
 */
public class FileConstants {

    public static final String DBPARAMS_CONF = PureUtils.rootDir + "conf/databaseParams.conf";
    public static final String DATABASE_SCHEMA_CONF = PureUtils.rootDir + "conf/DatabaseSchema.conf";
    public static final String ABOUT_PROPERTIES = PureUtils.rootDir + "conf/about.properties";
    public static final String PORT_PROPERTIES = PureUtils.rootDir + "conf/Port.properties";
    public static final String LOGS_DIR = PureUtils.rootDir + "logs/";
}
