// Stand-in for Minecraft 1.21.1's PauseScreen: Back to Game and Save and Quit to Title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (showPauseMenu) {
            createPauseMenu();
        }
    }

    private void createPauseMenu() {
        int y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"),
                button -> minecraft.setScreen(null)).bounds(width / 2 - 102, y - 16, 204, 20).build());
        // Unlike Minecraft, which labels this button Disconnect when the world is not local, the
        // label here is fixed.
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), button -> {
            minecraft.level.disconnect();
            minecraft.clearClientLevel(new TitleScreen());
        }).bounds(width / 2 - 102, y + 72, 204, 20).build());
    }
}
