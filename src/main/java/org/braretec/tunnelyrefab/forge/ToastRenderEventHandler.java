/*
 * Hooks toast drawing into NeoForge's GUI rendering. During client setup, register puts an
 * instance of this class on the game event bus, and after each GUI render pass onRenderGuiOverlay
 * hands that frame's graphics context to ToastOverlayRenderer.
 */
package org.braretec.tunnelyrefab.forge;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.braretec.tunnelyrefab.ui.ToastOverlayRenderer;

/**
 * NeoForge event handler for rendering toasts.
 */
public class ToastRenderEventHandler {
    
    private static boolean registered = false;
    
    /**
     * Each call registers a fresh instance, so a second call would draw the toasts twice per
     * frame.
     */
    public static void register(FMLClientSetupEvent event) {
        NeoForge.EVENT_BUS.register(new ToastRenderEventHandler());
        registered = true;
        System.out.println("[Tunnely Toast] Event handler registered");
    }
    
    /**
     * Render toasts after the GUI is drawn.
     */
    @SubscribeEvent
    public void onRenderGuiOverlay(RenderGuiEvent.Post event) {
        // Render toast overlay
        ToastOverlayRenderer.onRenderGameOverlay(event.getGuiGraphics());
    }
}
