// Stand-in for Minecraft 1.21.1's EditBox: value, max length, filter on edits, hint and focus.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private Component hint;
    private boolean allSelected;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        }
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    private void edit(String newValue) {
        allSelected = false;
        if (newValue.length() <= maxLength && filter.test(newValue)) {
            value = newValue;
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused()) {
            return false;
        }
        // Unlike Minecraft, there is no cursor and no allowed-character check: any char is
        // appended, or replaces everything after Ctrl+A.
        edit((allSelected ? "" : value) + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) {
            return false;
        }
        // Only Ctrl+A and Backspace are handled; Minecraft's arrows, Home, End, Delete and
        // clipboard shortcuts return false here.
        if (keyCode == InputConstants.KEY_A && (modifiers & InputConstants.MOD_CONTROL) != 0) {
            allSelected = true;
            return true;
        }
        if (keyCode == InputConstants.KEY_BACKSPACE && !value.isEmpty()) {
            edit(allSelected ? "" : value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String shown = value.isEmpty() && hint != null ? "(" + hint.getString() + ")" : value;
        graphics.widget(this, getMessage().getString() + ": " + shown + (isFocused() ? "_" : ""));
    }
}
