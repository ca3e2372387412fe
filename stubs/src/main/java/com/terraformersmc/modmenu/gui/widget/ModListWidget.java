// Stand-in for the mod-list mod's list widget (com.terraformersmc.modmenu.gui.widget.ModListWidget): only what this project calls.
package com.terraformersmc.modmenu.gui.widget;

import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;
import com.terraformersmc.modmenu.util.mod.Mod;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.gui.components.ObjectSelectionList;

/** One row per loaded mod, in load order. */
public final class ModListWidget extends ObjectSelectionList<ModListEntry> {
    private static final int ROW_HEIGHT = 36;

    public ModListWidget(int x, int y, int width, int height) {
        super(x, y, width, height, ROW_HEIGHT);
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            this.addEntry(new ModListEntry(new Mod(container), this));
        }
    }
}
