// Stand-in for the game's selectable list widget (net.minecraft.client.gui.components.ObjectSelectionList): only what this project calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Rows of equal height stacked from the top of the widget. A click selects the row under the
 * mouse and passes the click on to it.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final List<E> entries = new ArrayList<>();
    private final int itemHeight;
    @Nullable
    private E selected;

    protected ObjectSelectionList(int x, int y, int width, int height, int itemHeight) {
        super(x, y, width, height, Component.literal(""));
        this.itemHeight = itemHeight;
    }

    protected void addEntry(E entry) {
        this.entries.add(entry);
    }

    public List<E> children() {
        return this.entries;
    }

    @Nullable
    public E getSelected() {
        return this.selected;
    }

    public void setSelected(@Nullable E entry) {
        this.selected = entry;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < this.entries.size(); i++) {
            E entry = this.entries.get(i);
            entry.place(this.getX(), this.getY() + i * this.itemHeight, this.getWidth(), this.itemHeight);
            // This stub has no scrolling: rows that would cross the bottom edge, and all after
            // them, are left undrawn, while the game's list scrolls its rows and clips them to its
            // area.
            if (entry.getY() + entry.getHeight() > this.getY() + this.getHeight()) {
                break;
            }
            boolean hovered = this.isHovered && mouseY >= entry.getY() && mouseY < entry.getY() + entry.getHeight();
            entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!this.isMouseOver(event.x(), event.y())) {
            return false;
        }
        // The row comes from the y offset alone, with no scroll amount as in the game's list. For
        // example, with an itemHeight of 20, a click 45 below the top picks row 2.
        int row = (int) ((event.y() - this.getY()) / this.itemHeight);
        if (row >= this.entries.size()) {
            return false;
        }
        E entry = this.entries.get(row);
        entry.place(this.getX(), this.getY() + row * this.itemHeight, this.getWidth(), this.itemHeight);
        this.setSelected(entry);
        entry.mouseClicked(event, doubleClick);
        return true;
    }

    /** One row. Its content area is the row less a small margin at the top and bottom. */
    public abstract static class Entry<E extends Entry<E>> {
        private static final int CONTENT_MARGIN = 2;

        private int x;
        private int y;
        private int width;
        private int height;

        void place(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public int getContentY() {
            return this.y + CONTENT_MARGIN;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }
    }
}
