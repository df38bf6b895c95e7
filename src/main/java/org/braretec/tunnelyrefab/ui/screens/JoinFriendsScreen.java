/*
 * Lists servers hosted by the player's friends and joins one through a relay tunnel. loadServers
 * clears the list and fetches through SupabaseClient.getFriendServers on a background thread. On
 * the client thread it turns the JSON array into ServerEntry rows, and loadCount lets only the
 * newest load apply its result. A row's Join button splits its public_endpoint into a relay URL
 * and a session id and passes them to the ClientTunnelManager singleton. The manager's callbacks
 * come back through minecraft.execute, and an error replaces this screen with a
 * ConnectionInfoScreen whose back target is this screen's parent.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;

/**
 * Screen for browsing and joining servers from friends
 */
public class JoinFriendsScreen extends Screen {
    /**
     * Target of Back and onClose, and also the parent given to ConnectionInfoScreen when a join
     * fails.
     */
    private final Screen parent;
    private ServerListWidget serverList;
    /**
     * Status line under the title; every update sets it together with statusColor.
     */
    private String statusMessage = "§eLoading servers...";
    private int statusColor = 0xFFFF00;
    private boolean isLoading = true;
    /** Counts the loads started, so only the newest one fills the list. */
    private int loadCount = 0;
    
    public JoinFriendsScreen(Screen parent) {
        super(Component.literal("Join Friends"));
        this.parent = parent;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Server list
        this.serverList = new ServerListWidget(minecraft, this.width, this.height, 50, this.height - 60, 40);
        // Registered with addWidget only, so the list gets input but is not drawn by super.render;
        // render() draws it after the background and buttons.
        this.addWidget(this.serverList);
        
        // Buttons
        this.addRenderableWidget(Button.builder(
            Component.literal("🔄 Refresh"),
            button -> loadServers()
        ).bounds(this.width / 2 - 155, this.height - 50, 100, 20).build());
        
        // Back sets the parent screen directly, which has the same result as onClose.
        this.addRenderableWidget(Button.builder(
            Component.literal("Back"),
            button -> minecraft.setScreen(parent)
        ).bounds(this.width / 2 + 55, this.height - 50, 100, 20).build());
        
        // Every init starts a fresh load into a new, empty list.
        loadServers();
    }
    
    /**
     * Resets the status, empties the list and takes a ticket from loadCount before the network
     * call starts on its own thread. For example, a Refresh during load 1 makes load 2, so load
     * 1's answer is later ignored.
     */
    private void loadServers() {
        System.out.println("[Tunnely UI] ===== LOADING FRIEND SERVERS =====");
        isLoading = true;
        statusMessage = "§eLoading servers...";
        statusColor = 0xFFFF00;
        
        serverList.clear();
        int load = ++loadCount;
        
        new Thread(() -> {
            try {
                // A new client is made for each load, and it is used only on this thread.
                SupabaseClient client = new SupabaseClient();
                
                SupabaseClient.ServerListResult result = client.getFriendServers();
                
                // Applied on the client thread because render reads the list and status fields
                // there.
                minecraft.execute(() -> {
                    // A newer load has started since; its answer fills the list.
                    if (load != loadCount) return;
                    isLoading = false;
                    
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing server data...");
                            // result.data must be a JSON array; anything else throws and ends in
                            // the parse-failure branch below.
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + servers.size() + " server(s)");
                            
                            if (servers.size() == 0) {
                                statusMessage = "§7No active servers from friends";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : servers) {
                                    JsonObject server = element.getAsJsonObject();
                                    // id is required: a missing id throws, ending the loop with
                                    // the parse-failure status, and rows added before that point
                                    // stay in the list.
                                    String serverId = server.get("id").getAsString();
                                    // A missing public_endpoint becomes "N/A", which joinServer
                                    // rejects; a missing game_mode defaults to "survival".
                                    String endpoint = server.has("public_endpoint") ? 
                                        server.get("public_endpoint").getAsString() : "N/A";
                                    String gameMode = server.has("game_mode") ? 
                                        server.get("game_mode").getAsString() : "survival";
                                    
                                    // Try to get host name
                                    String hostName = "Unknown";
                                    // A nested host object, when present and not null, is checked
                                    // first, and its minecraft_name is used. host_name is read
                                    // only when host is absent or null, so a host object without
                                    // minecraft_name leaves "Unknown".
                                    if (server.has("host") && !server.get("host").isJsonNull()) {
                                        JsonObject hostProfile = server.getAsJsonObject("host");
                                        if (hostProfile.has("minecraft_name")) {
                                            hostName = hostProfile.get("minecraft_name").getAsString();
                                        }
                                    } else if (server.has("host_name")) {
                                        hostName = server.get("host_name").getAsString();
                                    }
                                    
                                    System.out.println("[Tunnely UI] Server: " + hostName + " @ " + endpoint + " (" + gameMode + ")");
                                    serverList.addServer(serverId, hostName, endpoint, gameMode);
                                }
                                
                                // For example, two servers give "§aFound 2 server(s)".
                                statusMessage = "§aFound " + servers.size() + " server(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing servers: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // The server's error text is shown as given, after a red colour code.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load servers: " + result.error);
                    }
                });
            } catch (Exception e) {
                // Reached when SupabaseClient itself throws; the list stays empty from the earlier
                // clear, and the message is posted back to the client thread.
                System.err.println("[Tunnely UI] ✗ Exception loading servers: " + e.getMessage());
                e.printStackTrace();
                
                minecraft.execute(() -> {
                    isLoading = false;
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadServers").start();
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        
        this.serverList.render(graphics, mouseX, mouseY, partialTick);
        
        // Title
        graphics.drawCenteredString(this.font, "§6§lJoin Friends", this.width / 2, 20, 0xFFFFFF);
        
        // Status message
        graphics.drawCenteredString(this.font, statusMessage, this.width / 2, 35, statusColor);
    }
    
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false means opening this screen does not pause the game.
        return false;
    }
    
    /**
     * Scrollable list of ServerEntry rows. It is an inner class, so rows can reach the screen's
     * status fields, font, minecraft and parent.
     */
    private class ServerListWidget extends ObjectSelectionList<ServerListWidget.ServerEntry> {
        
        public ServerListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // Turns the top and bottom pair into the height and y that the base list takes, with
            // 40-pixel rows.
            super(minecraft, width, bottom - top, top, itemHeight);
        }
        
        public void clear() {
            this.clearEntries();
        }
        
        public void addServer(String id, String hostName, String endpoint, String gameMode) {
            this.addEntry(new ServerEntry(id, hostName, endpoint, gameMode));
        }
        
        /**
         * One server row. Its Join button is not registered with the screen, so the row draws it
         * and passes clicks on to it itself.
         */
        class ServerEntry extends ObjectSelectionList.Entry<ServerEntry> {
            private final String id;
            private final String hostName;
            private final String endpoint;
            private final String gameMode;
            private final Button joinButton;
            
            public ServerEntry(String id, String hostName, String endpoint, String gameMode) {
                this.id = id;
                this.hostName = hostName;
                this.endpoint = endpoint;
                this.gameMode = gameMode;
                
                // Bounds start at 0,0; render places the button every frame.
                this.joinButton = Button.builder(
                    Component.literal("Join"),
                    button -> joinServer()
                ).bounds(0, 0, 60, 20).build();
            }
            
            /**
             * Checks the endpoint first. Null, "N/A" or text with no slash only sets an error
             * status and returns, without contacting the tunnel manager.
             */
            private void joinServer() {
                System.out.println("[Tunnely UI] Join server requested for: " + endpoint);
                
                // Parse endpoint (format: ws://host:port/sessionId or wss://host:port/sessionId)
                if (endpoint == null || endpoint.equals("N/A") || !endpoint.contains("/")) {
                    statusMessage = "§cInvalid server endpoint";
                    statusColor = 0xFF0000;
                    return;
                }
                
                String relayUrl;
                String sessionId;
                
                // A "://" marks a full URL, which is split at its last slash into the relay URL
                // and the session id.
                if (endpoint.contains("://")) {
                    // Full URL format
                    int lastSlash = endpoint.lastIndexOf('/');
                    if (lastSlash <= endpoint.indexOf("://") + 2 || lastSlash >= endpoint.length() - 1) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    
                    relayUrl = endpoint.substring(0, lastSlash);
                    sessionId = endpoint.substring(lastSlash + 1);
                } else {
                    // Legacy format: host:port/sessionId
                    String[] parts = endpoint.split("/", 2);
                    if (parts.length != 2) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    
                    String relayHostPort = parts[0];
                    sessionId = parts[1];
                    
                    // Assume WSS for legacy
                    relayUrl = "wss://" + relayHostPort;
                    
                    System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                }
                
                // The status is set before connecting so that it shows while the manager works.
                statusMessage = "§eConnecting to " + hostName + "'s server...";
                statusColor = 0xFFFF00;
                
                // Use ClientTunnelManager to join the server
                ClientTunnelManager clientManager = ClientTunnelManager.getInstance();
                // Hands the relay URL and session id to the shared manager, with a success
                // Runnable and an error callback that takes the error text. Both callbacks wrap
                // their work in minecraft.execute, so the screen changes run on the client thread.
                clientManager.connectToServer(relayUrl, sessionId, 
                    () -> {
                        // Success callback
                        minecraft.execute(() -> {
                            // On success only the status changes; this code does not switch
                            // screens.
                            statusMessage = "§aConnecting to Minecraft server...";
                            statusColor = 0x00FF00;
                            System.out.println("[Tunnely UI] Successfully connected to " + hostName + "'s server");
                        });
                    },
                    (error) -> {
                        // Error callback
                        minecraft.execute(() -> {
                            System.err.println("[Tunnely UI] Connection error: " + error);
                            
                            // Show user-friendly error screen
                            String errorType = categorizeError(error);
                            // On error this screen is replaced. A retry action is given only for
                            // ERROR_FULL and ERROR_CONNECTION_FAILED, and it runs joinServer on
                            // this same row, repeating the parse and the connect; other categories
                            // get null.
                            minecraft.setScreen(new ConnectionInfoScreen(
                                parent,
                                hostName + "'s Server",
                                errorType,
                                error,
                                errorType.equals(ConnectionInfoScreen.ERROR_FULL) || errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED) ? 
                                    () -> joinServer() : null
                            ));
                        });
                    }
                );
            }
            
            /**
             * Matches lower-cased keywords in a fixed order, and the first match wins. For
             * example, "Connection refused: server full" gives ERROR_FULL, because "full" is
             * checked before "connection". "connection version mismatch" gives
             * ERROR_CONNECTION_FAILED, because "version" is checked later. Null or no match gives
             * ERROR_GENERIC.
             */
            private String categorizeError(String error) {
                if (error == null) return ConnectionInfoScreen.ERROR_GENERIC;
                
                String lowerError = error.toLowerCase();
                
                if (lowerError.contains("full") || lowerError.contains("capacity")) {
                    return ConnectionInfoScreen.ERROR_FULL;
                } else if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
                    return ConnectionInfoScreen.ERROR_NOT_AUTHORIZED;
                } else if (lowerError.contains("not found") || lowerError.contains("session not found")) {
                    return ConnectionInfoScreen.ERROR_NOT_FOUND;
                } else if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect")) {
                    return ConnectionInfoScreen.ERROR_CONNECTION_FAILED;
                } else if (lowerError.contains("incompatible") || lowerError.contains("version")) {
                    return ConnectionInfoScreen.ERROR_INCOMPATIBLE;
                } else {
                    return ConnectionInfoScreen.ERROR_GENERIC;
                }
            }
            
            /**
             * Draws host, endpoint and game mode 5, 18 and 28 pixels below the row top. It then
             * moves the 60-pixel Join button 70 pixels in from the right edge, which leaves a
             * 10-pixel margin, at the row's current scrolled position.
             */
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, 
                             int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                
                // Render server info
                graphics.drawString(font, "§b" + hostName, left + 5, top + 5, 0xFFFFFF);
                graphics.drawString(font, "§7" + endpoint, left + 5, top + 18, 0xAAAAAA);
                graphics.drawString(font, "§e" + gameMode, left + 5, top + 28, 0xFFFFFF);
                
                // Render join button on the right
                joinButton.setX(left + width - 70);
                joinButton.setY(top + 10);
                joinButton.render(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Hit-testing uses the position that the last render gave the button; returning
                // false lets the list handle the click.
                if (joinButton.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
                return false;
            }
            
            @Override
            public Component getNarration() {
                // Text the narrator reads for the row.
                return Component.literal(hostName + " - " + endpoint);
            }
        }
    }
}
