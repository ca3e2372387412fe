// Stand-in for the game's platform helpers (net.minecraft.Util): only what this project calls.
package net.minecraft;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** The host system. The stand-in game has no browser to hand links to, so it prints them. */
    public static final class OS {
        public void openUri(String uri) {
            System.out.println("[game] open " + uri);
        }
    }
}
