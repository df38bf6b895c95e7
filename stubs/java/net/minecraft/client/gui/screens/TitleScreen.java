// Stand-in for Minecraft 1.21.1's TitleScreen: Singleplayer, Multiplayer and Quit Game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        // Opens a world directly; Minecraft's Singleplayer button opens the world selection screen
        // instead.
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"),
                button -> minecraft.openWorld("New World")).bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"),
                button -> minecraft.setScreen(new JoinMultiplayerScreen(this))).bounds(width / 2 - 100, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"),
                button -> minecraft.stop()).bounds(width / 2 - 100, y + 84, 200, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
