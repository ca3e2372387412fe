package main.walksy.lib.core.mods.remote;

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

    /** One published release; {@code type} is "release", "beta" or "alpha". */
    public record Release(String versionNumber, List<String> gameVersions, String changelog, String type) {
    }

    private State state = State.IDLE;
    /** Newest first. */
    private List<Release> releases = List.of();
    private @Nullable String error;

    /** Starts the fetch unless it has run already. */
    public void ensureLoaded() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Fetches the releases again. */
    public void refresh() {
        throw new UnsupportedOperationException("TODO");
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
        throw new UnsupportedOperationException("TODO");
    }

    /** The page of one release on the site. */
    public String versionUrl(Release release) {
        throw new UnsupportedOperationException("TODO");
    }
}
