// Stand-in for the game's tab-list entry (net.minecraft.client.multiplayer.PlayerInfo): only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;

public final class PlayerInfo {
    private final Profile profile;

    public PlayerInfo(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    /** The account behind the entry (the game takes it from its sign-in library). */
    public record Profile(UUID id, String name) {
    }
}
