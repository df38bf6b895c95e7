package org.braretec.tunnelyrefab.tunnel;

import java.util.function.Consumer;

/**
 * Joins a hosted server through the relay. Not connected yet: every join fails.
 */
public class ClientTunnelManager {
    private static final ClientTunnelManager INSTANCE = new ClientTunnelManager();

    public static ClientTunnelManager getInstance() {
        return INSTANCE;
    }

    public void connectToServer(String relayUrl, String sessionId, Runnable onSuccess, Consumer<String> onError) {
        onError.accept("Joining is not available yet");
    }
}
