/*
 * Exercises Config save and load against JSON files in a per-test temporary folder. A shared
 * builder binds fields of the test to options of several kinds; tests change the fields, save,
 * reset them, then load through a freshly built config so the values can only come from disk.
 * Other tests feed hand-written files laid out unlike the config (moved options, duplicate keys,
 * missing or truncated files), and cover the sharedFile, movedFrom and seedFrom path settings.
 * Where problems are reported, System.err is captured and searched for the message.
 */
package main.walksy.lib.core.config.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.option.builder.ListOptionBuilder;
import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.toast.ToastCorner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config file: written and read through {@link ConfigSerializer} by {@link Config}. */
class ConfigFileTest {

    /**
     * JUnit supplies a new empty folder for each test method, so files never leak between tests.
     */
    @TempDir
    Path dir;

    /**
     * These fields are the live values: each option reads them through its getter and load writes
     * them through its setter.
     */
    private boolean flag;
    private int size = 5;
    private ToastCorner corner = ToastCorner.TOP_RIGHT;
    private String text = "hi";
    private WLColor color = new WLColor(0x336699);
    private List<String> pages = new ArrayList<>(List.of("One"));
    private final Map<String, Integer> pageValues = new HashMap<>();
    private PixelGridAnimation art = new PixelGridAnimation(List.of(PixelGrid.create(PixelGrid.Resolution.X8).build()), 4, 2f, 0, 0);

    /**
     * Each call builds new option objects over the same fields, so a second call on one file acts
     * as a fresh run reading what the first wrote. The button and preview options carry no value,
     * and Flag is stored under its save key "flag" instead of its name.
     */
    private Config config(Path file) {
        return Config.builder().path(file)
                .category(Category.builder("General")
                        .option(Options.ofBoolean("Flag", () -> flag, false, v -> flag = v).saveKey("flag").build())
                        .option(Options.ofButton("Press", () -> { }).build())
                        .option(Options.ofPreview("Look", canvas -> { }).build())
                        .group(OptionGroup.builder("Looks")
                                .option(Options.ofNumber("Size", () -> size, 5, v -> size = v).build())
                                .option(Options.ofEnum("Corner", () -> corner, ToastCorner.TOP_RIGHT, v -> corner = v, ToastCorner.class).build())
                                .option(new SimpleOptionBuilder<>("Text", () -> text, "hi", v -> text = v, String.class).build())
                                .option(Options.ofColor("Colour", () -> color, new WLColor(0x336699), v -> color = v).build())
                                .option(new SimpleOptionBuilder<>("Art", () -> art, art, v -> art = v, PixelGridAnimation.class).build())
                                .option(new ListOptionBuilder("Pages", () -> pages, List.of("One"), v -> pages = new ArrayList<>(v))
                                        .pages(page -> List.of(Options.ofNumber("Value", () -> pageValues.getOrDefault(page, 0), 0,
                                                v -> pageValues.put(page, v)).build()))
                                        .build())
                                .build())
                        .build())
                .build();
    }

    /**
     * Fails with an exception if the file does not hold a JSON object at its root.
     */
    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void valuesSurviveTheFileAndOnlyPersistentOnesAreWritten() throws Exception {
        Path file = dir.resolve("mod.json");
        Config config = config(file);
        flag = true;
        size = 9;
        // The last constant, chosen without relying on any particular enum name.
        corner = ToastCorner.values()[ToastCorner.values().length - 1];
        text = "hello";
        color = new WLColor(10, 20, 30, 40);
        color.setRainbow(true);
        art.getFrames().getFirst().setColor(1, 2, 0xFF00FF00);
        pages = new ArrayList<>(List.of("One", "Two"));
        pageValues.put("Two", 7);
        config.save();

        JsonObject root = read(file);
        // The root records format version 2 beside the categories.
        assertEquals(2, root.get("format").getAsInt());
        JsonObject general = root.getAsJsonObject("categories").getAsJsonObject("General");
        // Only "flag" sits directly under General: Press and Look are not written, and every other
        // option belongs to the Looks group.
        assertEquals(List.of("flag"), List.copyOf(general.getAsJsonObject("options").keySet()));
        JsonObject looks = general.getAsJsonObject("groups").getAsJsonObject("Looks");
        // The group's expanded state is stored next to its options.
        assertTrue(looks.get("expanded").getAsBoolean());
        // A list option is saved as an envelope: "value" holds the page names, and "pages" maps
        // each page name to its sub-options keyed by name.
        JsonObject envelope = looks.getAsJsonObject("options").getAsJsonObject("Pages");
        assertEquals(2, envelope.getAsJsonArray("value").size());
        assertEquals(7, envelope.getAsJsonObject("pages").getAsJsonObject("Two").get("Value").getAsInt());

        // art.copy() snapshots the art because the field is replaced below; the colour is kept by
        // reference because a new object is assigned instead.
        WLColor savedColor = color;
        PixelGridAnimation savedArt = art.copy();
        flag = false;
        size = 5;
        corner = ToastCorner.TOP_RIGHT;
        text = "";
        color = new WLColor(0);
        art = new PixelGridAnimation(List.of(), 0, 1f, 0, 0);
        pages = new ArrayList<>();
        pageValues.clear();
        // A freshly built config, so every restored value must come from the file.
        config(file).load();

        assertTrue(flag);
        assertEquals(9, size);
        assertEquals(ToastCorner.values()[ToastCorner.values().length - 1], corner);
        assertEquals("hello", text);
        assertEquals(savedColor, color);
        assertTrue(color.isRainbow());
        assertEquals(savedArt, art);
        assertEquals(List.of("One", "Two"), pages);
        assertEquals(7, pageValues.get("Two"));
    }

    @Test
    void movedDuplicateMissingAndBrokenFiles() throws Exception {
        // System.err is swapped for a buffer so the serializer's reports can be asserted; it is
        // put back in the finally block even when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // "Size" moved out of its group, "Text" is saved twice (so it is ambiguous), "Colour"
            // sits under a group of the same name in another category.
            Path file = dir.resolve("moved.json");
            Files.writeString(file, """
                    {"format":2,"categories":{
                      "Old":{"options":{"Size":12,"Text":"one"},"groups":{"Looks":{"expanded":false,"options":{"Colour":{"color":"#FF010203"}}}}},
                      "General":{"options":{"Text":"two"},"groups":{"Looks":{"expanded":false,"options":{}}}}}}""");
            config(file).load();
            // Size is found although it sits outside its group; the ambiguous Text is not applied,
            // so the field keeps its initial "hi"; Colour is matched through a Looks group in
            // another category.
            assertEquals(12, size);
            assertEquals("hi", text);
            // The stored "#FF010203" is read as ARGB, so getRGB returns 0xFF010203.
            assertEquals(0xFF010203, color.getRGB());

            // Two options under one key: the first is written, the second skipped and reported.
            Path twice = dir.resolve("twice.json");
            // A one-element array, so the lambda can write the value without a mutable field.
            int[] other = {1};
            Config duplicated = Config.builder().path(twice).category(Category.builder("C")
                    .option(Options.ofNumber("A", () -> size, 5, v -> size = v).saveKey("k").build())
                    .option(Options.ofNumber("B", () -> other[0], 1, v -> other[0] = v).saveKey("k").build())
                    .build()).build();
            duplicated.save();
            // The key holds 12, A's value left over from the load above, showing that the first
            // option registered under a key wins.
            assertEquals(12, read(twice).getAsJsonObject("categories").getAsJsonObject("C").getAsJsonObject("options").get("k").getAsInt());
            assertTrue(log.toString().contains("Two options are saved under the key 'k' ('B' is the second)"));

            // A missing or broken file keeps every default.
            size = 5;
            config(dir.resolve("none.json")).load();
            Path broken = dir.resolve("broken.json");
            // JSON cut off mid-object, so parsing fails and the config keeps its defaults.
            Files.writeString(broken, "{\"format\":2,\"categories\":{\"General\":{\"options\":{\"flag\":");
            config(broken).load();
            // Neither the missing nor the truncated file changed a value, and only the truncated
            // one is reported, naming its path.
            assertEquals(5, size);
            assertFalse(flag);
            assertTrue(log.toString().contains("Could not read the config " + broken));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void sharedSeededAndMovedFiles() throws Exception {
        // The shared file holds only another category, the old file sets flag to true, and the
        // seed sets Size to 8 inside Looks.
        Path shared = dir.resolve("shared.json");
        Files.writeString(shared, "{\"format\":2,\"categories\":{\"Other\":{\"groups\":{}}}}");
        Path old = dir.resolve("old.json");
        Files.writeString(old, "{\"format\":2,\"categories\":{\"General\":{\"options\":{\"flag\":true}}}}");
        Path seed = dir.resolve("seed.json");
        Files.writeString(seed, "{\"format\":2,\"categories\":{\"General\":{\"groups\":{\"Looks\":{\"options\":{\"Size\":8}}}}}}");

        Config moving = Config.builder().path(shared).sharedFile().movedFrom(old).seedFrom(seed)
                .category(Category.builder("General")
                        .option(Options.ofBoolean("Flag", () -> flag, false, v -> flag = v).saveKey("flag").build()).build())
                .build();
        // The shared file exists, so neither the old nor the seed file is read.
        moving.load();
        assertFalse(flag);
        Files.delete(shared);
        moving.load();
        assertTrue(flag);
        assertFalse(Files.exists(old));
        // A move into a folder that cannot be made keeps the old file.
        Files.writeString(old, "{}");
        // A regular file named "taken" stops a folder of that name from being created, so the move
        // target cannot exist.
        Files.writeString(dir.resolve("taken"), "");
        // Reuses the moving config's first category, so the same option objects and fields are
        // involved.
        Config.builder().path(dir.resolve("taken/new.json")).movedFrom(old).category(moving.categories().getFirst()).build().load();
        assertTrue(Files.exists(old));
        // The shared file, written by the earlier move, still holds the flag from the old file.
        assertTrue(read(shared).getAsJsonObject("categories").getAsJsonObject("General").getAsJsonObject("options").get("flag").getAsBoolean());

        // This load must leave fresh.json absent; otherwise the seeded load below would read that
        // file and Size would not become 8.
        config(dir.resolve("fresh.json")).load();
        Config seeded = Config.builder().path(dir.resolve("fresh.json")).seedFrom(seed)
                .category(config(seed).categories().getFirst()).build();
        seeded.load();
        assertEquals(8, size);
        // Unlike a moved file, the seed file is kept after it is read.
        assertTrue(Files.exists(seed));

        Files.writeString(shared, "{\"format\":2,\"categories\":{\"Other\":{\"groups\":{}}}}");
        moving.save();
        // Saving into a shared file keeps the categories already there and appends this config's
        // category after them.
        assertEquals(List.of("Other", "General"), List.copyOf(read(shared).getAsJsonObject("categories").keySet()));
    }
}
