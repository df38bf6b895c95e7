/*
 * Turns a connection failure, given as an error category, a server name and a raw message, into a
 * screen with an icon, a wrapped explanation and navigation buttons. The constructor fixes all
 * inputs. init builds the text through buildDisplayMessage and adds Back, plus Retry only for FULL
 * and CONNECTION_FAILED when a callback was supplied. render draws the icon chosen by getErrorIcon
 * and getErrorColor above the prepared label on each frame. Back, Retry and closing the screen all
 * return to the parent screen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Displays informative messages for tunnel connection states and errors.
 * Provides user-friendly explanations and retry options when possible.
 */
public class ConnectionInfoScreen extends Screen {
    /**
     * Screen restored by Back, Retry and onClose; it is never changed after construction.
     */
    private final Screen parent;
    private final String serverName;
    /**
     * Normally one of the ERROR_ constants; any other value falls to the default branches and
     * renders as a generic error.
     */
    private final String errorType;
    private final String errorMessage;
    
    /**
     * Rebuilt on every init call, so a resize rewraps the text to the new width.
     */
    private MultiLineLabel messageLabel;
    private Button backButton;
    private Button retryButton;
    
    // Optional retry callback
    private final Runnable retryAction;
    
    // Error type constants
    public static final String ERROR_FULL = "FULL";
    public static final String ERROR_NOT_AUTHORIZED = "NOT_AUTHORIZED";
    public static final String ERROR_NOT_FOUND = "NOT_FOUND";
    public static final String ERROR_CONNECTION_FAILED = "CONNECTION_FAILED";
    public static final String ERROR_INCOMPATIBLE = "INCOMPATIBLE";
    /**
     * Also the fallback category when the constructor gets a null type; DirectJoinScreen compares
     * its own categories against these values with equals.
     */
    public static final String ERROR_GENERIC = "GENERIC";
    
    /**
     * Passes no retry callback, so the Retry button is never shown.
     */
    public ConnectionInfoScreen(Screen parent, String serverName, String errorType, String errorMessage) {
        this(parent, serverName, errorType, errorMessage, null);
    }
    
    public ConnectionInfoScreen(Screen parent, String serverName, String errorType, String errorMessage, Runnable retryAction) {
        super(Component.literal("Connection Info"));
        this.parent = parent;
        this.serverName = serverName != null ? serverName : "Server";
        // Defaulting to ERROR_GENERIC keeps errorType non-null; a switch on a null String throws
        // NullPointerException, and shouldShowRetry calls equals on it.
        this.errorType = errorType != null ? errorType : ERROR_GENERIC;
        // May stay null; only the NOT_AUTHORIZED and generic branches read it, and both substitute
        // a placeholder text for null.
        this.errorMessage = errorMessage;
        this.retryAction = retryAction;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Build the error message
        String displayMessage = buildDisplayMessage();
        messageLabel = MultiLineLabel.create(
            this.font, 
            Component.literal(displayMessage), 
            this.width - 100
        );
        
        // Back button
        backButton = Button.builder(Component.literal("Back"), button -> {
            this.minecraft.setScreen(parent);
        }).bounds(this.width / 2 - 100, this.height - 50, 95, 20).build();
        addRenderableWidget(backButton);
        
        // Retry button (if applicable)
        if (retryAction != null && shouldShowRetry()) {
            retryButton = Button.builder(Component.literal("Retry"), button -> {
                // Returns to the parent before running the callback, so any screen the callback
                // opens replaces the parent rather than being overwritten by this switch.
                this.minecraft.setScreen(parent);
                retryAction.run();
            }).bounds(this.width / 2 + 5, this.height - 50, 95, 20).build();
            addRenderableWidget(retryButton);
        }
    }
    
    /**
     * Retry is offered only for a full server or a failed connection, the categories treated as
     * temporary; init also requires a non-null retryAction.
     */
    private boolean shouldShowRetry() {
        // Only show retry for temporary errors
        return errorType.equals(ERROR_FULL) || errorType.equals(ERROR_CONNECTION_FAILED);
    }
    
    /**
     * Builds the text with Minecraft section-sign formatting codes, using blank lines to separate
     * heading, body and hints; the server name is inserted as given into each variant.
     */
    private String buildDisplayMessage() {
        StringBuilder message = new StringBuilder();
        
        switch (errorType) {
            case ERROR_FULL:
                message.append("§c§lServer Full\n\n");
                message.append("§7The server '§f").append(serverName).append("§7' is currently full.\n\n");
                message.append("§7Please try again later when a slot becomes available.\n");
                message.append("§7You can refresh the server list to see updated player counts.\n\n");
                message.append("§8Tip: Join during off-peak hours for better availability.");
                break;
                
            case ERROR_NOT_AUTHORIZED:
                // For example, the message 'Denied (friends_only)' gives 'friends_only', which
                // picks the Friends Only wording; a null message gives 'Unknown reason', which
                // falls to the last branch.
                String authReason = extractAuthReason(errorMessage);
                if (authReason.contains("friends_only")) {
                    message.append("§c§lNot Authorized\n\n");
                    message.append("§7The server '§f").append(serverName).append("§7' is set to §eFriends Only§7.\n\n");
                    message.append("§7You need to be friends with the host to join.\n");
                    message.append("§7Send them a friend request or ask for an invite.");
                } else if (authReason.contains("invite_only")) {
                    message.append("§c§lNot Authorized\n\n");
                    message.append("§7The server '§f").append(serverName).append("§7' is set to §eInvite Only§7.\n\n");
                    message.append("§7You need an explicit invite to join this server.\n");
                    message.append("§7Contact the host to request access.");
                } else {
                    message.append("§c§lNot Authorized\n\n");
                    message.append("§7You are not authorized to join '§f").append(serverName).append("§7'.\n\n");
                    // Shows the extracted reason, or the whole message when it had no
                    // parenthesised part.
                    message.append("§7Reason: §f").append(authReason).append("\n\n");
                    message.append("§7Contact the server host for access.");
                }
                break;
                
            case ERROR_NOT_FOUND:
                message.append("§c§lServer Not Found\n\n");
                message.append("§7The server '§f").append(serverName).append("§7' could not be found.\n\n");
                message.append("§7Possible reasons:\n");
                message.append("§8• §7The server has been shut down\n");
                message.append("§8• §7The host closed the session\n");
                message.append("§8• §7The server endpoint is invalid\n\n");
                message.append("§7Try refreshing the server list.");
                break;
                
            case ERROR_CONNECTION_FAILED:
                message.append("§c§lConnection Failed\n\n");
                message.append("§7Failed to connect to '§f").append(serverName).append("§7'.\n\n");
                message.append("§7Possible causes:\n");
                message.append("§8• §7Network connectivity issues\n");
                message.append("§8• §7Relay server is down\n");
                message.append("§8• §7Firewall blocking connection\n\n");
                message.append("§7Check your internet connection and try again.");
                break;
                
            case ERROR_INCOMPATIBLE:
                message.append("§c§lIncompatible Version\n\n");
                message.append("§7Cannot join '§f").append(serverName).append("§7' - version mismatch.\n\n");
                message.append("§7Your game version, mod loader, or modpack differs from the server.\n\n");
                message.append("§7Make sure you have:\n");
                message.append("§8• §7Same Minecraft version\n");
                message.append("§8• §7Same mod loader (Fabric/Forge)\n");
                message.append("§8• §7Same modpack (if applicable)");
                break;
                
            case ERROR_GENERIC:
            // Unknown category strings land here together with GENERIC.
            default:
                String cleanError = errorMessage != null ? errorMessage : "Unknown error";
                // Remove any ERROR: prefix
                if (cleanError.startsWith("ERROR: ")) {
                    cleanError = cleanError.substring(7);
                }
                
                message.append("§c§lConnection Error\n\n");
                message.append("§7Failed to join '§f").append(serverName).append("§7'.\n\n");
                message.append("§7Error: §f").append(cleanError).append("\n\n");
                message.append("§7Please try again or contact the server host.");
                break;
        }
        
        return message.toString();
    }
    
    /**
     * Returns the text between the first '(' and the next ')' after it, or the whole message when
     * there is no such pair.
     */
    private String extractAuthReason(String message) {
        if (message == null) return "Unknown reason";
        
        // Try to extract the reason from error message
        if (message.contains("(")) {
            int start = message.indexOf('(');
            int end = message.indexOf(')', start);
            // indexOf returns -1 when no ')' follows, which fails this test; an empty pair '()'
            // passes with end one past start and yields an empty reason.
            if (end > start) {
                return message.substring(start + 1, end);
            }
        }
        
        return message;
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background, then the buttons, so the text below goes on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Icon for error type
        String icon = getErrorIcon();
        // Passed as the base color of the icon text; each icon string also begins with its own
        // formatting codes.
        int iconColor = getErrorColor();
        
        // Draw icon as text
        graphics.drawCenteredString(this.font, icon, this.width / 2, 60, iconColor);
        
        // Draw message
        int messageY = 90;
        // Drawn from y 90 downward, below the icon at y 60; messageLabel is only set once init has
        // run.
        messageLabel.renderCentered(graphics, this.width / 2, messageY);
    }
    
    private String getErrorIcon() {
        switch (errorType) {
            case ERROR_FULL:
                return "§c§l⚠";
            case ERROR_NOT_AUTHORIZED:
                return "§c§l🔒";
            case ERROR_NOT_FOUND:
                return "§c§l❌";
            case ERROR_CONNECTION_FAILED:
                return "§c§l⚡";
            case ERROR_INCOMPATIBLE:
                return "§c§l⚙";
            default:
                return "§c§l!";
        }
    }
    
    private int getErrorColor() {
        switch (errorType) {
            case ERROR_FULL:
                return 0xFFAA00; // Orange
            case ERROR_NOT_AUTHORIZED:
                return 0xFF5555; // Red
            case ERROR_NOT_FOUND:
                return 0xAA0000; // Dark Red
            case ERROR_CONNECTION_FAILED:
                return 0xFF5555; // Red
            case ERROR_INCOMPATIBLE:
                return 0xFFAA00; // Orange
            default:
                return 0xFF5555; // Red
        }
    }
    
    @Override
    public void onClose() {
        // Escape and other close requests go back to the parent instead of closing to the game,
        // the same as Back.
        this.minecraft.setScreen(parent);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
