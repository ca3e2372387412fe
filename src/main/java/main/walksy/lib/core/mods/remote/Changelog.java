package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The library's published releases and their notes, fetched from the site.
 */
public final class Changelog {

    public enum State {
        /** Nothing has been fetched yet. */
        IDLE,
        LOADING,
        LOADED,
        FAILED
    }

    /**
     * One published release; {@code type} is "release", "beta" or "alpha", {@code datePublished} an
     * ISO-8601 time.
     */
    public record Release(String versionNumber, List<String> gameVersions, String changelog, String type,
                          String datePublished) {
    }

    /** The library's project on the site. */
    private static final String PROJECT = "walksylib";

    private State state = State.IDLE;
    /** Newest first. */
    private List<Release> releases = List.of();
    private @Nullable String error;

    /** Starts the fetch unless it has run already. */
    public void ensureLoaded() {
        if (this.state == State.IDLE) refresh();
    }

    /** Fetches the releases again; the last ones stay until the new ones arrive. */
    public void refresh() {
        this.state = State.LOADING;
        this.error = null;
        // Every game version: the page filters them itself.
        ModrinthApi.request(() -> releases(ModrinthApi.versions(PROJECT, "")), releases -> {
            this.releases = releases;
            this.state = State.LOADED;
        }, reason -> {
            this.error = reason;
            this.state = State.FAILED;
        });
    }

    public State state() {
        return this.state;
    }

    /** The releases, newest first; empty until loaded. */
    public List<Release> releases() {
        return this.releases;
    }

    /** Why the last fetch failed; null unless {@link #state()} is {@link State#FAILED}. */
    public @Nullable String error() {
        return this.error;
    }

    /** The library's changelog page on the site. */
    public String changelogUrl() {
        return ModrinthApi.projectUrl(PROJECT) + "/changelog";
    }

    /** The page of one release on the site. */
    public String versionUrl(Release release) {
        return ModrinthApi.projectUrl(PROJECT) + "/version/" + release.versionNumber();
    }

    /** The site's versions as releases; a project the site does not have has none. */
    private static List<Release> releases(@Nullable JsonArray versions) {
        List<Release> releases = new ArrayList<>();
        if (versions == null) return releases;
        for (JsonElement element : versions) {
            JsonObject version = element.getAsJsonObject();
            List<String> gameVersions = new ArrayList<>();
            if (version.has("game_versions")) {
                version.getAsJsonArray("game_versions").forEach(game -> gameVersions.add(game.getAsString()));
            }
            releases.add(new Release(text(version, "version_number"), List.copyOf(gameVersions),
                    text(version, "changelog"), text(version, "version_type"), text(version, "date_published")));
        }
        return List.copyOf(releases);
    }

    /** A text field of the site's answer; empty when missing or null. */
    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
