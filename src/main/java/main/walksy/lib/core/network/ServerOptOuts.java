package main.walksy.lib.core.network;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.mods.Mod;

/**
 * The mods whose features a server may turn off.
 */
public final class ServerOptOuts {

    private final List<Mod> mods = new ArrayList<>();

    public void register(Mod mod) {
        this.mods.add(mod);
    }
}
