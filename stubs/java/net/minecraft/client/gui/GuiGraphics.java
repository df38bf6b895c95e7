// Stand-in for Minecraft 1.21.1's GuiGraphics: draws nothing, records the text and widgets of a frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public record Text(String text, int x, int y) {}

    public record Drawn(AbstractWidget widget, String label, int x, int y, int width, int height, boolean active) {}

    public final List<Text> texts = new ArrayList<>();
    public final List<Drawn> widgets = new ArrayList<>();

    public int drawString(Font font, String text, int x, int y, int color) {
        texts.add(new Text(Font.strip(text), x, y));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void widget(AbstractWidget widget, String label) {
        widgets.add(new Drawn(widget, Font.strip(label), widget.getX(), widget.getY(),
                widget.getWidth(), widget.getHeight(), widget.active));
    }

    /**
     * These four are no-ops here, unlike Minecraft, which fills, outlines and clips; the frame
     * record keeps no trace of them.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }
}
