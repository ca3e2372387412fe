/*
 * Builds options whose getters and setters read and write this test's own fields, so the fields
 * show what each option call wrote. Each config is saved under a fresh temporary folder. The first
 * test checks what the builders attach: availability, visibility, hud spaces and the option count.
 * The second drives value changes and follows the change handler, the library-wide change log,
 * held-back changes released by saving, and reset.
 */
package main.walksy.lib.api.config.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.builder.ListOptionBuilder;
import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.core.WalksyLib;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Declaring options through the builders, their change events, the change log and reset. */
class OptionTest {

    /**
     * JUnit gives each test its own empty folder, so no test reads another's saved config.
     */
    @TempDir
    Path dir;

    private boolean flag;
    private boolean detail;
    /**
     * Starts at 3, the default the count options declare, so a reset back to 3 can be checked
     * against this field.
     */
    private int count = 3;
    /**
     * A mutable list matching the list option's default of a single "a".
     */
    private List<String> names = new ArrayList<>(List.of("a"));

    @Test
    void declaredOptionsCarryWhatTheBuilderSays() {
        PixelGridAnimation art = new PixelGridAnimation(List.of(PixelGrid.create(PixelGrid.Resolution.X8).build()), 10, 2f, 0, 0);
        // Its backing field gates both the greyed and the hidden option, so setting it true makes
        // both available at once.
        Option<Boolean> risky = Options.ofBoolean("Risky", () -> flag, false, v -> flag = v)
                .warning(new Warning("Sure?", "It is risky", null, null))
                .description("Does risky things")
                .saveKey("risky")
                .build();
        // Availability given with a reason text: while unavailable the option stays listed but
        // cannot be used.
        Option<Boolean> greyed = Options.ofBoolean("Detail", () -> detail, false, v -> detail = v)
                .availability(() -> flag, "Needs Risky").build();
        // Availability with HIDE: while unavailable the option leaves the list, so it can hide.
        Option<Integer> hidden = Options.ofNumber("Count", () -> count, 3, v -> count = v)
                .range(1, 9, 2).availability(() -> flag, AvailabilityMode.HIDE).build();
        // Visibility is tied to a field that starts false, so the option starts hidden.
        Option<Boolean> invisible = Options.ofBoolean("Secret", () -> detail, false, v -> detail = v)
                .visibility(() -> detail).build();
        // A setter-less option of animation type, given a hud space by name alone; the last
        // assertion shows the same call refused on a boolean option.
        Option<PixelGridAnimation> hud = new SimpleOptionBuilder<>("Art", () -> art, art, null, PixelGridAnimation.class)
                .hudSpace("Art").build();
        Config config = Config.builder().path(dir.resolve("mod.json"))
                .category(Category.builder("Main").option(risky)
                        .group(OptionGroup.builder("More").option(greyed).option(hidden).option(invisible).option(hud).build())
                        .build())
                .build();

        // Five: the option added to the category directly plus the four in its group.
        assertEquals(5, config.options().count());
        // Greyed out stays listed, hidden leaves the list, until the condition holds.
        assertFalse(greyed.isAvailable());
        assertTrue(greyed.isShown());
        assertFalse(hidden.isShown());
        assertFalse(invisible.isShown());
        // Options that can hide are those with a visibility condition or HIDE availability; one
        // greyed out with a reason cannot.
        assertTrue(invisible.canHide() && hidden.canHide() && !greyed.canHide());
        // Writes the flag through its setter, which both conditions read.
        risky.setValue(true);
        assertTrue(greyed.isAvailable() && hidden.isShown());
        assertThrows(IllegalArgumentException.class,
                () -> Options.ofBoolean("No HUD", () -> flag, false, v -> flag = v).hudSpace("x"));
    }

    @Test
    void changesFireTheHandlerAndAreLoggedAndResetRestoresDefaults() {
        // One counter for both the number and the key bind, so the totals below add their events.
        AtomicInteger fired = new AtomicInteger();
        WLKeyMapping key = new WLKeyMapping("key.test.option", InputConstants.getKey("key.keyboard.k"), "key.categories.test");
        // The handler takes no argument, so the counter only counts changes.
        Option<Integer> number = Options.ofNumber("Count", () -> count, 3, v -> count = v).onChange(fired::incrementAndGet).build();
        Option<List<String>> list = new ListOptionBuilder("Names", () -> names, List.of("a"), v -> names = v).build();
        Option<WLKeyMapping> bind = Options.ofKeybind("Bind", key).onChange(fired::incrementAndGet).build();
        Config config = Config.builder().path(dir.resolve("mod.json"))
                .category(Category.builder("Main").option(number).option(list).option(bind).build()).build();
        // Loads from the test's folder, which holds no file yet, before any change is made.
        config.load();
        // The logger belongs to the library instance and outlives the test, so only its latest
        // entries are compared.
        OptionChangeLogger log = WalksyLib.getInstance().getOptionChangeLogger();

        number.setValue(7);
        assertEquals(1, fired.get());
        // The time is copied from the entry itself; option name and value are logged as text.
        assertEquals(new OptionChangeLogger.Entry(log.entries().getLast().timeMillis(), "Count", "7"), log.entries().getLast());
        // Values set while loading are neither announced nor logged.
        log.suppress(() -> number.setValue(8));
        assertEquals(1, fired.get());
        assertEquals("7", log.entries().getLast().value());

        // Values changed without their event (a key rebound in place, as the key-bind row does, or
        // the held-back 8) are announced when the config is saved, once.
        bind.getValue().rebind(InputConstants.getKey("key.keyboard.j"));
        // Both held-back changes fire once here, taking the counter from 1 to 3 and logging Count
        // then Bind.
        config.saveAndNotify();
        assertEquals(3, fired.get());
        assertEquals(List.of("Count", "Bind"), log.entries().subList(log.entries().size() - 2, log.entries().size())
                .stream().map(OptionChangeLogger.Entry::option).toList());
        // Nothing changed since the last save, so no event fires again.
        config.saveAndNotify();
        assertEquals(3, fired.get());

        // Changes the list so that reset has something to restore.
        list.setValue(List.of("x", "y"));
        // Reset writes each default back through the setter: count 3, names back to "a", the key
        // back to K.
        config.options().forEach(Option::reset);
        assertEquals(3, count);
        assertEquals(List.of("a"), names);
        assertEquals(GLFW.GLFW_KEY_K, key.currentKey().getValue());
        assertFalse(config.options().anyMatch(Option::hasChanged));
    }
}
