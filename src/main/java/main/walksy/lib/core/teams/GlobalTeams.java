package main.walksy.lib.core.teams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.builder.ListOptionBuilder;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.core.mods.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Team definitions shared by every mod, shown as the library's Teams page: a list of named teams,
 * each a page listing its members (picked from the players online, or typed). A mod shows the
 * teams in its own config as a page list with read-only names.
 */
public final class GlobalTeams {

    private static final String CATEGORY = "Teams";

    private List<String> teams = new ArrayList<>();
    private Config config;

    /** Builds and loads the Teams config on first use. */
    public Config config() {
        if (config == null) {
            config = Config.builder()
                    .path(PathUtils.ofLibraryDir("walksylib"))
                    .sharedFile()
                    .category(Category.builder(CATEGORY)
                            .library()
                            .option(new ListOptionBuilder(CATEGORY, () -> teams, List.of(), v -> teams = new ArrayList<>(v))
                                    .pages(team -> List.of(members()))
                                    .newEntryName("Team")
                                    .build())
                            .build())
                    .build();
            config.load();
        }
        return config;
    }

    /** One team's members; each page gets its own list. */
    private static Option<?> members() {
        AtomicReference<List<String>> members = new AtomicReference<>(List.of());
        return new ListOptionBuilder("Members", members::get, List.of(), v -> members.set(List.copyOf(v)))
                .entries(ListEntries.onlinePlayers())
                .build();
    }

    public void save() {
        // Before config() has run there is nothing to save.
        if (config != null) {
            config.save();
        }
    }

    /** The name of the category holding {@code mod}'s teams; null when it has none. */
    public @Nullable String categoryOf(Mod mod) {
        if (!mod.hasConfig()) return null;
        for (Category category : mod.getConfig().categories()) {
            for (Option<?> option : category.allOptions()) {
                if (option.isPageList() && option.hasReadOnlyNames()) return category.name();
            }
        }
        return null;
    }
}
