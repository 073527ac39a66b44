package com.mx.aldador;

import busserver.BusServer;

import org.junit.rules.ExternalResource;

/**
 * A test's bus server replacement (stubs/busserver): started on free ports of this machine before each test, with
 * the app's settings pointed at it (the run's own settings already name 127.0.0.1, see pom.xml), stopped after it.
 */
public final class TestServer extends ExternalResource {
    public BusServer bus;

    @Override
    protected void before() throws Exception {
        bus = new BusServer("src/main/assets/AppDataBasev10_55.db", 0, 0);
        bus.start();
        for (int i = 0; i < ServerConfig.tcpPorts.length; i++) {
            ServerConfig.tcpPorts[i] = bus.getTcpPort();
        }
        ServerConfig.primaryServerUrl = bus.getSocketRequestUrl();
        ServerConfig.fallbackServerUrl = bus.getSocketRequestUrl();
        ServerConfig.mirrorServerUrl = bus.getSocketRequestUrl();
        ServerConfig.walkingUrl = bus.getHttpBaseUrl();
    }

    @Override
    protected void after() {
        bus.stop();
    }
}
