/*
 * Runs client-only setup on the mod bus. It registers the menu key mapping that ClientTickHandler
 * polls, and during client setup it attaches the toast renderer to the game bus.
 */
package org.braretec.tunnelyrefab.forge.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.braretec.tunnelyrefab.forge.ToastRenderEventHandler;
import org.braretec.tunnelyrefab.ui.TunnelyKeybinds;

@EventBusSubscriber(modid = "tunnelyrefab", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class TunnelyrefabForgeClient {

    @SubscribeEvent
    public static void onKeyRegister(RegisterKeyMappingsEvent event) {
        event.register(TunnelyKeybinds.OPEN_MENU);
    }

    /**
     * Client setup fires once per launch, so exactly one toast handler instance is registered.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Register toast rendering event handler
        ToastRenderEventHandler.register(event);
    }
}
