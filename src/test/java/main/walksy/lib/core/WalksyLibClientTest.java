package main.walksy.lib.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import main.walksy.lib.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library started as the game starts it: entrypoints from the mod files, mixins applied. */
class WalksyLibClientTest {

    @Test
    void theCommandOpensThePanelInAWorld(@TempDir Path dir) {
        String printed = HostRun.run(dir, "join", "command walksylib", "tick", "screen");
        assertTrue(printed.contains("screen main.walksy.lib.core.gui.WalksyLibPanelScreen"), printed);
    }
}
