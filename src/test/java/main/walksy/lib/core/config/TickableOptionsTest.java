/*
 * Checks that one TickableOptions tick advances a rainbow colour held by a registered config,
 * moving its hue without firing the option's change callback or adding an entry to the option
 * change log.
 */
package main.walksy.lib.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.concurrent.atomic.AtomicInteger;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.WalksyLib;

import org.junit.jupiter.api.Test;

class TickableOptionsTest {

    /**
     * The colour starts at hue 0.5 with full saturation and brightness; the option's setter may
     * replace this field, so the test reads it again after the tick.
     */
    private WLColor color = WLColor.getHSBColor(0.5f, 1f, 1f);

    @Test
    void aRainbowColourMovesItsHueEachTickWithoutAnnouncingAChange() {
        color.setRainbow(true);
        color.setRainbowSpeed(100);
        AtomicInteger changes = new AtomicInteger();
        Config config = Config.builder().category(Category.builder("Colours")
                .option(Options.ofColor("Glow", () -> color, new WLColor(0xFFFFFF), v -> color = v).onChange(changes::incrementAndGet).build())
                .build()).build();
        // Baseline taken before the tick, so the final assertion counts only entries the tick
        // itself would add.
        int logged = WalksyLib.getInstance().getOptionChangeLogger().entries().size();
        TickableOptions tickable = new TickableOptions();
        tickable.add(() -> config);

        int before = color.getRGB();
        tickable.tick();
        // With a rainbow speed of 100, one tick is expected to add 1/40 to the hue: 0.5 becomes
        // 0.525, within 1e-5.
        assertEquals(0.5f + 1f / 40f, color.getHue(), 1e-5f);
        assertNotEquals(before, color.getRGB());
        assertEquals(0, changes.get());
        assertEquals(logged, WalksyLib.getInstance().getOptionChangeLogger().entries().size());
    }
}
