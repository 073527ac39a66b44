package com.mx.aldador;

import busserver.BusServer;

import java.net.URI;

/** Starts the bus server replacement (stubs/busserver) where this run's settings point the app (see pom.xml). */
public final class TestServer {
    private TestServer() {
    }

    public static BusServer start() throws Exception {
        BusServer server = new BusServer("src/main/assets/AppDataBasev10_55.db", ServerConfig.appCodes[0],
                URI.create(ServerConfig.primaryServerUrl).getPort());
        server.start();
        return server;
    }
}
