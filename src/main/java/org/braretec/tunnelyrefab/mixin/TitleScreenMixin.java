package org.braretec.tunnelyrefab.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

/**
 * Injects a Tunnely button to the main menu (title screen).
 * The button opens the Tunnely main menu from the main menu.
 */
@Mixin(TitleScreen.class)
public class TitleScreenMixin extends Screen {

    /**
     * Mixin never calls this constructor. It exists only so the injected code can use Screen's
     * members.
     */
    protected TitleScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init()V", at = @At("RETURN"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Button dimensions (smaller)
        int buttonWidth = 98;
        int buttonHeight = 20;
        
        // Calculate responsive padding based on screen size
        int minPadding = 5;
        int bottomPadding = calculateBottomPadding();
        int rightPadding = calculateRightPadding();
        
        // Position at bottom-right corner with responsive padding
        int buttonX = Math.max(minPadding, this.width - buttonWidth - rightPadding);
        // Worked example for 854x480: bottomPadding 20, rightPadding 5, so x = 854 - 98 - 5 = 751
        // and y = 480 - 20 - 20 = 440.
        int buttonY = Math.max(minPadding, this.height - buttonHeight - bottomPadding);
        
        // Ensure button stays within visible area
        if (buttonX + buttonWidth > this.width) {
            buttonX = this.width - buttonWidth - minPadding;
        }
        if (buttonY + buttonHeight > this.height) {
            buttonY = this.height - buttonHeight - minPadding;
        }
        if (buttonX < minPadding) {
            buttonX = minPadding;
        }
        if (buttonY < minPadding) {
            buttonY = minPadding;
        }
        
        addRenderableWidget(Button.builder(Component.literal("\ud83c\udf10 Tunnely"), button -> {
            if (minecraft != null) {
                System.out.println("[Tunnely] Opening Tunnely UI from title screen");
                minecraft.setScreen(new TunnelyMainScreen(this));
            }
        })
        .bounds(buttonX, buttonY, buttonWidth, buttonHeight)
        .build());
        
        System.out.println("[Tunnely] Added Tunnely button at (" + buttonX + ", " + buttonY + ") for screen size " + this.width + "x" + this.height);
    }
    
    /**
     * Calculate bottom padding based on screen height.
     * Leaves room for the copyright text at the bottom of the title screen.
     */
    private int calculateBottomPadding() {
        int basePadding = 5;
        int copyrightSpace = 24; // Space reserved for the copyright text
        
        // Add extra padding for taller screens
        if (this.height > 1080) {
            // Height above 1080 gives 34, 721 to 1080 gives 29, and up to 720 gives 20.
            return basePadding + copyrightSpace + 5;
        } else if (this.height > 720) {
            return basePadding + copyrightSpace;
        } else {
            return basePadding + 15; // Smaller screens
        }
    }
    
    /**
     * Calculate right padding based on screen width.
     * Ensures button doesn't touch the right edge.
     */
    private int calculateRightPadding() {
        int basePadding = 5;
        
        // Add extra padding for wider screens
        if (this.width > 1920) {
            // Only widths above 1920 get 10; the other two branches both return 5.
            return basePadding + 5;
        } else if (this.width > 1280) {
            return basePadding;
        } else {
            return basePadding; // Smaller screens
        }
    }
}
