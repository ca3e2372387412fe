// Stand-in for the mod-list mod's list row (com.terraformersmc.modmenu.gui.widget.entries.ModListEntry): only what this project calls.
package com.terraformersmc.modmenu.gui.widget.entries;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;
import com.terraformersmc.modmenu.util.mod.Mod;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;

/** A mod's row. A double click opens the mod's config; the stand-in knows no config screens of its own. */
public class ModListEntry extends ObjectSelectionList.Entry<ModListEntry> {
    public final Mod mod;
    protected final ModListWidget list;

    public ModListEntry(Mod mod, ModListWidget list) {
        this.mod = mod;
        this.list = list;
    }

    public int getXOffset() {
        return 0;
    }

    public int getYOffset() {
        return 0;
    }

    @Override
    public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (doubleClick) {
            this.openConfig();
        }
        return true;
    }

    public void openConfig() {
    }
}
