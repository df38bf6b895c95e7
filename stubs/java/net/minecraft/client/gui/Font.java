// Stand-in for Minecraft 1.21.1's Font: every character is 6 px wide, § formatting codes take no room.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        String plain = strip(text);
        return plain.codePointCount(0, plain.length()) * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public static String strip(String text) {
        return text.replaceAll("§.", "");
    }
}
