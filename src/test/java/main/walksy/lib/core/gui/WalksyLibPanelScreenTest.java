package main.walksy.lib.core.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import main.walksy.lib.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The options panel as a player uses it, through the host runner at GUI scale 1 (1280x720 GUI
 * units): the panel is 778x438 at (251, 141), its sidebar rows are 129x20 from x 271.
 */
class WalksyLibPanelScreenTest {

    /** Opens the example mod's config from the mod list. */
    private static final String OPEN = "mods\nframe 2\nconfig example\nframe 2";
    /** Sidebar rows, by their centres. */
    private static final String EXAMPLE = "330 191", TEAMS = "330 241", APPEARANCE = "330 263", KEY_BINDS = "330 285",
            CHANGELOG = "330 307", ALL_MODS = "330 329";
    /**
     * The example's second category tab, of the three that fit beside the overflow chevron, the
     * chevron, and the fifth row of the list it opens (the last category, not among the tabs).
     */
    private static final String SECOND_TAB = "671 217", CHEVRON = "1008 217", FIFTH_IN_LIST = "1090 404";
    /** The Appearance page's Light Mode and Text Box Focus Ring switches. */
    private static final String LIGHT_MODE = "990 238", FOCUS_RING = "990 326";

    @TempDir
    Path game;

    private String run(String... lines) {
        return HostRun.run(game, Map.of("walksylib.guiScale", "1"), String.join("\n", lines).split("\n"));
    }

    private static String press(String at) {
        return "click " + at + "\nrelease " + at + "\nframe";
    }

    /** Frames spread over {@code n} tenths of a second, so animations run. */
    private static String frames(int n) {
        return "frame\nsleep 100\n".repeat(n) + "frame";
    }

    /** Each {@code screen} command's widget tree, in order. */
    private static List<String> screens(String out) {
        List<String> screens = new ArrayList<>(Arrays.asList(out.split("\n> screen\n")));
        screens.removeFirst();
        return screens.stream().map(s -> s.split("\n> ")[0]).toList();
    }

    private String appearance() throws IOException {
        return Files.readString(game.resolve(".walksylib/walksylib.json"));
    }

    @Test
    void theModListOpensThePanelOnTheModOrOnAllMods() {
        List<String> screens = screens(run(OPEN, "screen", "mods", "config walksylib", "frame", "screen"));
        String example = screens.get(0);
        assertTrue(example.startsWith("screen main.walksy.lib.core.gui.WalksyLibPanelScreen"), example);
        // The example's source and home page links, its category tabs and its first category's rows.
        assertEquals(2, example.split("LinkButton").length - 1, example);
        assertTrue(example.contains("CategoryTabBar 428,204") && example.contains("CategoryOverflowButton"), example);
        assertTrue(example.contains("StringOptionWidget") && example.contains("PageListOptionWidget"), example);
        assertTrue(example.contains("CategoryHolder 271,167 129x6 \"Mods\""), example);
        String library = screens.get(1);
        assertTrue(library.startsWith("screen main.walksy.lib.core.gui.WalksyLibPanelScreen"), library);
        assertTrue(library.contains("AllModsPaneWidget"), library);
    }

    @Test
    void theSidebarSelectsEveryPageAndAllModsCardsSelectAMod() {
        List<String> screens = screens(run(OPEN,
                press(TEAMS), "screen", press(APPEARANCE), "screen", press(KEY_BINDS), "screen",
                press(CHANGELOG), "screen", press(ALL_MODS), "screen", press("480 210"), "screen", press(EXAMPLE), "screen"));
        assertTrue(screens.get(0).contains("PageListOptionWidget"), screens.get(0));
        assertTrue(screens.get(1).contains("EnumOptionWidget") && screens.get(1).contains("LiquidGlassOptionWidget"), screens.get(1));
        assertTrue(screens.get(2).contains("KeybindOptionWidget") && !screens.get(2).contains("LiquidGlassOptionWidget"), screens.get(2));
        assertTrue(screens.get(3).contains("ChangelogPaneWidget"), screens.get(3));
        assertTrue(screens.get(4).contains("AllModsPaneWidget"), screens.get(4));
        // The only card is the example mod's, and so is the first sidebar row; both open its first category.
        for (String example : screens.subList(5, 7)) {
            assertTrue(example.contains("StringListOptionWidget") && !example.contains("AllModsPaneWidget"), example);
        }
    }

    @Test
    void tabsAndTheOverflowListSwitchCategories() {
        List<String> screens = screens(run(OPEN, press(SECOND_TAB), "screen", press(CHEVRON), frames(3),
                press(FIFTH_IN_LIST), frames(2), "screen"));
        String controls = screens.get(0);
        assertTrue(controls.contains("KeybindOptionWidget") && !controls.contains("StringOptionWidget"), controls);
        String links = screens.get(1);
        assertTrue(links.contains("ModLinksOptionWidget") && links.contains("PreviewOptionWidget")
                && !links.contains("KeybindOptionWidget"), links);
    }

    @Test
    void searchingFiltersEveryModsOptions() {
        List<String> screens = screens(run(OPEN, press("941 158"), "type Zoom", "frame", "screen", "type qqq", "frame", "screen",
                // Escape first leaves the field, so the keys after it edit nothing; a second one closes.
                "key escape", "key backspace\n".repeat(3) + "frame", "screen", "key escape", frames(7), "tick", "screen"));
        // The example's Zoom key and its entry on the Key Binds page, and nothing else.
        String found = screens.get(0);
        assertEquals(2, found.split("KeybindOptionWidget").length - 1, found);
        assertFalse(found.contains("StringOptionWidget"), found);
        for (String none : screens.subList(1, 3)) {
            assertTrue(none.contains("EmptyStateWidget 428,204 585x96 \"No options found\""), none);
        }
        assertTrue(screens.get(3).startsWith("screen com.terraformersmc.modmenu.gui.ModsScreen"), screens.get(3));
        // "le" finds the Profiles list and the Enabled switch on its page; the opened page shows it once.
        String opened = screens(run(OPEN, press("941 158"), "type le", "frame", press("975 254"), "frame", "screen")).getFirst();
        assertEquals(1, opened.split("BooleanOptionWidget").length - 1, opened);
    }

    @Test
    void resetAsksFirstAndAResetMarkResetsOneOption() throws IOException {
        run(OPEN, press(APPEARANCE),
                // Light Mode off, then Reset, confirmed in the popover, turns it back on.
                press(LIGHT_MODE), frames(6), "tick", frames(2),
                press("831 158"), frames(3), press("700 386"), frames(6), "tick", frames(2),
                // The focus ring on, then its reset mark beside the label turns it off.
                press(FOCUS_RING), frames(3), press("572 326"),
                "key escape", frames(7), "tick");
        String saved = appearance();
        assertTrue(saved.contains("\"Light Mode\": true"), saved);
        assertTrue(saved.contains("\"Text Box Focus Ring\": false"), saved);
    }

    @Test
    void resetPutsTheModsHudSpacesBack() throws IOException {
        run(OPEN, press("330 351"), "click 640 360", "drag 640 360 40 20", "release 680 380", "key escape", "frame", "tick",
                press("831 158"), frames(3), press("700 386"), "key escape", frames(7), "tick");
        String layout = Files.readString(game.resolve("config/walksylib/hud.json"));
        assertTrue(layout.contains("\"offsetX\": 0.5") && layout.contains("\"offsetY\": 0.5"), layout);
    }

    @Test
    void escapeClosesWithAnAnimationAndSavesAndTheLookSwapsInPlace() throws IOException {
        List<String> screens = screens(run(OPEN, press(APPEARANCE), press(LIGHT_MODE), frames(6), "tick", "frame", "screen",
                "key escape", "frame", "tick", "screen", frames(7), "tick", "screen"));
        assertTrue(screens.get(0).startsWith("screen main.walksy.lib.core.gui.WalksyLibPanelScreen")
                && screens.get(0).contains("EnumOptionWidget"), screens.get(0));
        // Still closing after one frame; gone back to the mod list once the animation ends.
        assertTrue(screens.get(1).startsWith("screen main.walksy.lib.core.gui.WalksyLibPanelScreen"), screens.get(1));
        assertTrue(screens.get(2).startsWith("screen com.terraformersmc.modmenu.gui.ModsScreen"), screens.get(2));
        assertTrue(appearance().contains("\"Light Mode\": false"), appearance());
    }
}
