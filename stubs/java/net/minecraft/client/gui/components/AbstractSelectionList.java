// Stand-in for Minecraft 1.21.1's AbstractSelectionList: rows at y + index * itemHeight - scroll,
// each drawn and clicked through its entry.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.literal(""));
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
        scrollAmount = 0;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int getScrollbarPosition() {
        return getX() + width / 2 + 124;
    }

    /**
     * Unlike Minecraft, no 4 px top margin or header height is added, so row 0 starts exactly at
     * getY(), and getEntryAtPosition and getMaxScroll leave them out as well.
     */
    protected int getRowTop(int index) {
        return getY() + index * itemHeight - (int) scrollAmount;
    }

    public int getMaxScroll() {
        return Math.max(0, children.size() * itemHeight - (height - 4));
    }

    protected E getEntryAtPosition(double mouseX, double mouseY) {
        int left = getRowLeft();
        if (mouseX < left || mouseX > left + getRowWidth() || mouseY < getY() || mouseY > getBottom()) {
            return null;
        }
        int index = (int) Math.floor((mouseY - getY() + scrollAmount) / itemHeight);
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight >= getY() && top <= getBottom()) {
                boolean hovered = getEntryAtPosition(mouseX, mouseY) == children.get(i);
                children.get(i).render(graphics, i, top, getRowLeft(), getRowWidth(), itemHeight - 4,
                        mouseX, mouseY, hovered, partialTick);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, a hit entry is neither focused nor selected; the click is only passed
        // on to it.
        E entry = getEntryAtPosition(mouseX, mouseY);
        return entry != null && entry.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scrollAmount = Math.max(0, Math.min(getMaxScroll(), scrollAmount - scrollY * itemHeight / 2.0));
        return true;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);
    }
}
