package main.walksy.lib.core.mods.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.core.WalksyLib;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The game's events reach the tracker the way the library's hooks hand them on. */
class ShieldStateDataTrackerTest {

    @Test
    void shieldUseAndCooldownFollowTheGamesEvents() {
        Minecraft minecraft = Minecraft.getInstance();
        WalksyLib lib = WalksyLib.getInstance();
        ShieldStateDataTracker shields = lib.getShieldStateData();
        LocalPlayer local = new LocalPlayer(UUID.randomUUID());
        local.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
        Player blocker = player(3);
        blocker.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        blocker.startUsingItem(InteractionHand.OFF_HAND);
        Player bystander = player(5);
        ClientLevel level = new ClientLevel();
        minecraft.joinWorld(new ClientPacketListener(), level, local);
        level.players().addAll(List.of(blocker, bystander));
        List<Player> disabled = new ArrayList<>();
        WalksyLibEvents.SHIELD_DISABLE.register(disabled::add);
        try {
            for (int i = 0; i < 3; i++) lib.onLocalPlayerTick();
            assertEquals(3, shields.shieldUseTicks(blocker));
            assertTrue(shields.isUsingShield(blocker, false));
            assertFalse(shields.isUsingShield(blocker), "raised for less than the blocking delay");

            // An axe hit on the blocking player, then the shield-break sound at that player.
            shields.handlePlayerAttack(blocker);
            lib.onSoundEvent(() -> new SoundEvent(Identifier.withDefaultNamespace("item.shield.break")), 3, 0, 0);
            assertEquals(List.of(blocker), disabled);
            assertEquals(1f, shields.getCooldownProgress(blocker));
            lib.onLocalPlayerTick();
            assertEquals(0.99f, shields.getCooldownProgress(blocker), 1e-6f);

            // The server's shield-disabled status for a player nobody hit: a cooldown, no event.
            shields.handleEntityStatus(bystander, (byte) 30);
            assertTrue(shields.isCoolingDown(bystander));
            assertEquals(1, disabled.size());

            // Leaving the server forgets every player's state.
            lib.onLeftServer();
            assertFalse(shields.isCoolingDown(blocker));
        } finally {
            minecraft.disconnect();
        }
    }

    private static Player player(double x) {
        Player player = new Player(UUID.randomUUID());
        player.setPos(x, 0, 0);
        return player;
    }
}
