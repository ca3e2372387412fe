// Stand-in for the mod-list mod's screen (com.terraformersmc.modmenu.gui.ModsScreen): only what this project calls.
package com.terraformersmc.modmenu.gui;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The list of loaded mods; closing it goes back to the screen it was opened from. */
public class ModsScreen extends Screen {
    @Nullable
    private final Screen parent;

    public ModsScreen(@Nullable Screen parent) {
        super(Component.literal("Mods"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.addRenderableWidget(new ModListWidget(0, 0, this.width, this.height));
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }
}
