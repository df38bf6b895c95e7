package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Hosts the running server through the relay: a control socket holds the session, each joiner's
 * connection arrives as a pipe that is joined to the game port (or an extra port), and the servers
 * row in the backend lists the session while it runs.
 */
public class TunnelManager {
    private static final TunnelManager INSTANCE = new TunnelManager();
    private static final long PLAYER_COUNT_SECONDS = 30;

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

    private final Set<RelaySocket> pipes = ConcurrentHashMap.newKeySet();
    private volatile RelaySocket control;
    private ScheduledExecutorService playerCountUpdater;
    private volatile String relayUrl;
    private volatile String sessionId;
    private volatile String publicEndpoint;
    private volatile String visibility;
    private volatile int gamePort;
    private volatile String lastError;

    public static TunnelManager getInstance() {
        return INSTANCE;
    }

    public boolean initializeTunnel(MinecraftServer server, String visibility, String serverName) {
        return initializeTunnel(server, visibility, serverName, List.of());
    }

    /**
     * Starts a hosted session, and answers whether it runs. On failure getLastError says why.
     */
    public synchronized boolean initializeTunnel(MinecraftServer server, String visibility, String serverName,
                                                 List<PortForwardingConfig> extraPorts) {
        TunnelConfig config = TunnelConfig.getInstance();
        if (control != null) {
            return fail("A tunnel is already running at " + publicEndpoint);
        }
        if (!config.isEnableTunneling()) {
            return fail("Tunneling is disabled in Settings");
        }
        try {
            gamePort = gamePort(server, config);
            relayUrl = config.getRelayServerUrl().replaceAll("/+$", "");
            CompletableFuture<JsonObject> session = new CompletableFuture<>();
            control = RelaySocket.connect(relayUrl + "/host", new RelaySocket.Handler() {
                @Override
                public void onText(String message) {
                    JsonObject json = JsonParser.parseString(message).getAsJsonObject();
                    String type = json.get("type").getAsString();
                    if (type.equals("session")) {
                        session.complete(json);
                    } else if (type.equals("connect")) {
                        acceptConnection(json);
                    }
                }

                @Override
                public void onClosed(int code, String reason) {
                    session.completeExceptionally(new IllegalStateException("The relay closed the session: " + reason));
                    System.out.println("[Tunnely] Relay control connection closed (" + code + " " + reason + ")");
                    new Thread(TunnelManager.this::shutdownTunnel, "Tunnely-Shutdown").start();
                }
            });
            JsonObject sessionInfo = session.get(15, TimeUnit.SECONDS);
            sessionId = sessionInfo.get("sessionId").getAsString();
            publicEndpoint = relayUrl + "/" + sessionId;
            this.visibility = visibility;

            if (!extraPorts.isEmpty()) {
                JsonArray ports = new JsonArray();
                for (PortForwardingConfig port : extraPorts) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("port", port.getPort());
                    entry.addProperty("protocol", port.getProtocol());
                    ports.add(entry);
                }
                JsonObject announcement = new JsonObject();
                announcement.addProperty("type", "ports");
                announcement.add("ports", ports);
                control.sendText(announcement.toString());
            }

            CompatibilityDetector.CompatibilityInfo compatibility = CompatibilityDetector.detect();
            JsonObject row = new JsonObject();
            row.addProperty("id", sessionId);
            row.addProperty("host_id", config.getSupabaseUserId());
            row.addProperty("server_name", serverName);
            row.addProperty("public_endpoint", publicEndpoint);
            row.addProperty("visibility", visibility);
            row.addProperty("game_mode", config.getDefaultGamemode());
            row.addProperty("max_players", server.getMaxPlayers());
            row.addProperty("current_players", server.getPlayerCount());
            row.addProperty("minecraft_version", compatibility.minecraftVersion);
            row.addProperty("mod_loader", compatibility.modLoader);
            row.addProperty("modpack_id", compatibility.modpackId);
            row.addProperty("modpack_version", compatibility.modpackVersion);
            row.addProperty("relay_region", sessionInfo.has("region") ? sessionInfo.get("region").getAsString() : null);
            if (!new SupabaseClient().registerServer(row)) {
                System.err.println("[Tunnely] The server could not be listed in the backend");
            }

            playerCountUpdater = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "Tunnely-PlayerCount");
                thread.setDaemon(true);
                return thread;
            });
            playerCountUpdater.scheduleWithFixedDelay(() -> {
                JsonObject count = new JsonObject();
                count.addProperty("current_players", server.getPlayerCount());
                new SupabaseClient().updateServer(sessionId, count);
            }, PLAYER_COUNT_SECONDS, PLAYER_COUNT_SECONDS, TimeUnit.SECONDS);

            lastError = null;
            System.out.println("[Tunnely] Tunnel started: " + publicEndpoint + " (game port " + gamePort + ")");
            return true;
        } catch (Exception e) {
            String reason = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            shutdownTunnel();
            return fail("Could not start the tunnel through " + config.getRelayServerUrl() + ": " + reason);
        }
    }

    private boolean fail(String message) {
        lastError = message;
        System.err.println("[Tunnely] " + message);
        return false;
    }

    /**
     * The port players connect to: a singleplayer world is first published to LAN on a free port.
     */
    private static int gamePort(MinecraftServer server, TunnelConfig config) throws Exception {
        if (!server.isPublished()) {
            int port;
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            }
            if (!server.publishServer(GameType.byName(config.getDefaultGamemode()), false, port)) {
                throw new IllegalStateException("the world could not be opened to LAN");
            }
        }
        return server.getPort();
    }

    /**
     * Answers a relay connect: a pipe for the joiner, joined to the game port (0) or an extra port.
     */
    private void acceptConnection(JsonObject connect) {
        String connectionId = connect.get("connectionId").getAsString();
        int port = connect.get("port").getAsInt();
        boolean udp = "UDP".equalsIgnoreCase(connect.get("protocol").getAsString());
        int localPort = port == 0 ? gamePort : port;
        String url = relayUrl + "/accept/" + sessionId + "/" + connectionId;
        if (TunnelConfig.getInstance().isDebugMode()) {
            System.out.println("[Tunnely] Connection " + connectionId + " -> 127.0.0.1:" + localPort + (udp ? " UDP" : " TCP"));
        }
        RelaySocket.daemon("Tunnely-Accept", () -> {
            try {
                RelaySocket pipe = udp ? RelaySocket.bridgeUdp(url, localPort)
                        : RelaySocket.bridgeTcp(url, new Socket(InetAddress.getLoopbackAddress(), localPort));
                pipes.add(pipe);
            } catch (Exception e) {
                System.err.println("[Tunnely] Could not accept connection " + connectionId + ": " + e.getMessage());
            }
        });
    }

    /**
     * Not synchronized, so that screens drawing it never wait for a start in progress.
     */
    public TunnelStatus getStatus() {
        return new TunnelStatus(control != null && sessionId != null, publicEndpoint, sessionId, visibility);
    }

    public String getLastError() {
        return lastError;
    }

    public synchronized boolean updateServerVisibility(String visibility) {
        if (sessionId == null) {
            return false;
        }
        JsonObject change = new JsonObject();
        change.addProperty("visibility", visibility);
        boolean updated = new SupabaseClient().updateServer(sessionId, change);
        if (updated) {
            this.visibility = visibility;
        }
        return updated;
    }

    /**
     * Ends the session: pipes and control socket closed, the servers row removed. Safe to call
     * when nothing runs.
     */
    public synchronized void shutdownTunnel() {
        if (playerCountUpdater != null) {
            playerCountUpdater.shutdownNow();
            playerCountUpdater = null;
        }
        pipes.forEach(RelaySocket::close);
        pipes.clear();
        if (control != null) {
            control.close();
            control = null;
        }
        if (sessionId != null) {
            new SupabaseClient().deleteServer(sessionId);
            System.out.println("[Tunnely] Tunnel stopped: " + publicEndpoint);
        }
        sessionId = null;
        publicEndpoint = null;
        visibility = null;
    }
}
