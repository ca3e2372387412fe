package main.walksy.lib.core.mods.remote;

import java.util.Collection;

/**
 * Old jars that an installed update has replaced.
 */
public final class SupersededJars {

    private SupersededJars() {
    }

    /** Deletes, in the background, the superseded jars of the mods with the given ids. */
    public static void sweepAsync(Collection<String> trackedIds) {
        throw new UnsupportedOperationException("TODO");
    }
}
