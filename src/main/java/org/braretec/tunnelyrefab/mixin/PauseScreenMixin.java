package org.braretec.tunnelyrefab.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

/**
 * Injects a Tunnely button to the pause screen menu.
 * The button opens the Tunnely main menu.
 */
@Mixin(PauseScreen.class)
public class PauseScreenMixin extends Screen {

    /**
     * Mixin never calls this constructor. It exists only so the injected code can use Screen's
     * members.
     */
    protected PauseScreenMixin(Component title) {
        super(title);
    }

    /**
     * Added after vanilla builds its menu, so this button sits outside the vanilla grid layout.
     */
    @Inject(method = "createPauseMenu()V", at = @At("RETURN"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Button dimensions
        int buttonWidth = 204;
        int buttonHeight = 20;
        
        // Vertical distance between pause menu rows
        int buttonSpacing = 24;
        
        int buttonX = this.width / 2 - buttonWidth / 2;
        // Worked example for a 480x270 screen: baseY = 67 + 48 = 115, buttonY = 115 + 96 + 4 =
        // 215, buttonX = 240 - 102 = 138.
        int baseY = this.height / 4 + 48;  // Top of the pause menu grid
        // Place the button four rows below the top of the grid, plus a small gap
        int buttonY = baseY + buttonSpacing * 4 + 4;
        
        addRenderableWidget(Button.builder(Component.literal("\ud83c\udf10 Tunnely"), button -> {
            if (minecraft != null) {
                System.out.println("[Tunnely] Opening Tunnely UI from pause screen");
                minecraft.setScreen(new TunnelyMainScreen(this));
            }
        })
        .bounds(buttonX, buttonY, buttonWidth, buttonHeight)
        .build());
        
        System.out.println("[Tunnely] Added Tunnely button to pause screen at (" + buttonX + ", " + buttonY + ")");
    }
}
