package main.walksy.lib.core.config.serialization;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.utils.IdentifierWrapper;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The sprite files behind saved sprite options, loaded as runtime textures. Sprite files live in
 * the {@code sprites} folder of the library's config folder; each loads as
 * {@code walksylib:sprite/<the file name in hex>}.
 */
public final class SpriteCache {

    private static final String NAMESPACE = "walksylib";
    /** The loaded sprites by file name; used on the client thread only. */
    private static final Map<String, Identifier> LOADED = new HashMap<>();

    private SpriteCache() {
    }

    /** Loads the sprite file {@code fileName} as a texture; {@code null} when it cannot be loaded. */
    public static @Nullable Identifier loadTexture(String fileName) {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(NAMESPACE).resolve("sprites").resolve(fileName);
        if (!Files.isRegularFile(file)) return null;
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(in);
            Identifier id = Identifier.fromNamespaceAndPath(NAMESPACE,
                    "sprite/" + HexFormat.of().formatHex(fileName.getBytes(StandardCharsets.UTF_8)));
            // Registering again replaces (and closes) the texture an earlier load made.
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
            LOADED.put(fileName, id);
            return id;
        } catch (IOException e) {
            WalksyLib.getLogger().err("Could not load the sprite " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** Releases the sprites no option refers to any more. */
    public static void sweepUnused() {
        Set<String> used = new HashSet<>();
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            if (!mod.hasConfig()) continue;
            mod.getConfig().options().forEach(option -> markUsed(option, used));
        }
        LOADED.entrySet().removeIf(entry -> {
            if (used.contains(entry.getKey())) return false;
            Minecraft.getInstance().getTextureManager().release(entry.getValue());
            return true;
        });
    }

    /** Adds the sprite file {@code option} refers to, and those of the options on its pages. */
    private static void markUsed(Option<?> option, Set<String> used) {
        option.getPages().values().forEach(page -> page.forEach(pageOption -> markUsed(pageOption, used)));
        if (option.getValue() instanceof IdentifierWrapper sprite) used.add(sprite.getFileName());
    }
}
