/*
 * Checks the two failure messages of FireBirdDBInitializer.startDBServer on a loopback port. One
 * is for a port already in use, and one is for a start attempt where nothing answers.
 */
package com.adventnet.db.adapter.firebird;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

public class FireBirdDBInitializerTest {

    private static ServerSocket listen() throws Exception {
        // Port 0 lets the system choose a free port, and binding to loopback keeps it local.
        return new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @Test
    public void portTakenIsRefused() throws Exception {
        // The socket stays open during the call, so the port is in use. The expected message ends
        // in a space.
        try (ServerSocket taken = listen()) {
            int port = taken.getLocalPort();
            ConnectException e = assertThrows(ConnectException.class,
                    () -> new FireBirdDBInitializer().startDBServer(port, "127.0.0.1", "SYSDBA", "masterkey"));
            assertEquals("Unable to start Firebird server on port " + port + ". Please free the port. ", e.getMessage());
        }
    }

    @Test
    public void nothingComingUpFails() throws Exception {
        int port;
        // Binding and closing at once yields a port that was just free and has no listener.
        try (ServerSocket free = listen()) {
            port = free.getLocalPort();
        }
        FireBirdDBInitializer init = new FireBirdDBInitializer();
        ConnectException e = assertThrows(ConnectException.class,
                () -> init.startDBServer(port, "127.0.0.1", "SYSDBA", "masterkey"));
        assertEquals("Trying to start Firebird server failed ", e.getMessage());
        // stopDBServer runs after the failure and must not throw for the test to pass.
        init.stopDBServer(port, "SYSDBA", "masterkey");
    }
}
