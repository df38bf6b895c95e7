package org.braretec.tunnelyrefab.ui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * Key mappings of the mod, registered by TunnelyrefabForgeClient.
 */
public class TunnelyKeybinds {
    public static final KeyMapping OPEN_MENU = new KeyMapping(
            "key.tunnelyrefab.open_menu", InputConstants.KEY_U, "key.categories.tunnelyrefab");
}
