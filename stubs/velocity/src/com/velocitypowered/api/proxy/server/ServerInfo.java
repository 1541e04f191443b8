// Stand-in for the Velocity API's description of a server.
package com.velocitypowered.api.proxy.server;

/**
 * Unlike Velocity's ServerInfo, this holds no address and accepts a null name.
 */
public final class ServerInfo {
    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
