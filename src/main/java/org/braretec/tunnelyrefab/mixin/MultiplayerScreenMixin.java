package org.braretec.tunnelyrefab.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMultiplayerScreen;

/**
 * Injects a Tunnely button to the multiplayer server browser.
 * Allows users to join tunneled worlds directly from the multiplayer menu.
 */
@Mixin(JoinMultiplayerScreen.class)
public class MultiplayerScreenMixin extends Screen {

    /**
     * Mixin never calls this constructor. Extending Screen only gives the injected code access to
     * minecraft, width, height and addRenderableWidget.
     */
    protected MultiplayerScreenMixin(Component title) {
        super(title);
    }

    /**
     * Injected at RETURN, after vanilla init has rebuilt the widgets. The button is added again on
     * every init, resizes included.
     */
    @Inject(method = "init()V", at = @At("RETURN"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Button dimensions (smaller for multiplayer screen)
        int buttonWidth = 98;
        int buttonHeight = 20;
        int padding = 5;
        
        // Position at top-left to avoid conflicts with "Add Server", "Direct Connect" buttons
        int buttonX = padding;
        // A fixed corner, independent of screen size; the logged width and height are for
        // information only.
        int buttonY = padding;
        
        addRenderableWidget(Button.builder(Component.literal("\ud83c\udf10 Tunnely"), button -> {
            if (minecraft != null) {
                System.out.println("[Tunnely] Opening Tunnely Multiplayer UI from multiplayer screen");
                minecraft.setScreen(new TunnelyMultiplayerScreen(this));
            }
        })
        .bounds(buttonX, buttonY, buttonWidth, buttonHeight)
        .build());
        
        System.out.println("[Tunnely] Added Tunnely button to multiplayer screen at (" + buttonX + ", " + buttonY + ") for screen size " + width + "x" + height);
    }
}
