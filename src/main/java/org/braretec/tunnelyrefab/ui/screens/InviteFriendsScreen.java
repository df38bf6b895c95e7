package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Invites friends to the hosted session. Not available yet: only a notice and Back.
 */
public class InviteFriendsScreen extends Screen {
    private final Screen parent;
    private final String sessionId;

    public InviteFriendsScreen(Screen parent, String sessionId) {
        super(Component.literal("Invite Friends"));
        this.parent = parent;
        this.sessionId = sessionId;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> minecraft.setScreen(parent))
                .bounds(this.width / 2 - 100, this.height - 30, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, "§cInviting friends is not available yet", this.width / 2, 40, 0xFF5555);
    }
}
