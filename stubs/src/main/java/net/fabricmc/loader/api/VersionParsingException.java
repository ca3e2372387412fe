// Stand-in for the mod loader's version error (net.fabricmc.loader.api.VersionParsingException): only what this project calls.
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
