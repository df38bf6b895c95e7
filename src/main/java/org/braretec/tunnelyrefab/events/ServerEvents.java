package org.braretec.tunnelyrefab.events;

import net.minecraft.server.MinecraftServer;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

/**
 * Handles server lifecycle events for automatic tunnel management.
 * Automatically starts the tunnel when a dedicated server starts.
 */
public class ServerEvents {

    /**
     * Runs on every server start. Only a dedicated server with auto-start enabled launches the
     * tunnel; every other case only logs a hint.
     */
    public static void onServerStarting(MinecraftServer server) {
        // Check if this is a dedicated server (not single-player)
        boolean isDedicatedServer = !server.isSingleplayer();
        
        if (isDedicatedServer) {
            TunnelConfig config = TunnelConfig.getInstance();
            
            // Only auto-start if enabled in config
            if (config.isAutoStartTunnel()) {
                System.out.println("[Tunnely] Dedicated server detected - auto-starting tunnel...");
                // The thread reads these values again after its 2 s wait, so a config change in
                // between means the logged values differ from those used.
                System.out.println("[Tunnely] Visibility: " + config.getSavedVisibility() + " | Server name: " + config.getSavedServerName());
                
                // Start tunnel in a separate thread to not block server startup
                Thread autoStartThread = new Thread(() -> {
                    // Any exception here ends only this thread; it is logged and the server keeps
                    // starting.
                    try {
                        // Wait a bit for server to fully initialize
                        Thread.sleep(2000);
                        
                        // Initialize tunnel with saved config
                        TunnelManager.getInstance().initializeTunnel(
                            server,
                            config.getSavedVisibility(),
                            config.getSavedServerName()
                        );
                    } catch (Exception e) {
                        System.err.println("[Tunnely] Failed to auto-start tunnel: " + e.getMessage());
                        e.printStackTrace();
                    }
                }, "Tunnely-AutoStart");
                
                autoStartThread.start();
            } else {
                System.out.println("[Tunnely] Dedicated server detected. Use /tunnel start to begin tunneling.");
                System.out.println("[Tunnely] To enable auto-start, use: /tunnel autostart on");
            }
        } else {
            System.out.println("[Tunnely] Single-player world. Use the Tunnely menu (press U) to start tunneling.");
        }
    }

    /**
     * Runs on every stop, including single-player worlds that never started a tunnel. Errors are
     * caught so server shutdown carries on.
     */
    public static void onServerStopping(MinecraftServer server) {
        System.out.println("[Tunnely] Server stopping, cleaning up tunnel...");
        
        try {
            TunnelManager manager = TunnelManager.getInstance();
            // Shutdown tunnel connection
            manager.shutdownTunnel();
        } catch (Exception e) {
            System.err.println("[Tunnely] Error during tunnel cleanup: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
