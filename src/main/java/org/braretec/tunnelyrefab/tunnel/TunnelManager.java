package org.braretec.tunnelyrefab.tunnel;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;

/**
 * Hosts the running server through the relay. Not connected yet: starting always fails.
 */
public class TunnelManager {
    private static final TunnelManager INSTANCE = new TunnelManager();

    public static class TunnelStatus {
        public final boolean connected;
        public final String publicEndpoint;
        public final String sessionId;
        public final String visibility;

        public TunnelStatus(boolean connected, String publicEndpoint, String sessionId, String visibility) {
            this.connected = connected;
            this.publicEndpoint = publicEndpoint;
            this.sessionId = sessionId;
            this.visibility = visibility;
        }
    }

    public static TunnelManager getInstance() {
        return INSTANCE;
    }

    public boolean initializeTunnel(MinecraftServer server, String visibility, String serverName) {
        return initializeTunnel(server, visibility, serverName, List.of());
    }

    public boolean initializeTunnel(MinecraftServer server, String visibility, String serverName,
                                    List<PortForwardingConfig> extraPorts) {
        System.err.println("[Tunnely] Hosting is not available yet");
        return false;
    }

    public TunnelStatus getStatus() {
        return new TunnelStatus(false, null, null, null);
    }

    public boolean updateServerVisibility(String visibility) {
        return false;
    }

    public void shutdownTunnel() {
    }
}
