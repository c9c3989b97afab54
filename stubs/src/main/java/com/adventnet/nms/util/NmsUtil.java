package com.adventnet.nms.util;

/**
 * Stands in for the OpManager server's NmsUtil (host program): the server role (2 = probe) and the
 * probe id come from the system properties server.role and probe.id.
 */
public class NmsUtil {

    public static int getServerRole() {
        return Integer.getInteger("server.role", 0);
    }

    public static long getBatch_StartID() {
        return Long.getLong("probe.id", 0L);
    }
}
