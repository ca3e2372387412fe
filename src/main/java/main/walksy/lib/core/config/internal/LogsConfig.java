package main.walksy.lib.core.config.internal;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionChangeLogger;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;

/**
 * The Logs page: the option changes the {@link OptionChangeLogger} recorded, newest first, one
 * row each with the option's name, its new value and when it changed.
 */
public final class LogsConfig {

    private static final String CATEGORY = "Logs";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    /** Baseline below the row's middle, as a share of the text size: half the cap height. */
    private static final float HALF_CAP = 0.3f;

    private Config config;
    private List<OptionChangeLogger.Entry> builtFrom = List.of();

    /** The page, built again once a change has been logged since it was last built. */
    public Config config() {
        List<OptionChangeLogger.Entry> entries = WalksyLib.getInstance().getOptionChangeLogger().entries();
        if (config == null || !entries.equals(builtFrom)) {
            Category.Builder category = Category.builder(CATEGORY).library();
            for (int i = entries.size() - 1; i >= 0; i--) {
                OptionChangeLogger.Entry entry = entries.get(i);
                String line = entry.value() + "   " + TIME.format(Instant.ofEpochMilli(entry.timeMillis()));
                category.option(Options.ofPreview(entry.option(), canvas -> {
                    float size = Type.FOOTNOTE.size() * canvas.uiScale();
                    canvas.text(line, canvas.x(), canvas.y() + canvas.height() / 2f + size * HALF_CAP, size, Theme.get().secondaryLabel());
                }).build());
            }
            config = Config.builder()
                    .path(PathUtils.ofLibraryDir("walksylib"))
                    .sharedFile()
                    .category(category.build())
                    .build();
            builtFrom = entries;
        }
        return config;
    }
}
