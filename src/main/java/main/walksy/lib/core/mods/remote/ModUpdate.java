package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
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
    /** What the last check found; null before one has. */
    private @Nullable Latest latest;
    private final Consumer<ModUpdate> onInstallFinished;

    ModUpdate(String modId, String displayName, String currentVersion, Consumer<ModUpdate> onInstallFinished) {
        this.modId = modId;
        this.displayName = displayName;
        this.currentVersion = currentVersion;
        this.onInstallFinished = onInstallFinished;
    }

    /** The newest version the site lists, its jar, and the installed jar in the mods folder it replaces. */
    record Latest(String version, @Nullable String url, String fileName, @Nullable Path installedJar) {
    }

    /**
     * Asks the site for the newest version of {@code modId} for {@code gameVersion} and finds the
     * jar of {@code currentVersion} in the mods folder; null when the site has no such project.
     * Runs in the background.
     */
    static @Nullable Latest lookUp(String modId, String currentVersion, String gameVersion)
            throws IOException, InterruptedException {
        JsonArray versions = ModrinthApi.versions(modId, gameVersion);
        if (versions == null) return null;
        Path jar = installedJar(modId, currentVersion);
        if (versions.isEmpty()) return new Latest("", null, "", jar);
        JsonObject newest = versions.get(0).getAsJsonObject();
        JsonObject file = null;
        for (JsonElement candidate : newest.getAsJsonArray("files")) {
            // The primary file, else the first.
            if (file == null || candidate.getAsJsonObject().has("primary")
                    && candidate.getAsJsonObject().get("primary").getAsBoolean()) {
                file = candidate.getAsJsonObject();
            }
        }
        return new Latest(Changelog.text(newest, "version_number"),
                file == null ? null : Changelog.text(file, "url"),
                file == null ? "" : Changelog.text(file, "filename"), jar);
    }

    /** Takes what a check found. */
    void found(Latest latest) {
        this.latest = latest;
        this.latestVersion = latest.version();
        this.blockedReason = latest.installedJar() == null
                ? "Update it by hand: its jar is not in the mods folder."
                : latest.url() == null ? "The newest version has no file to download." : null;
    }

    /** The jar in the mods folder whose mod file names {@code modId} at {@code version}; null if none does. */
    private static @Nullable Path installedJar(String modId, String version) throws IOException {
        Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
        if (!Files.isDirectory(mods)) return null;
        try (Stream<Path> files = Files.list(mods)) {
            for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry entry = zip.getEntry("fabric.mod.json");
                    if (entry == null) continue;
                    try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                        JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                        if (modId.equals(Changelog.text(mod, "id")) && version.equals(Changelog.text(mod, "version"))) {
                            return jar;
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // Not a mod jar that can be read: not this mod's.
                }
            }
        }
        return null;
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

    /**
     * Downloads the newest version into the mods folder, next to the installed jar, which is swept at
     * the next start (see {@link SupersededJars}).
     */
    public void installLatest() {
        if (this.installState == Install.DOWNLOADING) return;
        this.installState = Install.DOWNLOADING;
        this.installError = "";
        Latest latest = this.latest;
        ModrinthApi.request(() -> {
            if (latest == null || latest.url() == null || latest.installedJar() == null) {
                throw new IOException("There is nothing to install yet.");
            }
            Path target = latest.installedJar().resolveSibling(Path.of(latest.fileName()).getFileName().toString());
            if (Files.exists(target)) throw new IOException(target.getFileName() + " is already in the mods folder.");
            ModrinthApi.download(latest.url(), target);
            SupersededJars.record(this.modId, latest.installedJar(), target);
            return target;
        }, target -> finishInstall(Install.DONE, ""), reason -> finishInstall(Install.FAILED, reason));
    }

    private void finishInstall(Install state, String error) {
        this.installState = state;
        this.installError = error;
        this.onInstallFinished.accept(this);
    }

    /** The mod's page on the site. */
    public String pageUrl() {
        return ModrinthApi.projectUrl(this.modId);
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
