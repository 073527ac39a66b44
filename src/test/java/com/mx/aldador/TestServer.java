package com.mx.aldador;

import busserver.BusServer;

/**
 * Starts the bus server replacement (stubs/busserver) on free ports of this machine and points the app's
 * settings at it (the run's own settings already name 127.0.0.1, see pom.xml).
 */
public final class TestServer {
    private TestServer() {
    }

    public static BusServer start() throws Exception {
        BusServer server = new BusServer("src/main/assets/AppDataBasev10_55.db", 0, 0);
        server.start();
        for (int i = 0; i < ServerConfig.appCodes.length; i++) {
            ServerConfig.appCodes[i] = server.getTcpPort();
        }
        ServerConfig.primaryServerUrl = server.getSocketRequestUrl();
        ServerConfig.fallbackServerUrl = server.getSocketRequestUrl();
        ServerConfig.mirrorServerUrl = server.getSocketRequestUrl();
        ServerConfig.walkingUrl = server.getHttpBaseUrl();
        return server;
    }
}
