package main.walksy.lib.core.gui.widget.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.options.PanelRun.Bounds;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The option rows' jobs from the start: the example mod's page (or a library page) opened from
 * the mod list, one option searched for, the row used with the mouse and keys, then the game
 * stopped and the saved config read.
 */
class OptionRowJobsTest {

    private static final String LIBRARY = ".walksylib/walksylib.json";

    @TempDir
    Path dir;

    private static float scale(Bounds row) {
        return Math.min(row.h(), 22f) / 22f;
    }

    private static String[] script(String[]... parts) {
        List<String> lines = new ArrayList<>();
        for (String[] part : parts) lines.addAll(List.of(part));
        lines.add("frame 3");
        return lines.toArray(String[]::new);
    }

    @Test
    void booleanIsToggled() {
        PanelRun run = PanelRun.searching(dir, "Text Box Focus Ring");
        Bounds row = run.find("BooleanOptionWidget");
        float s = scale(row);
        run.then(script(PanelRun.press(row.x() + row.w() - 23 * s, row.y() + 11 * s)));
        assertTrue(run.saved(LIBRARY, "Text Box Focus Ring").getAsBoolean());
    }

    @Test
    void keyBindIsRecordedShowsItsConflictsAndEscapeUnbindsIt() {
        PanelRun run = PanelRun.searching(dir, "Zoom");
        Bounds row = run.find("KeybindOptionWidget");
        float s = scale(row);
        String[] pill = PanelRun.press(row.x() + row.w() - 12 * s, row.y() + 11 * s);
        // W is the game's forward key: the row grows a line naming it.
        String printed = run.then(script(pill, new String[] {"key w", "frame 3", "screen"}, pill,
                new String[] {"key escape"}));
        assertTrue(printed.matches("(?s).*KeybindOptionWidget \\d+,\\d+ \\d+x(2[3-9]|[3-9]\\d).*"), printed);
        assertEquals("key.keyboard.unknown", run.saved("Zoom").getAsString());
    }

    @Test
    void imageDroppedOnTheOpenTextureEditorBecomesTheValue() throws IOException {
        Path image = dir.resolve("sky.png");
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", image.toFile());
        PanelRun run = PanelRun.searching(dir.resolve("game"), "Background");
        Bounds row = run.find("TextureOptionWidget");
        float s = scale(row);
        run.then(script(PanelRun.press(row.x() + row.w() - 11 * s, row.y() + 11 * s),
                new String[] {"frame 10", "drop " + image, "tick 5", "frame 5", "sleep 200", "tick 5", "frame 5"}));
        assertTrue(run.saved("Background").getAsString().startsWith("walksylib:"), run.saved("Background").toString());
    }

    @Test
    void numberIsSetByDraggingItsSliderAndByTypingIt() {
        PanelRun run = PanelRun.searching(dir.resolve("drag"), "Scroll Smoothness");
        Bounds row = run.find("NumberOptionWidget");
        float s = scale(row), cy = row.y() + 11 * s;
        float trackX0 = row.x() + row.w() * 0.55f, fieldX = row.x() + row.w() - 8 * s - 17 * s;
        // The knob is pressed at the track's start and dragged past its left end: the range's minimum.
        run.then(script(new String[] {"click " + (trackX0 + 2) + " " + cy, "drag " + (trackX0 + 2) + " " + cy + " -40 0",
                "release " + (trackX0 - 38) + " " + cy}));
        assertEquals(0, run.saved(LIBRARY, "Scroll Smoothness").getAsInt());

        // Typed, 42 snaps to the step of 5; emptying the field afterwards writes nothing.
        PanelRun typed = PanelRun.searching(dir.resolve("type"), "Scroll Smoothness");
        typed.then(script(PanelRun.press(fieldX, cy), new String[] {"key ctrl+a", "type 42", "key ctrl+a",
                "key backspace", "key enter"}));
        assertEquals(40, typed.saved(LIBRARY, "Scroll Smoothness").getAsInt());
    }

    @Test
    void aNumberTypedWithAPauseEndsAtTheTypedValue() {
        PanelRun run = PanelRun.searching(dir, "UI Scale");
        Bounds row = run.find("NumberOptionWidget");
        float s = scale(row), cy = row.y() + 11 * s, fieldX = row.x() + row.w() - 8 * s - 17 * s;
        // The 1 of 150 lies below the range; the pause lets a rebuild it asked for happen.
        run.then(script(PanelRun.press(fieldX, cy), new String[] {"key ctrl+a", "type 1", "tick 10", "frame 3",
                "type 50", "key enter"}));
        assertEquals(150, run.saved(LIBRARY, "UI Scale").getAsInt());
    }

    @Test
    void colourIsSavedAsAFavouriteAndPickedBackFromThere() throws IOException {
        PanelRun run = PanelRun.searching(dir, "Accent Colour");
        Bounds row = run.find("ColorOptionWidget");
        float s = scale(row), swatchH = 22 * s * 0.65f, swatchW = swatchH * 1.9f;
        float swatchX = row.x() + row.w() - 8 * s - swatchW, swatchY = row.y() + (22 * s - swatchH) / 2f;
        // The picker (200 wide, no opacity or chroma rows) lines up with the swatch's right edge and
        // top; its preset row is at 199.8 and the favourites, [+] first, at 232.7, swatches 14.9 apart.
        float x0 = swatchX + swatchW - 200 * s + 12 * s, top = swatchY, cell = 11.92f * s, step = cell + 3 * s;
        float presets = top + 199.8f * s + cell / 2f, favourites = top + 232.7f * s + cell / 2f;
        // The first preset is saved as a favourite, the second picked, then the favourite.
        run.then(script(PanelRun.press(swatchX + swatchW / 2f, swatchY + swatchH / 2f), new String[] {"frame 20"},
                PanelRun.press(x0 + cell / 2f, presets), PanelRun.press(x0 + cell / 2f, favourites),
                PanelRun.press(x0 + step + cell / 2f, presets), PanelRun.press(x0 + step + cell / 2f, favourites)));
        String saved = Files.readString(dir.resolve("config/walksylib/favorite-colors.json"));
        String favourite = String.format("#%08X", Integer.parseInt(saved.replaceAll("[\\[\\]\\s]", "")));
        assertEquals(favourite, run.saved(LIBRARY, "Accent Colour").getAsJsonObject().get("color").getAsString());
        // The favourite is the preset, not the accent the run started from.
        assertNotEquals(String.format("#FF%06X", Theme.DARK.accentRgb()), favourite);
    }

    @Test
    void aHexColourTypedWithItsHashIsSaved() {
        PanelRun run = PanelRun.searching(dir, "Accent Colour");
        Bounds row = run.find("ColorOptionWidget");
        float s = scale(row), swatchH = 22 * s * 0.65f, swatchW = swatchH * 1.9f;
        float swatchX = row.x() + row.w() - 8 * s - swatchW, swatchY = row.y() + (22 * s - swatchH) / 2f;
        // The hex field spans the picker's content, 134.8 below its top and 18 tall.
        float hexX = swatchX + swatchW - 100 * s, hexY = swatchY + 143.8f * s;
        run.then(script(PanelRun.press(swatchX + swatchW / 2f, swatchY + swatchH / 2f), new String[] {"frame 20"},
                PanelRun.press(hexX, hexY), new String[] {"frame", "key ctrl+a", "type #12AB34", "key enter"}));
        assertEquals("#FF12AB34", run.saved(LIBRARY, "Accent Colour").getAsJsonObject().get("color").getAsString());
    }

    @Test
    void stringIsEdited() {
        PanelRun run = PanelRun.searching(dir, "Greeting");
        Bounds row = run.find("StringOptionWidget");
        float s = scale(row);
        run.then(script(PanelRun.press(row.x() + row.w() * 0.8f, row.y() + 11 * s),
                new String[] {"key ctrl+a", "type Howdy", "key enter"}));
        assertEquals("Howdy", run.saved("Greeting").getAsString());
    }

    @Test
    void modLinksOpenTheModsAddresses() {
        PanelRun run = PanelRun.searching(dir, "Links");
        Bounds row = run.find("ModLinksOptionWidget");
        float s = scale(row);
        // The rightmost pill is the last link the mod gives: its source.
        String printed = run.then(script(PanelRun.press(row.x() + row.w() - 12 * s, row.y() + 11 * s)));
        assertTrue(printed.contains("[game] open https://example.com/example-mod/source"), printed);
    }

    @Test
    void inventoryStackIsDraggedToAnotherSlot() {
        PanelRun run = PanelRun.searching(dir, "Kit");
        Bounds row = run.find("InventoryOptionWidget");
        float s = scale(row);
        float stride = Math.min(20 * s, (row.w() - 20 * s) / 10f), half = (stride - 2 * s) / 2f;
        float y = row.y() + 24 * s + half, from = row.x() + 8 * s + half, to = from + 2 * stride;
        run.then(script(new String[] {"click " + from + " " + y, "drag " + from + " " + y + " " + (to - from) + " 0",
                "release " + to + " " + y}));
        assertEquals("minecraft:diamond_sword", run.saved("Kit").getAsJsonObject().getAsJsonObject("2")
                .get("itemId").getAsString());
        assertEquals(1, run.saved("Kit").getAsJsonObject().size());
    }
}
