/*
 * Checks the mod-update flow end to end by driving the game host with scripted text commands
 * against a local site server: notices, the banner's buttons, installing a newer jar, a refused
 * download, the update-check toggle and the changelog page. A single setup run stores widget
 * bounds from the screen listing in static fields, and the tests press those bounds by their
 * centre point. Each test writes a site description and two example jars into its temporary folder
 * and starts the server. It then searches the script's output for log lines and widget bounds.
 * `press` turns bounds into click, release, tick and frame commands, and `lines` joins script
 * pieces in order.
 */
package main.walksy.lib.core.mods.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import main.walksy.lib.HostRun;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.site.SiteApiServer;

/**
 * The update jobs from the start, against the site's stand-in: the library 1.0.0 and the example
 * 1.0.0 are installed, the site has newer ones. Widgets are found in a first run's screen listing.
 */
class UpdatesRunTest {

    /** Waits up to three seconds for the site's answers, ticking so they reach the client thread. */
    private static final List<String> WAIT = Stream.generate(() -> List.of("sleep 100", "tick"))
            .limit(30).flatMap(List::stream).toList();
    /** Lets the panel's opening and fades settle. */
    private static final String[] SETTLE = {"tick", "frame", "sleep 600", "frame"};

    /**
     * Bounds {x, y, w, h} recorded once by findWidgets and shared by every test: updateRow is the
     * sidebar's first ModWidget, changelogRow its last, and toggle and changelogPane come from the
     * changelog page.
     */
    private static int[] updateRow, changelogRow, banner, toggle, changelogPane;
    /** The Changelog row while the library is not outdated: the sidebar then has no update row. */
    private static int[] changelogRowAlone;

    /**
     * Each test's own folder for site.json, the jars and the game folder; the setup method takes a
     * separate folder as its parameter.
     */
    @TempDir
    Path dir;

    /**
     * Runs while the library is outdated, because the site has 1.1.0 against the installed 1.0.0,
     * so the sidebar shows the update row whose bounds the tests need.
     */
    @BeforeAll
    static void findWidgets(@TempDir Path dir) throws IOException {
        try (SiteApiServer site = site(dir, "example-1.2.0.jar")) {
            String out = run(dir, site.baseUrl(), open("example"));
            // Sidebar rows in listing order: the code takes the first as the update row and the
            // last as the Changelog row.
            List<int[]> rows = widgets(out, "ModWidget");
            updateRow = rows.get(0);
            changelogRow = rows.get(rows.size() - 1);
            // Shift is the height the update row takes above the Mods header; if the update row
            // sits at y 40 and the header at y 62, the lone Changelog row is placed 22 higher.
            int shift = widgets(out, "CategoryHolder").get(0)[1] - updateRow[1];
            changelogRowAlone = new int[]{changelogRow[0], changelogRow[1] - shift, changelogRow[2], changelogRow[3]};
            // The banner heads the options of the example's page, as wide as they are.
            int[] scroll = widgets(out, "ScrollPanel").get(1);
            // The banner's x and y come from the second scroll panel, its width from the first
            // group header, and its height is fixed at 58.
            banner = new int[]{scroll[0], scroll[1], widgets(out, "OptionGroupHeaderWidget").get(0)[2], 58};
            // A second run opens the Changelog row so the listing shows the update-check toggle
            // and the changelog pane.
            out = run(dir, site.baseUrl(), lines(open("example"), press(changelogRow), SETTLE, new String[]{"screen"}));
            toggle = widgets(out, "BooleanOptionWidget").get(0);
            changelogPane = widgets(out, "ChangelogPaneWidget").get(0);
        }
    }

    @Test
    void outdatedModsShowTheirNoticesBannerAndTheLibrarysUpdatePage() throws IOException {
        try (SiteApiServer site = site(dir, "example-1.2.0.jar")) {
            String out = run(dir, site.baseUrl(), lines(open("example"), press(bannerButton(false)), press(updateRow),
                    new String[]{"screen"}));
            // Cutting at the last "> screen" drops the final listing, so the check reads the
            // listing taken after the page first opened.
            assertTrue(hasUpdateRow(out.substring(0, out.lastIndexOf("> screen"))), out);
            assertTrue(out.contains("[game] open https://modrinth.com/mod/example"), out);
            assertEquals(1, widgets(out, "UpdateHeroWidget").size(), out);
        }
    }

    @Test
    void installLatestDownloadsTheJarAndTheNextStartSweepsTheOldOne() throws IOException {
        Path mods = dir.resolve("game/mods");
        try (SiteApiServer site = site(dir, "example-1.2.0.jar")) {
            // Presses Install and then waits up to three seconds for the download to finish.
            run(dir, site.baseUrl(), lines(open("example"), press(bannerButton(true)), WAIT.toArray(String[]::new)));
            // Files.mismatch returns -1 only when both files hold identical bytes.
            assertEquals(-1, Files.mismatch(dir.resolve("example-1.2.0.jar"), mods.resolve("example-1.2.0.jar")));
            // The old jar is still present within the run that installed the new one.
            assertTrue(Files.exists(mods.resolve("example-1.0.0.jar")));
            // A second start with nothing but waiting is when the old jar gets removed.
            run(dir, site.baseUrl(), WAIT.toArray(String[]::new));
            assertEquals(List.of("example-1.2.0.jar"), jars(mods));
        }
    }

    @Test
    void aFailedDownloadLeavesTheModsFolderAsItWas() throws IOException {
        Path mods = dir.resolve("game/mods");
        try (SiteApiServer site = site(dir, "gone.jar")) {
            // Same game folder and properties as run, but through runWatching, whose output
            // carries the "[watching]" line checked below.
            String out = HostRun.runWatching(dir.resolve("game"), Map.of("walksylib.api", site.baseUrl(), "walksylib.guiScale", "2"),
                    lines(open("example"), press(bannerButton(true)), WAIT.toArray(String[]::new)));
            // The site has no gone.jar: the download is refused and the reason handed on.
            assertTrue(out.matches("(?s).*\\[watching] install of example FAILED: [^\\n]*404.*"), out);
            // A later start must not sweep the 1.0.0 jar when no newer jar arrived.
            run(dir, site.baseUrl(), WAIT.toArray(String[]::new));
            assertEquals(List.of("example-1.0.0.jar"), jars(mods));
        }
    }

    @Test
    void turningUpdateChecksOffHidesTheUpdateAndOnChecksAgain() throws IOException {
        // A 20-wide box ending 10 in from the toggle's right edge; with the toggle at x 300 and
        // 100 wide it spans 370 to 390, so the press lands at 380.
        int[] knob = {toggle[0] + toggle[2] - 30, toggle[1], 20, toggle[3]};
        try (SiteApiServer site = site(dir, "example-1.2.0.jar")) {
            // The first knob press turns checks off before a listing; the second turns them on,
            // waits for the new check and lists again.
            String out = run(dir, site.baseUrl(), lines(open("example"), press(changelogRow), SETTLE, press(knob),
                    new String[]{"tick", "screen"}, press(knob), WAIT.toArray(String[]::new), new String[]{"screen"}));
            // Output up to the final listing, whose last listing was taken while checks were off.
            String off = out.substring(0, out.lastIndexOf("> screen"));
            assertFalse(hasUpdateRow(off), off);
            assertTrue(hasUpdateRow(out), out);
        }
    }

    @Test
    void theChangelogPageListsTheReleasesAndTheUpdatePageThoseForThisGame() throws IOException {
        try (SiteApiServer site = site(dir, "example-1.2.0.jar")) {
            // A 10-by-10 box 30 right and 50 down inside the pane, so the press lands 35 and 55
            // from its corner.
            int[] firstCard = {changelogPane[0] + 30, changelogPane[1] + 50, 10, 10};
            String out = run(dir, site.baseUrl(), lines(open("example"), press(changelogRow), SETTLE, press(firstCard),
                    new String[]{"screen"}, press(updateRow), new String[]{"screen"}));
            assertTrue(out.contains("[game] open https://modrinth.com/mod/walksylib/version/1.1.0"), out);
            // The pane's height on the changelog page comes from the next-to-last listing, and its
            // height on the update page from the last.
            int all = widgets(out.substring(0, out.lastIndexOf("> screen")), "ChangelogPaneWidget").get(0)[3];
            int sinceInstalled = widgets(out, "ChangelogPaneWidget").get(0)[3];
            // Three cards of one note each under the hero row, against only 1.1.0: 1.0.5 is for another game.
            assertEquals(all, 30 + 14 + 3 * sinceInstalled + 2 * 12, 1, out);
        }
    }

    @Test
    void theChangelogPageShowsTheFailureAndTryAgainAsksAgain() throws IOException, InterruptedException {
        // Synchronized because the accept thread adds lines while the test thread reads them.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks a free port, and binding to loopback keeps the socket local; closing it at
        // the end of the try makes accept throw, which ends the thread.
        try (ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread.ofVirtual().start(() -> {
                // Takes each request and closes the connection without an answer.
                while (!down.isClosed()) {
                    try (Socket socket = down.accept()) {
                        // Only the request line is kept, such as the method, path and protocol of
                        // a GET.
                        asked.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // A full-width, 20-high box 90 below the pane's top, where the failure view's Try
            // again button is pressed.
            int[] tryAgain = {changelogPane[0], changelogPane[1] + 90, changelogPane[2], 20};
            // The library's own config page is opened, and since no check succeeded the sidebar
            // has no update row, so changelogRowAlone is pressed.
            String out = run(dir, "http://127.0.0.1:" + down.getLocalPort() + "/v2", lines(WAIT.toArray(String[]::new),
                    new String[]{"mods", "config walksylib"}, SETTLE, press(changelogRowAlone), SETTLE,
                    new String[]{"screen"}, press(tryAgain), WAIT.toArray(String[]::new)));
            assertEquals(120, widgets(out, "ChangelogPaneWidget").get(0)[3], out);
            // The client asks a silent server twice for each request; the changelog is asked for at
            // the start and once more, the library's update once.
            long fetches = asked.stream().filter(line -> line.contains("/walksylib/version?loaders=%5B%22fabric%22%5D HTTP")).count();
            long checks = asked.stream().filter(line -> line.contains("/walksylib/version?loaders=%5B%22fabric%22%5D&")).count();
            assertEquals(2 * checks, fetches, asked.toString());
        }
    }

    /** On when the sidebar's first row, above the Mods header, is the library's update row. */
    private static boolean hasUpdateRow(String out) {
        // Reads only the last listing in the text it is given, so callers cut the output to test
        // an earlier one.
        return widgets(out, "ModWidget").get(0)[1] < widgets(out, "CategoryHolder").get(0)[1];
    }

    /** The install (or "View on") button of the banner, at its right end. */
    private static int[] bannerButton(boolean install) {
        // The View on button ends 12 inside the banner's right end, and Install sits one 104-wide
        // button plus a 6 gap further left; for a banner at x 100, 400 wide, View on spans 384 to
        // 488 and Install 274 to 378.
        int right = banner[0] + banner[2] - 12 - (install ? 104 + 6 : 0);
        return new int[]{right - 104, banner[1] + 19, 104, 20};
    }

    private static String[] open(String mod) {
        // Waits for the site's answers, opens the mods list and the mod's config page, settles and
        // lists the screen.
        return lines(WAIT.toArray(String[]::new), new String[]{"mods", "config " + mod}, SETTLE, new String[]{"screen"});
    }

    private static String[] press(int[] b) {
        // The centre uses integer division: bounds {10, 20, 31, 15} give "25 27".
        String at = (b[0] + b[2] / 2) + " " + (b[1] + b[3] / 2);
        return new String[]{"click " + at, "release " + at, "tick", "frame"};
    }

    private static String[] lines(String[]... parts) {
        return Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new);
    }

    private static String run(Path dir, String api, String... script) {
        // The game runs in dir/game with the site's base URL and GUI scale 2.
        return HostRun.run(dir.resolve("game"), Map.of("walksylib.api", api, "walksylib.guiScale", "2"), script);
    }

    /** The site has the library 1.1.0 (and older ones) and the example 1.2.0 in {@code exampleFile}. */
    private static SiteApiServer site(Path dir, String exampleFile) throws IOException {
        // Only the example's file name varies; a name the site does not have makes its download
        // fail.
        Files.writeString(dir.resolve("site.json"), """
                {"projects": [
                  {"id": "WLIB0001", "slug": "walksylib", "versions": [
                    {"version_number": "1.1.0", "version_type": "release", "game_versions": ["1.21.11"], "loaders": ["fabric"],
                     "date_published": "2025-02-01T10:00:00Z", "changelog": "- Faster glass", "file": "walksylib-1.1.0.jar"},
                    {"version_number": "1.0.5", "version_type": "beta", "game_versions": ["1.21.10"], "loaders": ["fabric"],
                     "date_published": "2025-01-20T10:00:00Z", "changelog": "- Older game", "file": "walksylib-1.0.5.jar"},
                    {"version_number": "1.0.0", "version_type": "release", "game_versions": ["1.21.11"], "loaders": ["fabric"],
                     "date_published": "2025-01-01T10:00:00Z", "changelog": "- First", "file": "walksylib-1.0.0.jar"}]},
                  {"id": "EXMP0001", "slug": "example", "versions": [
                    {"version_number": "1.2.0", "version_type": "release", "game_versions": ["1.21.11"], "loaders": ["fabric"],
                     "date_published": "2025-02-01T10:00:00Z", "changelog": "- More", "file": "%s"}]}]}
                """.formatted(exampleFile));
        // The newer example jar sits next to site.json, and the installed 1.0.0 jar goes in
        // game/mods.
        jar(dir.resolve("example-1.2.0.jar"), "example", "1.2.0");
        jar(dir.resolve("game/mods/example-1.0.0.jar"), "example", "1.0.0");
        return SiteApiServer.start(dir, 0);
    }

    /**
     * Writes a minimal jar holding one fabric.mod.json entry with the given id and version; the
     * zip stream closes before the file stream, completing the archive.
     */
    static void jar(Path file, String id, String version) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"id\": \"" + id + "\", \"version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> jars(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted so the comparison does not depend on the folder's listing order.
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    /** The bounds {x, y, w, h} of every widget of {@code type} in the last screen listing. */
    private static List<int[]> widgets(String out, String type) {
        List<int[]> found = new ArrayList<>();
        // Matches indented lines such as "ModWidget 12,-4 100x20", where x and y may be negative;
        // the search starts at the last "screen main", and output without one makes substring
        // throw.
        Matcher m = Pattern.compile("(?m)^ +" + type + " (-?\\d+),(-?\\d+) (\\d+)x(\\d+)")
                .matcher(out.substring(out.lastIndexOf("screen main")));
        while (m.find()) {
            found.add(new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))});
        }
        return found;
    }
}
