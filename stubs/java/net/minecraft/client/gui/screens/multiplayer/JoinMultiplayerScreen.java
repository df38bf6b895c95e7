// Stand-in for Minecraft 1.21.1's JoinMultiplayerScreen: no server list, only Back.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;

    public JoinMultiplayerScreen(Screen lastScreen) {
        // A fixed English literal for the title, where the real screen uses the translatable
        // multiplayer.title key.
        super(Component.literal("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back"),
                button -> minecraft.setScreen(lastScreen)).bounds(width / 2 + 80, height - 28, 75, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
