package org.braretec.tunnelyrefab.ui;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Toasts drawn over the game at the top right, the oldest first, each for a few seconds.
 */
public class ToastOverlayRenderer {
    private static final long DISPLAY_MILLIS = 5000;
    private static final int MAX_SHOWN = 3;
    private static final Deque<Toast> TOASTS = new ArrayDeque<>();

    private record Toast(String title, String message, long shownAt) {}

    public static synchronized void show(String title, String message) {
        TOASTS.add(new Toast(title, message, System.currentTimeMillis()));
    }

    public static synchronized void onRenderGameOverlay(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        TOASTS.removeIf(toast -> now - toast.shownAt() > DISPLAY_MILLIS);
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int y = 5;
        int shown = 0;
        for (Toast toast : TOASTS) {
            if (shown++ == MAX_SHOWN) {
                break;
            }
            int width = Math.max(minecraft.font.width(toast.title()), minecraft.font.width(toast.message())) + 10;
            int x = screenWidth - width - 5;
            graphics.fill(x, y, x + width, y + 26, 0xE0000000);
            graphics.drawString(minecraft.font, "§e" + toast.title(), x + 5, y + 4, 0xFFFF55);
            graphics.drawString(minecraft.font, "§f" + toast.message(), x + 5, y + 15, 0xFFFFFF);
            y += 30;
        }
    }
}
