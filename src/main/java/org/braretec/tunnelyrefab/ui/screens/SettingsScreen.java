/*
 * Minecraft options screen for the tunnel mod. Three checkboxes mirror TunnelConfig flags and are
 * written back only when Save Settings is pressed. Buttons lead to a username change screen, a
 * logout, an external account-deletion page and back to the parent. init() builds the widgets and
 * starts a background lookup of the player's profile name, which render() shows once the field is
 * non-empty. Actions report their outcome through the shared statusMessage/statusColor pair drawn
 * near the bottom of the screen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;

public class SettingsScreen extends Screen {
    /**
     * Screen restored by Back and onClose, and handed to TunnelyMainScreen as its parent after
     * logout.
     */
    private final Screen parent;
    private final TunnelConfig config;
    private Checkbox enableTunnelingCheckbox;
    private Checkbox debugModeCheckbox;
    private Checkbox messageNotificationsCheckbox;
    
    /**
     * Stays empty until an action sets it; render() skips the status line while it is empty.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * Empty means the profile lookup has not finished, so render() hides the username line. The
     * loader thread replaces it with the name, "Not set" or "Error loading".
     */
    private String currentUsername = "";

    public SettingsScreen(Screen parent) {
        super(Component.literal("Settings"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void init() {
        super.init();
        
        int buttonWidth = 200;
        int buttonHeight = 20;
        // Left edge that centers a 200-px widget: on a 427-px-wide screen, 427 / 2 - 100 = 213 -
        // 100 = 113.
        int centerX = this.width / 2 - buttonWidth / 2;
        // Widgets stack in 30-px steps from 100 px above the vertical center, so Save Settings
        // lands 80 px below it. Back is pinned 30 px above the bottom edge instead.
        int startY = this.height / 2 - 100;

        // Load current username from profile
        loadCurrentUsername();

        // Enable tunneling checkbox
        enableTunnelingCheckbox = Checkbox.builder(Component.literal("Enable Tunneling"), this.font)
                .pos(centerX, startY)
                .selected(config.isEnableTunneling())
                .build();
        // Checkboxes start from the saved config values. Toggles not yet saved are lost when the
        // screen is left, or when init() rebuilds the widgets.
        addRenderableWidget(enableTunnelingCheckbox);

        // Debug mode checkbox
        debugModeCheckbox = Checkbox.builder(Component.literal("Debug Mode"), this.font)
                .pos(centerX, startY + 30)
                .selected(config.isDebugMode())
                .build();
        addRenderableWidget(debugModeCheckbox);

        // Message notifications checkbox
        messageNotificationsCheckbox = Checkbox.builder(Component.literal("Message Notifications"), this.font)
                .pos(centerX, startY + 60)
                .selected(config.isMessageNotificationsEnabled())
                .build();
        addRenderableWidget(messageNotificationsCheckbox);

        // Change username button
        addRenderableWidget(Button.builder(
                Component.literal("Change Username"),
                button -> this.minecraft.setScreen(new UsernameSelectionScreen(this, false))
        )
                .bounds(centerX, startY + 90, buttonWidth, buttonHeight)
                .build());

        // Logout button
        addRenderableWidget(Button.builder(
                Component.literal("Logout"),
                button -> logout()
        )
                .bounds(centerX, startY + 120, buttonWidth, buttonHeight)
                .build());

        // Delete Account button (opens web page)
        addRenderableWidget(Button.builder(
                Component.literal("§cDelete Account"),
                button -> openDeleteAccountPage()
        )
                .bounds(centerX, startY + 150, buttonWidth, buttonHeight)
                .build());

        // Save button
        addRenderableWidget(Button.builder(
                Component.literal("Save Settings"),
                button -> saveSettings()
        )
                .bounds(centerX, startY + 180, buttonWidth, buttonHeight)
                .build());

        // Back button
        addRenderableWidget(Button.builder(
                Component.literal("Back"),
                button -> this.minecraft.setScreen(parent)
        )
                .bounds(centerX, this.height - 30, buttonWidth, buttonHeight)
                .build());
    }

    /**
     * Fetches the profile on a named background thread so that init() returns without waiting on
     * the network. Each call to init() starts a fresh lookup.
     */
    private void loadCurrentUsername() {
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                JsonObject profile = client.getOwnProfile();
                
                // A missing profile, or one without minecraft_name, shows "Not set" rather than
                // keeping the line hidden.
                if (profile != null && profile.has("minecraft_name")) {
                    currentUsername = profile.get("minecraft_name").getAsString();
                } else {
                    currentUsername = "Not set";
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Error loading username: " + e.getMessage());
                currentUsername = "Error loading";
            }
        }, "Tunnely-LoadUsername").start();
    }

    /**
     * Copies the checkbox states into the config singleton and persists them with save(); the
     * checkboxes alone change nothing.
     */
    private void saveSettings() {
        config.setEnableTunneling(enableTunnelingCheckbox.selected());
        config.setDebugMode(debugModeCheckbox.selected());
        config.setMessageNotificationsEnabled(messageNotificationsCheckbox.selected());
        config.save();
        
        statusMessage = "§aSettings saved!";
        statusColor = 0x00FF00;
    }

    /**
     * Hands the page to the platform's browser handler and reports success or failure through the
     * status line.
     */
    private void openDeleteAccountPage() {
        try {
            Util.getPlatform().openUri("https://account-portal.example");
            statusMessage = "§eOpened account deletion page in browser";
            statusColor = 0xFFFF00;
        } catch (Exception e) {
            System.err.println("[Tunnely] Error opening browser: " + e.getMessage());
            statusMessage = "§cFailed to open browser";
            statusColor = 0xFF0000;
        }
    }

    /**
     * Stops the presence and message managers and resets the key manager before the token is
     * blanked.
     */
    private void logout() {
        // Stop managers
        PresenceManager.getInstance().stop();
        MessageManager.getInstance().stop();
        EncryptionKeyManager.reset();
        
        // Clear JWT token from config
        config.setUserJwtToken("");
        // Persists the blanked token, so the cleared value is what gets written out.
        config.save();
        
        statusMessage = "§aLogged out successfully";
        statusColor = 0x00FF00;
        
        // Go back to main screen after a brief delay
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                this.minecraft.execute(() -> this.minecraft.setScreen(new TunnelyMainScreen(parent)));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then widgets via super.render, then text on top.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Draw title
        graphics.drawCenteredString(this.font, "§6§lSettings", 
                this.width / 2, 30, 0xFFFFFF);
        
        // Draw current username
        if (!currentUsername.isEmpty()) {
            graphics.drawCenteredString(this.font, 
                    "§7Current Username: §f" + currentUsername, 
                    this.width / 2, 50, 0xFFFFFF);
        }
        
        // Draw config file info
        int infoY = 150;
        // Drawn at center+150 and center+165, below the Save Settings row at center+80.
        graphics.drawCenteredString(this.font, "§7Configuration File:", 
                this.width / 2, this.height / 2 + infoY, 0xAAAAAA);
        graphics.drawCenteredString(this.font, 
                "§econfig/tunnelyrefab.json", 
                this.width / 2, this.height / 2 + infoY + 15, 0xFFFFFF);
        
        // Draw status message
        if (!statusMessage.isEmpty()) {
            // Status text sits 50 px above the bottom, 20 px above the Back button.
            graphics.drawCenteredString(this.font, statusMessage, 
                    this.width / 2, this.height - 50, statusColor);
        }
    }

    @Override
    public void onClose() {
        // Escape returns to the parent without saving checkbox changes.
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
