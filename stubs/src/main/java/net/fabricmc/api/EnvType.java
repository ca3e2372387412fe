// Stand-in for the mod loader's side marker (net.fabricmc.api.EnvType): only what this project calls.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
