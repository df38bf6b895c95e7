package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.gui.screens.Screen;

/**
 * The joining half of the Tunnely menu, opened from the multiplayer screen. It passes the same
 * gate as the main menu.
 */
public class TunnelyMultiplayerScreen extends TunnelyMainScreen {

    public TunnelyMultiplayerScreen(Screen parent) {
        super(parent, "Tunnely Multiplayer", false);
    }
}
