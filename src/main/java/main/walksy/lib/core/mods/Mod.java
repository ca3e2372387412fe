package main.walksy.lib.core.mods;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.remote.ModSuggestion;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of the options panel: a mod that uses the library, or one of the library's own
 * pages. Entries are compared by identity.
 */
public final class Mod {

    /** The icon size asked of the loader, in pixels. */
    private static final int ICON_SIZE = 64;

    private final @Nullable ModContainer container;
    private final @Nullable Supplier<Config> config;
    private final String displayName;
    private @Nullable ModSuggestion suggestion;
    /** The icon's texture once loaded; {@link #iconLoaded} tells a missing icon from one not tried yet. */
    private @Nullable Identifier icon;
    private boolean iconLoaded;

    public Mod(@Nullable ModContainer container, @Nullable Config config, String displayName) {
        this.container = container;
        this.config = config == null ? null : () -> config;
        this.displayName = displayName;
    }

    private Mod(@Nullable ModContainer container, Supplier<Config> config, String displayName) {
        this.container = container;
        this.config = config;
        this.displayName = displayName;
    }

    /** An entry whose config is fetched again on every {@link #getConfig()}, for configs that rebuild. */
    public static Mod ofDynamicConfig(@Nullable ModContainer container, Supplier<Config> config, String displayName) {
        return new Mod(container, config, displayName);
    }

    public @Nullable ModContainer getContainer() {
        return this.container;
    }

    public boolean hasConfig() {
        return this.config != null;
    }

    /** The entry's config; null when {@link #hasConfig()} is false. */
    public @Nullable Config getConfig() {
        return this.config == null ? null : this.config.get();
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /** The texture of the mod's icon, or null for a mod without one. */
    public @Nullable Identifier getModIcon() {
        if (!this.iconLoaded) {
            this.iconLoaded = true;
            this.icon = this.loadIcon();
        }
        return this.icon;
    }

    /** Reads the icon the mod's file names into a texture of its own, once. */
    private @Nullable Identifier loadIcon() {
        ModContainer container = this.container;
        if (container == null) return null;
        Path file = container.getMetadata().getIconPath(ICON_SIZE).flatMap(container::findPath).orElse(null);
        if (file == null) return null;
        try (InputStream stream = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(stream);
            Identifier id = Identifier.fromNamespaceAndPath("walksylib", "mod_icon/" + container.getMetadata().getId());
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
            return id;
        } catch (IOException e) {
            WalksyLib.getLogger().err("Could not read the icon of " + container.getMetadata().getId() + ": " + e.getMessage());
            return null;
        }
    }

    /** On for the library's own pages. */
    public boolean isLibraryPage() {
        return this.container != null && "walksylib".equals(this.container.getMetadata().getId());
    }

    /** On for a mod that is suggested rather than installed. */
    public boolean isSuggestion() {
        return this.suggestion != null;
    }

    public @Nullable ModSuggestion getSuggestion() {
        return this.suggestion;
    }
}
