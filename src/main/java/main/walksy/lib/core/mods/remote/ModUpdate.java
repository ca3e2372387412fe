package main.walksy.lib.core.mods.remote;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

import org.jetbrains.annotations.Nullable;

/**
 * The update status of one tracked mod: the installed and the newest published version, and the
 * state of an install of the newest one.
 */
public final class ModUpdate {

    /** Where an install of the newest version stands. */
    public enum Install {
        NONE,
        DOWNLOADING,
        DONE,
        FAILED
    }

    private final String modId;
    private final String displayName;
    private final String currentVersion;
    /** Empty until a check has found the newest version. */
    String latestVersion = "";
    /** Why the update cannot be installed from the game; null when it can. */
    @Nullable String blockedReason;
    Install installState = Install.NONE;
    /** Why the last install failed; empty when it did not. */
    String installError = "";

    ModUpdate(String modId, String displayName, String currentVersion) {
        this.modId = modId;
        this.displayName = displayName;
        this.currentVersion = currentVersion;
    }

    /** Parses a version string; null when it is not a version. */
    public static @Nullable Version parse(String version) {
        try {
            return Version.parse(version);
        } catch (VersionParsingException e) {
            return null;
        }
    }

    /** On when the newest published version is newer than the installed one. */
    public boolean isOutdated() {
        Version latest = parse(this.latestVersion);
        Version current = parse(this.currentVersion);
        return latest != null && current != null && latest.compareTo(current) > 0;
    }

    /** Downloads the newest version in place of the installed jar. */
    public void installLatest() {
        throw new UnsupportedOperationException("TODO");
    }

    /** The mod's page on the site. */
    public String pageUrl() {
        throw new UnsupportedOperationException("TODO");
    }

    public @Nullable String blockedReason() {
        return this.blockedReason;
    }

    public Install installState() {
        return this.installState;
    }

    public String installError() {
        return this.installError;
    }

    public String modId() {
        return this.modId;
    }

    public String displayName() {
        return this.displayName;
    }

    public String currentVersion() {
        return this.currentVersion;
    }

    public String latestVersion() {
        return this.latestVersion;
    }
}
