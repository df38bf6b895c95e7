package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Custom warning popup screen with Continue and Back buttons.
 */
public class WarningPopupScreen extends Screen {
    /**
     * This is the target of OK and of Escape. backScreen is used only by the Back button.
     */
    private final Screen parent;
    private final Screen backScreen;
    private final String title;
    private final String message;
    private final Runnable onContinue;

    private MultiLineLabel messageLabel;
    private Button continueButton;
    private Button backButton;

    private final int warningColor;

    /**
     * Creates a warning popup screen
     * @param parent The screen to return to when Continue is clicked
     * @param backScreen The screen to go to when Back is clicked
     * @param title The warning title
     * @param message The warning message (can contain formatted text)
     * @param warningColor The color for the warning icon
     * @param onContinue Optional callback when Continue is clicked
     */
    public WarningPopupScreen(Screen parent, Screen backScreen, String title, String message, int warningColor, Runnable onContinue) {
        super(Component.literal(title));
        this.parent = parent;
        this.backScreen = backScreen;
        this.title = title;
        this.message = message;
        this.warningColor = warningColor;
        this.onContinue = onContinue;
    }

    /**
     * Creates a simple warning popup screen
     * @param parent The screen to return to and go back to
     * @param title The warning title
     * @param message The warning message
     */
    public WarningPopupScreen(Screen parent, String title, String message) {
        // Both buttons lead to parent, there is no callback, and the icon uses 0xFFAA00.
        this(parent, parent, title, message, 0xFFAA00, null);
    }

    @Override
    protected void init() {
        super.init();

        // Create multi-line label for the message
        this.messageLabel = MultiLineLabel.create(
                this.font,
                Component.literal(message),
                this.width - 80 // Leave some margin
        );

        // Center the buttons
        int buttonWidth = 95;
        int buttonGap = 10;

        // Continue button
        this.continueButton = Button.builder(
                Component.literal("OK"),
                button -> {
                    // The callback runs before the screen switch, so any screen it opens is
                    // replaced by parent immediately after.
                    if (onContinue != null) {
                        onContinue.run();
                    }
                    this.minecraft.setScreen(parent);
                }
        )
                .bounds(this.width / 2 - (buttonWidth + buttonGap / 2), this.height - 50, buttonWidth, 20)
                .build();
        this.addRenderableWidget(continueButton);

        // Back button
        this.backButton = Button.builder(
                Component.literal("Back"),
                button -> this.minecraft.setScreen(backScreen)
        )
                .bounds(this.width / 2 + (buttonGap / 2), this.height - 50, buttonWidth, 20)
                .build();
        this.addRenderableWidget(backButton);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background, then the buttons, so the text below goes on top.
        super.render(graphics, mouseX, mouseY, partialTick);

        // Draw warning icon and title
        graphics.drawCenteredString(
                this.font,
                "§l⚠",
                this.width / 2,
                60,
                warningColor
        );

        graphics.drawCenteredString(
                this.font,
                "§l" + title,
                this.width / 2,
                80,
                0xFFFFFF
        );

        // Draw the message
        int messageY = 105;
        messageLabel.renderCentered(graphics, this.width / 2, messageY);
    }

    @Override
    public void onClose() {
        // Escape acts like OK but does not run onContinue.
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
