/*
 * Tests files kept for the player under the config folder: the favourite colour list persisted
 * across instances, and an imported image and a sprite stored as option values, reloaded and later
 * released by the sprite cache sweep. Before each test the walksylib.configDir system property
 * points at the temporary folder, and afterwards it is restored, so code reading that property
 * writes inside the folder.
 */
package main.walksy.lib.core.config.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.builder.ListOptionBuilder;
import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.render.CachedTextures;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.utils.IdentifierWrapper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Files the player chose: favourite colours, an image and a sprite kept with the config. */
class UserFilesTest {

    @TempDir
    Path dir;
    /**
     * The property's value before the test, null when it was unset.
     */
    private String configDir;

    private Identifier image;
    /**
     * An empty name stands for no sprite chosen.
     */
    private IdentifierWrapper sprite = new IdentifierWrapper("");

    @BeforeEach
    void useTempConfigDir() {
        configDir = System.getProperty("walksylib.configDir");
        System.setProperty("walksylib.configDir", dir.toString());
    }

    @AfterEach
    void restoreConfigDir() {
        // System.setProperty rejects a null value, so an unset property is cleared instead.
        if (configDir == null) System.clearProperty("walksylib.configDir");
        else System.setProperty("walksylib.configDir", configDir);
    }

    @Test
    void favouriteColoursAreKeptAcrossRuns() {
        FavoriteColors first = new FavoriteColors();
        // Adding 0xFF000000 through 0xFF00000C keeps the newest eleven, C down to 2; re-adding 5
        // moves it to the front; removing C leaves ten; remove(3) removes nothing, because it is
        // taken as the colour 3, not an index, which would have removed 9.
        for (int i = 0; i < 13; i++) first.add(0xFF000000 | i);
        first.add(0xFF000005);
        first.remove(0xFF00000C);
        first.remove(3);
        // Newest first, at most eleven, a re-added colour moved to the front, removed by colour.
        List<Integer> expected = List.of(0xFF000005, 0xFF00000B, 0xFF00000A, 0xFF000009, 0xFF000008,
                0xFF000007, 0xFF000006, 0xFF000004, 0xFF000003, 0xFF000002);
        assertEquals(expected, first.get());
        // A new instance reads the same list back from its file.
        assertEquals(expected, new FavoriteColors().get());
    }

    @Test
    void chosenImageAndSpriteAreSavedAndLoadedAgain() throws Exception {
        Path png = dir.resolve("picked.png");
        // A 6x3 image outside the sprites folder, imported as a picked file.
        ImageIO.write(new BufferedImage(6, 3, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        Files.createDirectories(dir.resolve("walksylib/sprites"));
        // A 5x4 sprite whose file name contains a space, inside the sprites folder under the
        // config folder.
        ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("walksylib/sprites/Badge 1.png").toFile());
        Identifier picked = CachedTextures.importFile(png);
        image = picked;
        sprite = new IdentifierWrapper("Badge 1.png");
        Path file = dir.resolve("mod.json");
        config(file).save();
        // The sprite option is stored by its file name, not by a texture identifier.
        assertTrue(Files.readString(file).contains("\"Sprite\": \"Badge 1.png\""));

        image = null;
        sprite = new IdentifierWrapper("");
        config(file).load();
        assertEquals(picked, image);
        Identifier spriteId = sprite.getIdentifier();
        // After load, the sprite's identifier resolves to a DynamicTexture 5 pixels wide, matching
        // the 5x4 file.
        DynamicTexture texture = assertInstanceOf(DynamicTexture.class, Minecraft.getInstance().getTextureManager().getTexture(spriteId));
        assertEquals(5, texture.getTexture().getWidth(0));
        // The image loads in the background and is handed to the client thread.
        for (int i = 0; i < 200 && !CachedTextures.isReady(picked); i++) {
            Thread.sleep(10);
            Minecraft.getInstance().runAllTasks();
        }
        assertArrayEquals(new int[] {6, 3}, CachedTextures.size(picked));

        // No mod's option names the sprite, so sweeping releases it; a file that is gone loads as nothing.
        SpriteCache.sweepUnused();
        // Once swept, the texture manager no longer holds a DynamicTexture under the sprite's
        // identifier.
        assertFalse(Minecraft.getInstance().getTextureManager().getTexture(spriteId) instanceof DynamicTexture);
        // A file absent from the sprites folder loads as null.
        assertNull(SpriteCache.loadTexture("missing.png"));
    }

    @Test
    void spriteOnAPageIsLoadedAgainAndKeptWhileItsOptionNamesIt() throws Exception {
        Files.createDirectories(dir.resolve("walksylib/sprites"));
        ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("walksylib/sprites/Badge 2.png").toFile());
        sprite = new IdentifierWrapper("Badge 2.png");
        // The sprite option lives on a page of a list option, not directly in the category.
        Config config = Config.builder().path(dir.resolve("paged.json")).category(Category.builder("Files")
                .option(new ListOptionBuilder("Profiles", () -> List.of("One"), List.of("One"), v -> {})
                        .pages(page -> List.of(new SimpleOptionBuilder<>("Sprite", () -> sprite, null, v -> sprite = v, IdentifierWrapper.class).build()))
                        .build())
                .build()).build();
        config.save();
        sprite = new IdentifierWrapper("");
        // Loading restores the page's sprite value, giving it a non-null identifier.
        config.load();
        Identifier spriteId = sprite.getIdentifier();
        assertNotNull(spriteId);

        List<Mod> mods = WalksyLib.getInstance().getModEntryPointList().getMods();
        // Adding a mod that owns this config makes the page's sprite named by an option during the
        // sweep; the finally block removes it from the shared list again.
        Mod mod = new Mod(null, config, "Paged");
        mods.add(mod);
        try {
            SpriteCache.sweepUnused();
            assertInstanceOf(DynamicTexture.class, Minecraft.getInstance().getTextureManager().getTexture(spriteId));
        } finally {
            mods.remove(mod);
        }
    }

    private Config config(Path file) {
        return Config.builder().path(file).category(Category.builder("Files")
                .option(new SimpleOptionBuilder<>("Image", () -> image, null, v -> image = v, Identifier.class).build())
                .option(new SimpleOptionBuilder<>("Sprite", () -> sprite, null, v -> sprite = v, IdentifierWrapper.class).build())
                .build()).build();
    }
}
