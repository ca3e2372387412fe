package main.walksy.lib;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the host runner ({@code net.minecraft.client.main.Main}) as the game runs, for tests: a
 * process of its own on this class path, ended when the game stops, so no run's threads or state
 * outlive it. The game folder, the config folder ({@code gameDir/config}) and {@code user.home}
 * are {@code gameDir}.
 */
public final class HostRun {

    private static final long TIMEOUT_MINUTES = 5;

    private HostRun() {
    }

    /** Runs the script lines and returns everything the run printed; a run that throws fails. */
    public static String run(Path gameDir, String... scriptLines) {
        return run(gameDir, Map.of(), scriptLines);
    }

    /** As {@link #run(Path, String...)}, with more system properties set for the run. */
    public static String run(Path gameDir, Map<String, String> systemProperties, String... scriptLines) {
        return run(gameDir, systemProperties, List.of(), scriptLines);
    }

    /** As {@link #run(Path, Map, String...)}, with {@link WatchingMod} installed too. */
    public static String runWatching(Path gameDir, Map<String, String> systemProperties, String... scriptLines) {
        try {
            Path mod = Path.of(HostRun.class.getResource("/watching/fabric.mod.json").toURI()).getParent();
            return run(gameDir, systemProperties, List.of(mod.toString()), scriptLines);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String run(Path gameDir, Map<String, String> systemProperties, List<String> mods, String... scriptLines) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("walksylib.gameDir", gameDir.toString());
        properties.put("walksylib.configDir", gameDir.resolve("config").toString());
        properties.put("user.home", gameDir.toString());
        properties.put("java.awt.headless", "true");
        // Update checks go to a closed port on this machine unless a test names a site.
        properties.put("walksylib.api", "http://127.0.0.1:9/v2");
        properties.putAll(systemProperties);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                // a short run starts faster without the optimising compiler
                "-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC",
                "--enable-native-access=ALL-UNNAMED", "--sun-misc-unsafe-memory-access=allow"));
        properties.forEach((key, value) -> command.add("-D" + key + "=" + value));
        List<String> classPath = new ArrayList<>(List.of(classPath()));
        classPath.addAll(mods);
        command.addAll(List.of("-cp", String.join(File.pathSeparator, classPath), "net.minecraft.client.main.Main"));
        Path log = null;
        try {
            log = Files.createTempFile("hostrun", ".log");
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            try (OutputStream script = process.getOutputStream()) {
                script.write(String.join("\n", scriptLines).getBytes(StandardCharsets.UTF_8));
            }
            boolean ended = process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            if (!ended) process.destroyForcibly().waitFor();
            String printed = Files.readString(log);
            if (!ended || process.exitValue() != 0) {
                throw new AssertionError("The run " + (ended ? "failed" : "timed out") + "; it printed:\n" + printed);
            }
            return printed;
        } catch (IOException e) {
            throw new AssertionError("Could not start the run", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError("Interrupted", e);
        } finally {
            if (log != null) log.toFile().delete();
        }
    }

    /** This test's class path: what a launcher's class loader was given, then the JVM's own. */
    private static String classPath() {
        List<String> entries = new ArrayList<>();
        for (ClassLoader loader = HostRun.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (!(loader instanceof URLClassLoader urls)) continue;
            for (URL url : urls.getURLs()) {
                try {
                    entries.add(Path.of(url.toURI()).toString());
                } catch (URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        entries.add(System.getProperty("java.class.path"));
        return String.join(File.pathSeparator, entries);
    }
}
