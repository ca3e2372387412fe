package main.walksy.lib.core.config.internal;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.remote.Changelog;
import main.walksy.lib.core.mods.remote.Changelog.Release;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The Changelog page: the installed version, the game-version filter, and the release notes
 * split into headings, bullets and plain lines.
 */
public final class ChangelogConfig {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);

    /** The chosen game version; empty shows every version. */
    private String versionFilter = "";

    private Config config;
    /** The changelog state and releases the page was last built from. */
    private Changelog.State builtState;
    private List<Release> builtReleases;

    /** The page's config; each call marks the page as built from the changelog as it is now. */
    public Config config() {
        Changelog changelog = WalksyLib.getInstance().getChangelog();
        this.builtState = changelog.state();
        this.builtReleases = changelog.releases();
        if (this.config == null) {
            this.config = Config.builder()
                    .category(Category.builder("Changelog").library().build())
                    .build();
        }
        return this.config;
    }

    /** On when the page was built from changelog state that has changed since. */
    public boolean isStale() {
        Changelog changelog = WalksyLib.getInstance().getChangelog();
        return changelog.state() != this.builtState || changelog.releases() != this.builtReleases;
    }

    /** The installed library version; empty if the loader does not list the library. */
    public String installedVersion() {
        return FabricLoader.getInstance().getModContainer("walksylib")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    /**
     * The releases published for {@code gameVersion}, in their given order. An empty game version
     * keeps them all, and a release that names no game version counts for every one.
     */
    public List<Release> forGameVersion(List<Release> releases, String gameVersion) {
        if (gameVersion.isEmpty()) {
            return releases;
        }
        return releases.stream()
                .filter(release -> release.gameVersions().isEmpty() || release.gameVersions().contains(gameVersion))
                .toList();
    }

    /** Every game version the releases name, each once, in the order first met. */
    public List<String> gameVersions(List<Release> releases) {
        Set<String> versions = new LinkedHashSet<>();
        for (Release release : releases) {
            versions.addAll(release.gameVersions());
        }
        return List.copyOf(versions);
    }

    /** The chosen game version while it is among {@code gameVersions}; otherwise empty, for all. */
    public String versionFilter(List<String> gameVersions) {
        return gameVersions.contains(this.versionFilter) ? this.versionFilter : "";
    }

    public void setVersionFilter(String gameVersion) {
        this.versionFilter = gameVersion;
    }

    /**
     * Splits release notes into lines: "#" lines are headings, "-", "*" and "+" lines are
     * bullets, blank lines are dropped.
     */
    public List<Note> notes(String changelog) {
        List<Note> notes = new ArrayList<>();
        for (String raw : changelog.split("\\R")) {
            String line = raw.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                notes.add(new Note(true, false, line.replaceFirst("^#+\\s*", "")));
            } else if (line.matches("[-*+]\\s.*")) {
                notes.add(new Note(false, true, line.substring(2).strip()));
            } else {
                notes.add(new Note(false, false, line));
            }
        }
        return notes;
    }

    /** A release type as shown on a card: "beta" becomes "Beta". */
    public String typeName(String type) {
        return type.isEmpty() ? type : type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1);
    }

    /** The date a release was published, as shown on its card. */
    public String formatDate(Release release) {
        try {
            Instant published = DateTimeFormatter.ISO_DATE_TIME.parse(release.datePublished(), Instant::from);
            return DATE.format(published.atZone(ZoneId.systemDefault()));
        } catch (DateTimeParseException e) {
            return "";
        }
    }

    /** One line of release notes. */
    public record Note(boolean heading, boolean bullet, String text) {
    }
}
