package main.walksy.lib.core.gui.widget.options;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.walksy.lib.HostRun;

/**
 * Runs the example mod's config page through the host runner with one option searched for, so
 * its row is the first under the search header, then a test's own lines. A first run with the
 * same opening lines prints the screen, so the row's bounds are known before the lines are
 * written; the layout is the same from run to run.
 */
public final class PanelRun {

    private static final Pattern WIDGET = Pattern.compile("^\\s*(\\w+) (-?\\d+),(-?\\d+) (\\d+)x(\\d+)");
    private static final Map<String, List<Bounds>> SCREENS = new HashMap<>();
    /** A GUI scale of 1, so the page shows every row the tests use without scrolling. */
    private static final Map<String, String> GUI = Map.of("walksylib.guiScale", "1");

    /** A widget's bounds as the runner prints them. */
    public record Bounds(String type, int x, int y, int w, int h) {
    }

    private final Path dir;
    private final List<String> opening = new ArrayList<>();

    private PanelRun(Path dir) {
        this.dir = dir;
    }

    /** The example mod's page with {@code option} typed into the search bar, then {@code more} opening lines. */
    public static PanelRun searching(Path dir, String option, String... more) {
        PanelRun run = new PanelRun(dir);
        run.opening.addAll(List.of("mods", "config example", "frame 5"));
        Bounds search = run.find("SearchBar");
        run.opening.addAll(List.of("click " + (search.x() + search.w() / 2) + " " + (search.y() + search.h() / 2),
                "type " + option, "frame 20"));
        run.opening.addAll(List.of(more));
        return run;
    }

    /** The first widget of {@code type} on the screen after the opening lines. */
    public Bounds find(String type) {
        List<Bounds> screen = SCREENS.computeIfAbsent(String.join("\n", opening), key -> {
            List<String> lines = new ArrayList<>(opening);
            lines.add("screen");
            String printed = HostRun.run(dir.resolve("locate"), GUI, lines.toArray(String[]::new));
            List<Bounds> widgets = new ArrayList<>();
            for (String line : printed.substring(printed.lastIndexOf("> screen")).split("\n")) {
                Matcher m = WIDGET.matcher(line);
                if (m.find()) widgets.add(new Bounds(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                        Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))));
            }
            return widgets;
        });
        return screen.stream().filter(b -> b.type().equals(type)).findFirst()
                .orElseThrow(() -> new AssertionError("No " + type + " on the screen: " + screen));
    }

    /** Runs the opening lines, then {@code lines}; returns what the run printed. */
    public String then(String... lines) {
        List<String> script = new ArrayList<>(opening);
        script.addAll(List.of(lines));
        return HostRun.run(dir, GUI, script.toArray(String[]::new));
    }

    /** A click with the left button and its release at the same point. */
    public static String[] press(double x, double y) {
        return new String[] {"click " + x + " " + y, "release " + x + " " + y};
    }

    /** The saved value of the option named {@code name} in the config file at {@code file} under the run's folder. */
    public JsonElement saved(String file, String name) {
        try {
            JsonElement found = find(JsonParser.parseString(Files.readString(dir.resolve(file))), name);
            if (found == null) throw new AssertionError("No saved option " + name + " in " + file);
            return found;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The example mod's saved value of {@code name}. */
    public JsonElement saved(String name) {
        return saved("config/example.json", name);
    }

    private static JsonElement find(JsonElement element, String name) {
        if (!element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        if (object.has("options") && object.getAsJsonObject("options").has(name)) {
            return object.getAsJsonObject("options").get(name);
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement found = find(entry.getValue(), name);
            if (found != null) return found;
        }
        return null;
    }
}
