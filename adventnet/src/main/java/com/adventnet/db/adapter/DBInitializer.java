/*
 * Probes whether a database server accepts TCP connections and leaves starting and stopping it to
 * subclasses.
 */
package com.adventnet.db.adapter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Base of the classes that start and stop a database server.
 */
public abstract class DBInitializer {

    protected String osName = System.getProperty("os.name");

    /**
     * Opens a socket with a one-second connect timeout and closes it at once; any IOException,
     * such as a refusal or a timeout, counts as not running.
     */
    public boolean checkServerStatus(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes port before host, the reverse of checkServerStatus; it tries 20 times with 250 ms
     * sleeps, so it waits about 5 to 25 seconds, and an interrupt restores the flag and returns
     * false.
     */
    public boolean isServerStarted(int port, String host) {
        for (int i = 0; i < 20; i++) {
            if (checkServerStatus(host, port)) {
                return true;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public abstract void startDBServer(int port, String host, String userName, String password) throws IOException;

    public abstract void stopDBServer(int port, String userName, String password) throws IOException;
}
