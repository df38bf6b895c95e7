// Stand-in for Minecraft 1.21.1's MultiLineLabel: wraps text at spaces and newlines to a width.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface MultiLineLabel {
    int renderCentered(GuiGraphics graphics, int x, int y);

    static MultiLineLabel create(Font font, Component text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // Unlike Minecraft, a word wider than maxWidth is not split; it stays whole on its
                // own line.
                if (line.length() > 0 && font.width(line + " " + word) > maxWidth) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            lines.add(line.toString());
        }
        return (graphics, x, y) -> {
            for (int i = 0; i < lines.size(); i++) {
                graphics.drawCenteredString(font, lines.get(i), x, y + i * font.lineHeight, 0xFFFFFF);
            }
            return y + lines.size() * font.lineHeight;
        };
    }
}
