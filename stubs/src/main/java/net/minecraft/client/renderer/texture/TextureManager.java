// Stand-in for the game's texture registry (net.minecraft.client.renderer.texture.TextureManager): textures by id;
// an id not registered yet is loaded from the resources (its size read with NativeImage), or gets a 16x16 missing
// texture. The block, item and particle atlases exist from the start.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public TextureManager() {
        for (Identifier atlas : new Identifier[] {TextureAtlas.LOCATION_BLOCKS, TextureAtlas.LOCATION_ITEMS,
                TextureAtlas.LOCATION_PARTICLES}) {
            register(atlas, new TextureAtlas(atlas));
        }
    }

    public AbstractTexture getTexture(Identifier id) {
        return byPath.computeIfAbsent(id, TextureManager::load);
    }

    /** Registers a texture under an id, closing the texture it replaces. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    /** Drops the texture registered under an id and closes it. */
    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) texture.close();
    }

    private static AbstractTexture load(Identifier id) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
        if (resource.isPresent()) {
            try (InputStream stream = resource.get().open(); NativeImage image = NativeImage.read(stream)) {
                return new LoadedTexture(id, image.getWidth(), image.getHeight());
            } catch (IOException ignored) {
                // An unreadable image is drawn as the missing texture, like an absent one.
            }
        }
        return new LoadedTexture(id, 16, 16);
    }

    private static final class LoadedTexture extends AbstractTexture {
        LoadedTexture(Identifier id, int width, int height) {
            createTexture(id::toString, width, height);
        }
    }
}
