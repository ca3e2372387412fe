/*
 * Starts a stub site serving one published project, "example", at version 1.2.0, and points the
 * library's game, config and API properties at it and a temporary folder for each test. The tests
 * drive ModUpdates, SupersededJars and Changelog, and settle waits for the worker and then runs
 * the tasks it handed to the client thread, which is where answers are delivered. Stopping before
 * those tasks run is how dropped answers are tested.
 */
package main.walksy.lib.core.mods.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.walksy.lib.core.config.internal.ChangelogConfig;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.site.SiteApiServer;

/** The rules the update jobs rest on, with the answers handed over by running the client's tasks. */
class UpdateRulesTest {

    /**
     * The two directory values are resolved against the temporary folder in start; the API value
     * is replaced by the stub site's address.
     */
    private static final Map<String, String> PROPERTIES = Map.of(
            "walksylib.gameDir", "game", "walksylib.configDir", "game/config", "walksylib.api", "");

    /**
     * A fresh folder for each test, holding the site data and the game directory.
     */
    @TempDir
    Path dir;
    private SiteApiServer site;
    private final Map<String, String> previous = new HashMap<>();

    @BeforeEach
    void start() throws Exception {
        // The site's only project is "example"; its file is named "gone.jar".
        Files.writeString(dir.resolve("site.json"), """
                {"projects": [{"id": "EXMP0001", "slug": "example", "versions": [
                  {"version_number": "1.2.0", "game_versions": ["1.21.11"], "loaders": ["fabric"], "file": "gone.jar"}]}]}
                """);
        // Port 0 asks for any free port, which baseUrl then reports.
        site = SiteApiServer.start(dir, 0);
        // Each property's earlier value is kept so stop can put it back.
        PROPERTIES.forEach((key, value) -> {
            previous.put(key, System.getProperty(key));
            System.setProperty(key, key.equals("walksylib.api") ? site.baseUrl() : dir.resolve(value).toString());
        });
    }

    @AfterEach
    void stop() {
        site.close();
        // A property that was unset before the test is cleared rather than set to null.
        previous.forEach((key, value) -> {
            if (value == null) System.clearProperty(key);
            else System.setProperty(key, value);
        });
    }

    /** Lets the background work finish, then runs what it handed to the client thread. */
    private static void settle() throws Exception {
        // Waits for an empty task queued behind the checks before running the client's pending
        // tasks.
        ModrinthApi.WORKER.submit(() -> { }).get();
        Minecraft.getInstance().runAllTasks();
    }

    @Test
    void aModTheSiteDoesNotHaveIsDroppedButTheLibraryStays() throws Exception {
        ModUpdates updates = new ModUpdates();
        // The library is tracked first, whether or not the site has it.
        updates.library();
        updates.registerIfPublished("example");
        // The site has no "unpublished" project, so after the check only the library and "example"
        // are tracked.
        updates.registerIfPublished("unpublished");
        updates.checkAll(update -> { });
        settle();
        assertEquals(List.of("walksylib", "example"), updates.trackedIds());
    }

    @Test
    void turningChecksOffDropsTheAnswersUnderWayAndForgetsTheVersionsFound() throws Exception {
        ModUpdates updates = new ModUpdates();
        updates.registerIfPublished("example");
        List<ModUpdate> outdated = new ArrayList<>();
        updates.checkAll(outdated::add);
        // The site's answer has been fetched but not yet delivered; stopping now drops it, so the
        // callback never runs.
        ModrinthApi.WORKER.submit(() -> { }).get();
        updates.stopChecking();
        Minecraft.getInstance().runAllTasks();
        assertTrue(outdated.isEmpty());

        updates.checkAll(outdated::add);
        settle();
        ModUpdate example = outdated.get(0);
        assertEquals("1.2.0", example.latestVersion());
        // Stopping also forgets the version found, so the update no longer counts as outdated.
        updates.stopChecking();
        assertFalse(example.isOutdated());
    }

    @Test
    void anUpdateWithoutItsJarInTheModsFolderIsBlocked() throws Exception {
        ModUpdates updates = new ModUpdates();
        updates.registerIfPublished("example");
        List<ModUpdate> found = new ArrayList<>();
        updates.checkAll(found::add);
        settle();
        // No jar for "example" is in the mods folder yet, so the update is blocked with a reason
        // naming that folder.
        assertTrue(found.get(0).blockedReason().contains("mods folder"));

        // A jar for "example" at 1.0.0 in the mods folder lifts the block on the next check.
        UpdatesRunTest.jar(dir.resolve("game/mods/example-1.0.0.jar"), "example", "1.0.0");
        updates.checkAll(found::add);
        settle();
        assertEquals(null, found.get(1).blockedReason());
    }

    @Test
    void theSweepKeepsAnOldJarWhoseReplacementIsGoneAndThoseOfUntrackedMods() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("game/mods"));
        for (String jar : List.of("example-1.0.0.jar", "other-1.0.0.jar", "other-2.0.0.jar")) {
            Files.writeString(mods.resolve(jar), jar);
        }
        // Each call pairs an old jar with the jar meant to replace it; "example-1.2.0.jar" is
        // never written.
        SupersededJars.record("example", mods.resolve("example-1.0.0.jar"), mods.resolve("example-1.2.0.jar"));
        SupersededJars.record("other", mods.resolve("other-1.0.0.jar"), mods.resolve("other-2.0.0.jar"));
        // With only "example" tracked, its old jar stays because its replacement is missing, and
        // the "other" jars stay because that mod is untracked, so all 3 files remain.
        SupersededJars.sweepAsync(Set.of("example"));
        settle();
        assertEquals(3, mods.toFile().list().length);
        // Once "other" is tracked and its replacement exists, its old jar is deleted, and the
        // example jar is still kept.
        SupersededJars.sweepAsync(Set.of("other"));
        settle();
        assertFalse(Files.exists(mods.resolve("other-1.0.0.jar")));
        assertTrue(Files.exists(mods.resolve("example-1.0.0.jar")));
    }

    @Test
    void aLibraryTheSiteDoesNotHaveHasAnEmptyChangelog() throws Exception {
        Changelog changelog = new Changelog();
        // The site has no project for the library, so loading ends LOADED with no releases.
        changelog.ensureLoaded();
        settle();
        assertEquals(Changelog.State.LOADED, changelog.state());
        assertTrue(changelog.releases().isEmpty());
    }

    @Test
    void releaseDatesReadTheSitesTimesInEitherForm() {
        ChangelogConfig page = new ChangelogConfig();
        // Both a UTC time with fractional seconds and one with an offset give the same date; an
        // empty date gives an empty string.
        assertEquals("Feb 1, 2025", page.formatDate(release("2025-02-01T12:00:00.123456Z")));
        assertEquals("Feb 1, 2025", page.formatDate(release("2025-02-01T12:00:00+00:00")));
        assertEquals("", page.formatDate(release("")));
    }

    private static Changelog.Release release(String date) {
        // Only the date differs between the releases these tests format; the other fields are
        // fixed.
        return new Changelog.Release("1.0.0", List.of(), "", "release", date);
    }
}
