/*
 * Registers a test config and three listeners that print lines for the test runs to search the
 * output for. The config is built once, when the class loads, and holds one always-on boolean
 * option carrying the glass hud space. The end-of-tick listener keeps the device's draw count from
 * the last tick in seenDraws, so each tick counts only draws made since then. The per-player
 * shield lines need a world and are skipped without one, while the draw and opt-out line prints on
 * every tick.
 */
package main.walksy.lib;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.data.ShieldStateDataTracker;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.world.entity.player.Player;

/**
 * A mod for the test runs that must see what the library did ({@link HostRun#runWatching}): a hud
 * space whose element draws glass, a line a tick with what a mod can ask the library, and a line
 * for each shield disabled and each install finished, each line starting {@code [watching]}.
 */
public final class WatchingMod implements ClientModInitializer {

    /**
     * The option's getter always returns true and its setter drops the value, so only the hud
     * space it carries matters here.
     */
    public static final Config CONFIG = Config.builder()
            .path(PathUtils.ofConfigDir("watching"))
            .category(Category.builder("Watching")
                    .group(OptionGroup.builder("Hud")
                            .option(Options.ofBoolean("Glass", () -> true, true, v -> { })
                                    .hudSpace("Glass", new HudElement() {
                                        @Override
                                        public void render(WLGraphics2D graphics, float x, float y, float scale, boolean editing) {
                                            // The element ignores the editing flag and draws the
                                            // same glass panel at its position, sized by its own
                                            // width and height at the given scale.
                                            graphics.glass().dimensions(x, y, width(scale), height(scale)).extract();
                                        }

                                        @Override
                                        public float width(float scale) {
                                            // A base size of 60 by 30, scaled: at scale 2 the
                                            // panel is 120 by 60.
                                            return 60 * scale;
                                        }

                                        @Override
                                        public float height(float scale) {
                                            return 30 * scale;
                                        }
                                    })
                                    .build())
                            .build())
                    .build())
            .build();

    /**
     * Starts at 0, so the first tick counts every draw the device reports so far.
     */
    private int seenDraws;

    @Override
    public void onInitializeClient() {
        WalksyLibEvents.SHIELD_DISABLE.register(player -> System.out.println("[watching] shield disabled " + player.getUUID()));
        // Prints the mod id, install state and install error together, whatever the outcome.
        WalksyLib.getInstance().getModUpdates().onInstallFinished(update -> System.out.println("[watching] install of "
                + update.modId() + " " + update.installState() + ": " + update.installError()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            WalksyLib lib = WalksyLib.getInstance();
            GpuDevice device = RenderSystem.getDevice();
            // Asks for only the draws made since the last tick: a count of 40 now after 25 last
            // tick asks for the last 15. A draw counts only when its target is the very view
            // object of the glass layer target.
            long layerDraws = device.lastDraws(device.drawCount() - seenDraws).stream()
                    .filter(draw -> draw.target() == WLRenderSystem.glassRuntime().layerTarget().view()).count();
            // Updated after reading, so the next tick's window starts where this one ended.
            seenDraws = device.drawCount();
            System.out.println("[watching] glass layer draws " + layerDraws + ", example opted out "
                    + lib.getServerOptOuts().isOptedOut("example"));
            // The line above is printed even with no world loaded; player lines need one.
            if (client.level == null) return;
            ShieldStateDataTracker shields = lib.getShieldStateData();
            for (Player player : client.level.players()) {
                System.out.println("[watching] " + player.getUUID() + " shield ticks " + shields.shieldUseTicks(player)
                        + ", cooldown " + shields.getCooldownProgress(player));
            }
        });
    }
}
