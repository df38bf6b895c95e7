/*
 * Opens the Tunnely main menu when its key is pressed, polling the keybind at the end of every
 * client tick.
 */
package org.braretec.tunnelyrefab.forge.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.braretec.tunnelyrefab.ui.TunnelyKeybinds;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

@EventBusSubscriber(modid = "tunnelyrefab", value = Dist.CLIENT)
class ClientTickHandler {
    
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        
        // Handle key press to open menu
        while (TunnelyKeybinds.OPEN_MENU.consumeClick()) {
            // The loop drains every queued press in a tick. A press made while another screen is
            // open is consumed and dropped, not deferred.
            if (minecraft.screen == null) {
                minecraft.setScreen(new TunnelyMainScreen(null));
            }
        }
    }
}
