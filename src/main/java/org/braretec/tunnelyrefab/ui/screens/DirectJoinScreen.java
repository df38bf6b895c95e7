package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;

/**
 * Screen for entering a tunnel endpoint to join directly.
 * Allows users to join without needing to add the server to their server list first.
 */
public class DirectJoinScreen extends Screen {
    /**
     * Target of Back, and also the parent handed to the error screen, so leaving that screen skips
     * this one.
     */
    private final Screen parent;
    /**
     * Recreated by every init call; resize carries its text across.
     */
    private EditBox endpointInput;
    
    /**
     * Status line shared by validateEndpoint, connectToServer and the success callback, cleared by
     * Clear and drawn by render only when non-empty; the string carries its own formatting codes
     * alongside statusColor.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    
    private Button connectButton;
    private Button helpButton;
    /**
     * Recomputed on each frame from whether the mouse is over the help button.
     */
    private boolean showHelpTooltip = false;
    
    public DirectJoinScreen(Screen parent) {
        super(Component.literal("Direct Join"));
        this.parent = parent;
    }
    
    @Override
    protected void init() {
        super.init();
        
        int centerX = this.width / 2;
        // Controls stack from 50 pixels above the vertical middle: the input, then Paste and Clear
        // 30 below, Connect 60 below and help 90 below.
        int startY = this.height / 2 - 50;
        
        // Tunnel endpoint input
        endpointInput = new EditBox(this.font, centerX - 150, startY, 300, 20, Component.literal("Tunnel Endpoint"));
        endpointInput.setMaxLength(200);
        endpointInput.setHint(Component.literal("relay-host:port/session-id"));
        endpointInput.setValue("");
        addRenderableWidget(endpointInput);
        
        // Paste button
        addRenderableWidget(Button.builder(Component.literal("📋 Paste"), button -> {
            // Paste replaces the whole field and validates at once; typed input is only checked
            // when Connect is pressed.
            String clipboard = this.minecraft.keyboardHandler.getClipboard();
            endpointInput.setValue(clipboard);
            validateEndpoint(clipboard);
        }).bounds(centerX - 155, startY + 30, 100, 20).build());
        
        // Clear button
        addRenderableWidget(Button.builder(Component.literal("Clear"), button -> {
            endpointInput.setValue("");
            // Only the message is cleared; the old color does no harm because render skips an
            // empty message.
            statusMessage = "";
        }).bounds(centerX + 55, startY + 30, 100, 20).build());
        
        // Connect button
        connectButton = Button.builder(Component.literal("🔗 Connect"), button -> connectToServer())
            .bounds(centerX - 100, startY + 60, 200, 20).build();
        addRenderableWidget(connectButton);
        
        // Help button; the help is shown as a hover tooltip in render()
        helpButton = Button.builder(Component.literal("ℹ️ How to use"), button -> {
        }).bounds(centerX - 100, startY + 90, 200, 20).build();
        addRenderableWidget(helpButton);
        
        // Back button
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> {
            this.minecraft.setScreen(parent);
        }).bounds(centerX - 100, this.height - 30, 200, 20).build());
    }
    
    /**
     * Returns whether the text looks like host:port/session-id and sets the status line in every
     * case. For 'relay.example.com:8080/abc-123' the host part is 'relay.example.com:8080' and the
     * session 'abc-123', which passes; 'relay:8080/' fails on the empty session id.
     */
    private boolean validateEndpoint(String endpoint) {
        if (endpoint == null || endpoint.trim().isEmpty()) {
            statusMessage = "§cPlease enter a tunnel endpoint";
            statusColor = 0xFF0000;
            return false;
        }
        
        endpoint = endpoint.trim();
        
        // Basic validation - should contain a colon and slash
        if (!endpoint.contains(":") || !endpoint.contains("/")) {
            statusMessage = "§cInvalid format. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }
        
        // Split and validate parts
        String[] parts = endpoint.split("/", 2);
        if (parts.length != 2) {
            statusMessage = "§cInvalid format. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }
        
        String hostPort = parts[0];
        String sessionId = parts[1];
        
        if (!hostPort.contains(":")) {
            statusMessage = "§cMissing port. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }
        
        if (sessionId.trim().isEmpty()) {
            statusMessage = "§cMissing session ID";
            statusColor = 0xFF0000;
            return false;
        }
        
        statusMessage = "§aValid endpoint format ✓";
        statusColor = 0x00FF00;
        return true;
    }
    
    private void connectToServer() {
        // Validation runs on the trimmed text, and the same trimmed text is parsed below.
        String endpoint = endpointInput.getValue().trim();
        if (!validateEndpoint(endpoint)) {
            return;
        }
        
        System.out.println("[Tunnely UI] Direct joining to endpoint: " + endpoint);
        
        // Parse endpoint into relay URL and session ID
        String relayUrl;
        String sessionId;
        
        // With a scheme present, the last slash separates the relay URL from the session id.
        if (endpoint.contains("://")) {
            // Format already includes protocol
            int lastSlash = endpoint.lastIndexOf('/');
            if (lastSlash <= endpoint.indexOf("://") + 2 || lastSlash >= endpoint.length() - 1) {
                statusMessage = "§cInvalid endpoint format";
                statusColor = 0xFF0000;
                return;
            }
            
            relayUrl = endpoint.substring(0, lastSlash);
            sessionId = endpoint.substring(lastSlash + 1);
        } else {
            // Legacy format without protocol - assume WSS
            String[] parts = endpoint.split("/", 2);
            if (parts.length != 2) {
                statusMessage = "§cInvalid endpoint format";
                statusColor = 0xFF0000;
                return;
            }
            
            String relayHostPort = parts[0];
            sessionId = parts[1];
            relayUrl = "wss://" + relayHostPort;
            System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
        }
        
        // Stays until the success callback replaces it or the error callback opens the error
        // screen.
        statusMessage = "§eConnecting to server...";
        statusColor = 0xFFFF00;
        
        // Connect through the tunnel
        ClientTunnelManager clientManager = ClientTunnelManager.getInstance();
        clientManager.connectToServer(
            relayUrl,
            sessionId,
            // On success
            () -> {
                // Both callbacks go through minecraft.execute, so the status fields and setScreen
                // are touched on the client thread, whatever thread the manager calls back on.
                this.minecraft.execute(() -> {
                    statusMessage = "§aConnecting to Minecraft server...";
                    statusColor = 0x00FF00;
                    System.out.println("[Tunnely UI] Successfully connected through tunnel!");
                });
            },
            // On error
            error -> {
                // A retry callback is passed only for the two categories for which
                // ConnectionInfoScreen shows Retry; a retry reruns connectToServer on this
                // screen's current input field.
                this.minecraft.execute(() -> {
                    System.err.println("[Tunnely UI] Connection error: " + error);
                    
                    // Categorize the error
                    String errorType = categorizeError(error);
                    
                    // Show error screen with retry option for certain errors
                    this.minecraft.setScreen(new ConnectionInfoScreen(
                        parent,
                        "Direct Connection",
                        errorType,
                        error,
                        // Only allow retry for temporary errors
                        (errorType.equals(ConnectionInfoScreen.ERROR_FULL) || 
                         errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED)) 
                            ? this::connectToServer 
                            : null
                    ));
                });
            }
        );
    }
    
    /**
     * Helper method to categorize connection errors.
     */
    private String categorizeError(String error) {
        if (error == null) return ConnectionInfoScreen.ERROR_GENERIC;
        
        String lowerError = error.toLowerCase();
        
        // Checks run in order on the lowercased text and the first match wins, so 'Connection
        // timeout: server FULL' is classed FULL, not CONNECTION_FAILED.
        if (lowerError.contains("full") || lowerError.contains("capacity"))
            return ConnectionInfoScreen.ERROR_FULL;
        if (lowerError.contains("not authorized") || lowerError.contains("unauthorized"))
            return ConnectionInfoScreen.ERROR_NOT_AUTHORIZED;
        if (lowerError.contains("not found") || lowerError.contains("session not found"))
            return ConnectionInfoScreen.ERROR_NOT_FOUND;
        // 'connection' matches broadly, so 'incompatible connection version' is classed
        // CONNECTION_FAILED before the INCOMPATIBLE check is reached.
        if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect"))
            return ConnectionInfoScreen.ERROR_CONNECTION_FAILED;
        if (lowerError.contains("incompatible") || lowerError.contains("version"))
            return ConnectionInfoScreen.ERROR_INCOMPATIBLE;
        
        return ConnectionInfoScreen.ERROR_GENERIC;
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background, then the widgets, so the text and the tooltip
        // below go on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Draw title
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        
        // Draw description
        graphics.drawCenteredString(this.font, "§7Enter a tunnel endpoint to connect directly", this.width / 2, 35, 0xAAAAAA);
        
        // Draw endpoint label
        int labelY = this.height / 2 - 65;
        // The label sits 15 pixels above the input, which starts at height / 2 - 50.
        graphics.drawString(this.font, "§eTunnel Endpoint:", this.width / 2 - 150, labelY, 0xFFFF00);
        
        // Draw status message
        if (!statusMessage.isEmpty()) {
            // Below the How to use button, which ends at height / 2 + 60.
            graphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height / 2 + 65, statusColor);
        }
        
        // Draw tooltip for help button
        showHelpTooltip = helpButton.isMouseOver(mouseX, mouseY);
        if (showHelpTooltip) {
            // The box starts 10 pixels right of the cursor and 10 above it.
            int tooltipX = mouseX + 10;
            int tooltipY = mouseY - 10;
            int tooltipWidth = 280;
            int tooltipHeight = 80;
            
            // Adjust position if tooltip would go off screen
            if (tooltipX + tooltipWidth > this.width) {
                // Pushes the box left so its right edge ends 5 pixels inside the screen: on a 320
                // wide screen with the mouse at x 100, tooltipX goes from 110 to 35.
                tooltipX = this.width - tooltipWidth - 5;
            }
            if (tooltipY + tooltipHeight > this.height) {
                tooltipY = this.height - tooltipHeight - 5;
            }
            if (tooltipY < 5) {
                // The top clamp runs last, so on a screen too short for the box it wins over the
                // bottom clamp.
                tooltipY = 5;
            }
            
            // Draw tooltip background
            graphics.fill(tooltipX - 5, tooltipY - 5, 
                         tooltipX + tooltipWidth, tooltipY + tooltipHeight, 
                         0xF0100010);
            // The outline covers the same rectangle as the fill: it starts 5 pixels left of and
            // above the text, and its size adds those 5 pixels back.
            graphics.renderOutline(tooltipX - 5, tooltipY - 5, 
                                  tooltipWidth + 5, tooltipHeight + 5, 
                                  0xFF505050);
            
            // Draw tooltip text
            int textY = tooltipY;
            // Lines are spaced 14 after the heading, 12 between steps and 16 before the example,
            // so the last line starts 66 pixels below tooltipY, inside the 80 pixel high box.
            graphics.drawString(this.font, "§6How to use Direct Join:", tooltipX, textY, 0xFFFFFF);
            textY += 14;
            graphics.drawString(this.font, "§71. Get endpoint from a friend", tooltipX, textY, 0xAAAAAA);
            textY += 12;
            graphics.drawString(this.font, "§72. Paste it in the box above", tooltipX, textY, 0xAAAAAA);
            textY += 12;
            graphics.drawString(this.font, "§73. Click Connect", tooltipX, textY, 0xAAAAAA);
            textY += 12;
            graphics.drawString(this.font, "§74. Add server in multiplayer menu", tooltipX, textY, 0xAAAAAA);
            textY += 16;
            graphics.drawString(this.font, "§8Example: relay.example.com:8080/abc-123", tooltipX, textY, 0x888888);
        }
    }
    
    @Override
    public void tick() {
        super.tick();
    }
    
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // init runs again inside super.resize and recreates endpointInput empty, so the text is
        // saved first and restored afterwards; the status fields survive because init does not
        // touch them.
        String text = endpointInput.getValue();
        super.resize(minecraft, width, height);
        endpointInput.setValue(text);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
