// Stand-in for Minecraft 1.21.1's ServerAddress.
package net.minecraft.client.multiplayer.resolver;

/**
 * Unlike the real class, this one has no equals or hashCode, so two addresses compare only by
 * identity.
 */
public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
