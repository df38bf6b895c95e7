/*
 * Shows a form where the player enters a Tunnely username, checks it locally, then on a worker
 * thread compares it with the stored profile name, asks the backend whether it is free, and saves
 * it with the player's UUID. Each UI change made from a worker thread is posted back with
 * minecraft.execute. isFirstTime selects the wording, hides Cancel, blocks Escape and closing, and
 * sends a successful first-time save to TunnelyMainScreen instead of back to parent.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Screen for choosing or changing the Tunnely username.
 */
public class UsernameSelectionScreen extends Screen {
    private final Screen parent;
    private final boolean isFirstTime; // true for first-time setup, false for changing username

    private EditBox usernameBox;
    private Button confirmButton;
    /**
     * An empty message draws nothing, and each outcome in handleConfirm overwrites both the
     * message and its colour.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * Set on the client thread before the worker starts and cleared on every outcome except a
     * successful save, so a repeat click cannot start a second check.
     */
    private boolean isChecking = false;

    public UsernameSelectionScreen(Screen parent, boolean isFirstTime) {
        super(Component.literal(isFirstTime ? "Choose Your Username" : "Change Username"));
        this.parent = parent;
        this.isFirstTime = isFirstTime;
    }

    @Override
    protected void init() {
        super.init();

        int inputWidth = 200;
        int inputHeight = 20;
        int buttonWidth = 200;
        int buttonHeight = 20;

        // This is the left edge that centres the 200-wide controls; a 400-wide screen gives 100.
        // startY sits 40 above the middle, with Confirm 35 below it and Cancel 60 below it.
        int centerX = this.width / 2 - inputWidth / 2;
        int startY = this.height / 2 - 40;

        // Username input box
        usernameBox = new EditBox(
                this.font,
                centerX,
                startY,
                inputWidth,
                inputHeight,
                Component.literal("Username")
        );
        usernameBox.setMaxLength(16); // Standard Minecraft username length
        usernameBox.setHint(Component.literal("Enter username"));

        // Pre-populate with current username if this is a change request
        if (!isFirstTime) {
            // Fetched on a worker thread, so a slow backend does not hold up the client thread; the
            // name fills the box when it arrives, unless something was typed meanwhile. A null
            // profile, or one without minecraft_name, leaves the box empty.
            EditBox box = usernameBox;
            new Thread(() -> {
                SupabaseClient tempClient = new SupabaseClient();
                JsonObject profile = tempClient.getOwnProfile();
                if (profile != null && profile.has("minecraft_name")) {
                    String name = profile.get("minecraft_name").getAsString();
                    minecraft.execute(() -> {
                        if (box.getValue().isEmpty()) box.setValue(name);
                    });
                }
            }, "Tunnely-LoadUsername").start();
        }

        this.addRenderableWidget(usernameBox);
        // Focus goes to the box so the player can type at once without clicking it.
        this.setInitialFocus(usernameBox);

        // Confirm button
        confirmButton = Button.builder(
                Component.literal(isFirstTime ? "Continue" : "Save"),
                button -> handleConfirm()
        )
                .bounds(centerX, startY + 35, buttonWidth, buttonHeight)
                .build();
        this.addRenderableWidget(confirmButton);

        // Cancel button (only if changing username, not first-time)
        if (!isFirstTime) {
            // Cancel returns to parent without saving anything.
            this.addRenderableWidget(Button.builder(
                    Component.literal("Cancel"),
                    button -> this.minecraft.setScreen(parent)
            )
                    .bounds(centerX, startY + 60, buttonWidth, buttonHeight)
                    .build());
        }
    }

    /**
     * The local rules run in order and the first failure sets a red message and returns before any
     * network call. For example, "ab" passes the empty check but fails the length check, and "a b"
     * fails only the character rule.
     */
    private void handleConfirm() {
        if (isChecking) return;

        // Trimming means surrounding spaces are not counted, so " abc " is checked and saved as
        // "abc".
        String username = usernameBox.getValue().trim();

        if (username.isEmpty()) {
            statusMessage = "§cPlease enter a username";
            statusColor = 0xFF5555;
            return;
        }

        if (username.length() < 3) {
            statusMessage = "§cUsername must be at least 3 characters";
            statusColor = 0xFF5555;
            return;
        }

        if (username.length() > 16) {
            statusMessage = "§cUsername must be 16 characters or less";
            statusColor = 0xFF5555;
            return;
        }

        // The class is ASCII only, so a name with accented letters or a hyphen is rejected here.
        if (!username.matches("^[a-zA-Z0-9_]+$")) {
            statusMessage = "§cUsername can only contain letters, numbers, and underscores";
            statusColor = 0xFF5555;
            return;
        }

        // Start checking availability
        isChecking = true;
        // Disabled before the thread starts, so the button cannot be pressed again while the
        // request is in flight.
        confirmButton.active = false;
        statusMessage = "§eChecking username availability...";
        statusColor = 0xFFFF55;

        new Thread(() -> {
            try {
                TunnelConfig config = TunnelConfig.getInstance();
                SupabaseClient client = new SupabaseClient();

                // Check if it's the player's own current username
                JsonObject currentProfile = client.getOwnProfile();
                // A null profile or one without minecraft_name leaves this null, and the name then
                // goes through the normal availability check.
                String currentUsername = null;
                if (currentProfile != null && currentProfile.has("minecraft_name")) {
                    currentUsername = currentProfile.get("minecraft_name").getAsString();
                }

                // If it's the same as current username, allow it (no change needed)
                if (currentUsername != null && currentUsername.equals(username)) {
                    minecraft.execute(() -> {
                        statusMessage = "§aUsername unchanged";
                        statusColor = 0x55FF55;
                        isChecking = false;
                        confirmButton.active = true;

                        // Just go back since there's no change
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                minecraft.execute(() -> minecraft.setScreen(parent));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                    return;
                }

                // Check if username is available (for different users)
                boolean available = client.isUsernameAvailable(username);

                // On a taken name the button is re-enabled so another name can be tried.
                if (!available) {
                    minecraft.execute(() -> {
                        statusMessage = "§cUsername is already taken";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.active = true;
                    });
                    return;
                }

                // Username available, save it to the profiles table
                String userId = config.getSupabaseUserId();
                // Stays empty when no player exists, for example when the screen is opened from
                // the title menu, and is passed to createOrUpdateProfile as it is.
                String minecraftUuid = "";

                // Try to get Minecraft UUID from the player
                if (minecraft.player != null) {
                    minecraftUuid = minecraft.player.getStringUUID();
                }

                // userId comes from the stored config, not from the profile fetched above.
                boolean success = client.createOrUpdateProfile(userId, username, minecraftUuid);

                if (success) {
                    minecraft.execute(() -> {
                        statusMessage = "§aUsername set successfully!";
                        statusColor = 0x55FF55;
                        // The button is left inactive here, so nothing more can be submitted
                        // before the delayed screen change.
                        isChecking = false;

                        // Wait a moment then navigate appropriately
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                minecraft.execute(() -> {
                                    // The first-time path opens the main screen and hands it this
                                    // screen's parent, so this screen is not returned to.
                                    if (isFirstTime) {
                                        // First-time setup: go to main Tunnely screen
                                        minecraft.setScreen(new TunnelyMainScreen(parent));
                                    } else {
                                        // Changing username: just go back to parent
                                        minecraft.setScreen(parent);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                } else {
                    minecraft.execute(() -> {
                        statusMessage = "§cFailed to set username. Please try again.";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.active = true;
                    });
                }

            } catch (Exception e) {
                // Any exception thrown by the config, the client or JSON access ends up here. Its
                // message is shown to the player and the form is unlocked.
                System.err.println("[Tunnely] Error setting username: " + e.getMessage());
                e.printStackTrace();
                minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF5555;
                    isChecking = false;
                    confirmButton.active = true;
                });
            }
        }, "Tunnely-SetUsername").start();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first and the widgets next, so the strings drawn after them
        // appear on top.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);

        // Title
        String title = isFirstTime ? "§6§lChoose Your Username" : "§6§lChange Username";
        // The § codes in the string set gold and bold at the start of the title.
        graphics.drawCenteredString(this.font, title, this.width / 2, 30, 0xFFFFFF);

        // Description
        if (isFirstTime) {
            graphics.drawCenteredString(this.font,
                    "§7Welcome! Please choose a username for Tunnely.",
                    this.width / 2, 60, 0xAAAAAA);
            graphics.drawCenteredString(this.font,
                    "§7This will be visible to your friends.",
                    this.width / 2, 75, 0xAAAAAA);
        } else {
            graphics.drawCenteredString(this.font,
                    "§7Enter your new username below.",
                    this.width / 2, 60, 0xAAAAAA);
        }

        // Requirements
        int requirementsY = this.height / 2 + 30;
        // The two requirement lines are drawn 12 pixels apart.
        graphics.drawCenteredString(this.font, "§8Requirements:", this.width / 2, requirementsY, 0x555555);
        graphics.drawCenteredString(this.font, "§83-16 characters, letters/numbers/underscores only",
                this.width / 2, requirementsY + 12, 0x555555);

        // Status message
        if (!statusMessage.isEmpty()) {
            // Drawn 40 pixels above the bottom edge, in the colour chosen by the last outcome.
            graphics.drawCenteredString(this.font, statusMessage, this.width / 2, this.height - 40, statusColor);
        }
    }

    @Override
    public void onClose() {
        // Only allow closing if not first-time setup
        if (!isFirstTime) {
            // In first-time mode this does nothing. The screen can then only be left after a
            // successful save.
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // This goes with onClose so that Escape is also ignored during first-time setup.
        return !isFirstTime; // Can't escape first-time username selection
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false stops the screen from pausing a singleplayer game while it is open.
        return false;
    }
}
