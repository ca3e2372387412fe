/*
 * Declares an example config in which static fields hold the live option values and CONFIG binds
 * each field to an option through a getter lambda and a setter lambda, across five categories.
 * Java runs static initializers in textual order, so every field must be declared above CONFIG:
 * its builder reads badge and kit at once to form their defaults. Calling CONFIG's load and save
 * reads and writes example.json directly in the game's config folder.
 */
package main.walksy.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.option.builder.CroppedTextureOptionBuilder;
import main.walksy.lib.api.config.option.builder.ListOptionBuilder;
import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.WLKeyMapping;

import net.minecraft.resources.Identifier;

/**
 * An example mod using the library: its {@code walksylib} entrypoint is {@link #CONFIG}, with one
 * option of each type the library's own pages do not show, in more categories than fit the
 * panel's tab row.
 */
public final class ExampleMod {

    /**
     * A key bind can be rebound in place without a change event, and Config.saveAndNotify catches
     * that by comparing against the value remembered at load.
     */
    public static final WLKeyMapping ZOOM =
            new WLKeyMapping("key.example.zoom", InputConstants.getKey("key.keyboard.z"), "key.categories.example");

    private static String greeting = "Hello";
    /**
     * The Friends setter wraps each incoming list in a new ArrayList, so this field never holds
     * the list it was handed.
     */
    private static List<String> friends = new ArrayList<>(List.of("Steve"));
    /**
     * Each string is a page id: Option.getPages makes one page per id, built by the Profiles pages
     * factory.
     */
    private static List<String> profiles = new ArrayList<>(List.of("Default"));
    /**
     * Keyed by profile page id; getOrDefault makes any id without an entry read as enabled.
     */
    private static final Map<String, Boolean> profileEnabled = new HashMap<>();
    /**
     * Starts null, and its option's default is also null, so Option.canReset is false and reset
     * does nothing.
     */
    private static Identifier background;
    /**
     * The Banner option's aspect of 4 makes the crop window four times as wide as it is high.
     */
    private static CroppedTexture banner = CroppedTexture.NONE;
    /**
     * One frame at the default resolution; the Badge option uses badge.copy(), taken while CONFIG
     * is built, as its default.
     */
    private static PixelGridAnimation badge = new PixelGridAnimation(
            new ArrayList<>(List.of(PixelGrid.create(PixelGrid.DEFAULT_RESOLUTION).build())), 10, 1f, 0.5, 0.5);
    /**
     * The Kit option passes this same instance as both value and default, so hasChanged stays
     * false until the setter swaps in another inventory.
     */
    private static ItemInventory kit = new ItemInventory(Map.of(0, new ItemSpec("minecraft:diamond_sword")));
    /**
     * The Links option has a null setter, so it cannot be reset, and setValue only logs the change
     * and runs its change event.
     */
    private static final ModLinks LINKS = new ModLinks();

    /**
     * The Preview lambda reads greeting on each draw, so edits to the Greeting option show there
     * without rebuilding the config.
     */
    public static final Config CONFIG = Config.builder()
            .path(PathUtils.ofConfigDir("example"))
            .category(Category.builder("Greeting & Friend Lists")
                    .group(OptionGroup.builder("Text")
                            .option(new SimpleOptionBuilder<>("Greeting", () -> greeting, "Hello", v -> greeting = v, String.class)
                                    .description("The text the Preview draws")
                                    .build())
                            .option(new ListOptionBuilder("Friends", () -> friends, List.of("Steve"), v -> friends = new ArrayList<>(v))
                                    .reorderable()
                                    .build())
                            .option(new ListOptionBuilder("Profiles", () -> profiles, List.of("Default"), v -> profiles = new ArrayList<>(v))
                                    .newEntryName("Profile")
                                    .pages(page -> List.of(Options.ofBoolean("Enabled",
                                            () -> profileEnabled.getOrDefault(page, true), true,
                                            v -> profileEnabled.put(page, v)).build()))
                                    .build())
                            .build())
                    .build())
            .category(Category.builder("Controls & Hotkeys")
                    .group(OptionGroup.builder("Controls")
                            .option(Options.ofKeybind("Zoom", ZOOM).build())
                            .build())
                    .build())
            .category(Category.builder("Images & HUD Badges")
                    .group(OptionGroup.builder("Images")
                            .option(new SimpleOptionBuilder<>("Background", () -> background, null, v -> background = v, Identifier.class)
                                    .build())
                            .option(new CroppedTextureOptionBuilder("Banner", () -> banner, CroppedTexture.NONE, v -> banner = v)
                                    .aspect(4f)
                                    .build())
                            .option(new SimpleOptionBuilder<>("Badge", () -> badge, badge.copy(), v -> badge = v, PixelGridAnimation.class)
                                    .hudSpace("Badge")
                                    .build())
                            .build())
                    .build())
            .category(Category.builder("Items & Kits")
                    .group(OptionGroup.builder("Items")
                            .option(new SimpleOptionBuilder<>("Kit", () -> kit, kit, v -> kit = v, ItemInventory.class)
                                    .build())
                            .build())
                    .build())
            .category(Category.builder("Links & Preview")
                    .group(OptionGroup.builder("More")
                            .option(new SimpleOptionBuilder<>("Links", () -> LINKS, LINKS, null, ModLinks.class)
                                    .build())
                            .option(Options.ofPreview("Preview", canvas -> canvas.centeredText(greeting,
                                    canvas.x() + canvas.width() / 2f, canvas.y() + canvas.height() / 2f, 12f, 0xFFFFFFFF))
                                    .build())
                            .build())
                    .build())
            .build();

    private ExampleMod() {
    }
}
