/*
 * Checks the value types with no running game: WLColor packing, HSB and chroma settings, PixelGrid
 * resizing and PixelGridAnimation copying, and ItemSpec parsing and stack moves. Most checks end
 * in a round trip through ConfigSerializer.GSON, which must give back an equal value, while
 * malformed JSON must raise JsonParseException. Only the enchantment check touches game state, and
 * it swaps the client's level in for a moment and always puts the old one back.
 */
package main.walksy.lib.api.config.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.walksy.lib.core.config.serialization.ConfigSerializer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.Test;

/** The rules of the option values: colour packing and chroma, pixel grids, item specs. */
class ValueRulesTest {

    @Test
    void colourPackingHsbAndChroma() {
        // The one-number constructor drops the given alpha of 0x80 and makes the colour opaque.
        assertEquals(0xFF336699, new WLColor(0x80336699).getRGB());
        // Arguments run red, green, blue, alpha: 40, 10, 20, 30 pack as 0x28, 0x0A, 0x14, 0x1E.
        assertEquals(0x280A141E, new WLColor(10, 20, 30, 40).getRGB());
        // Channels are clamped: 300 becomes 0xFF and -5 becomes 0.
        assertEquals(0xFFFF0000, new WLColor(300, -5, 0).getRGB());
        // A hue of 1.25 wraps to 0.25; at full saturation and brightness that is red 0x80, green
        // 0xFF, blue 0.
        WLColor lime = WLColor.getHSBColor(1.25f, 1f, 1f);
        assertEquals(0xFF80FF00, lime.getRGB());
        assertEquals(0.25f, lime.getHue());
        // Pure green is a third of the way round the hue circle.
        assertEquals(1 / 3f, new WLColor(0x00FF00).getHue(), 1e-6);

        // The kept hue survives a trip through grey.
        WLColor edited = lime.copy();
        // With saturation 0 at full brightness the colour is white; syncValueFromHsb copies the
        // HSB settings into the packed value, so each change is followed by it.
        edited.setSaturation(0f);
        edited.syncValueFromHsb();
        assertEquals(0xFFFFFFFF, edited.getRGB());
        edited.setSaturation(1f);
        edited.syncValueFromHsb();
        // The hue held through the grey step gives back exactly the lime it started from.
        assertEquals(lime, edited);

        // The speed is set to 150 but read back as 100.
        edited.setRainbowSpeed(150);
        edited.setRainbow(true);
        assertEquals(100, edited.getRainbowSpeed());
        // The packed colour is still lime's, so only the chroma settings make them differ here.
        assertNotEquals(lime, edited);
        edited.setAlpha(0x40);
        // The JSON round trip keeps the chroma settings and the alpha of 0x40.
        WLColor read = ConfigSerializer.GSON.fromJson(ConfigSerializer.GSON.toJson(edited, WLColor.class), WLColor.class);
        assertEquals(edited, read);
        assertEquals(0x40, read.getAlpha());
        // A colour with only its hex text set reads back with no additions.
        WLColor bare = ConfigSerializer.GSON.fromJson("{\"color\":\"#FF102030\"}", WLColor.class);
        assertEquals(WLColor.Additions.NONE, bare.getAdditions());
        // Colour text that is not a hex value is refused.
        assertThrows(JsonParseException.class, () -> ConfigSerializer.GSON.fromJson("{\"color\":\"blue\"}", WLColor.class));
    }

    @Test
    void pixelGridsResizeAroundTheCentreAndFramesCopyDeep() {
        PixelGrid small = PixelGrid.create(PixelGrid.Resolution.X8).build();
        small.setColor(0, 0, 0xFF0000FF);
        small.setColor(7, 3, 0xFFFF0000);
        // Growing from 8 to 16 cells centres the old grid at an offset of 4: cell (0,0) moves to
        // (4,4) and (7,3) to (11,7).
        PixelGrid grown = small.resizedTo(PixelGrid.Resolution.X16);
        assertEquals(0xFF0000FF, grown.getColor(4, 4));
        assertEquals(0xFFFF0000, grown.getColor(11, 7));
        // Shrinking keeps the centre and cuts the border, giving back the original.
        PixelGrid shrunk = grown.resizedTo(PixelGrid.Resolution.X8);
        assertEquals(small, shrunk);
        // A cell in the border just cut off, so the shrunk grid still equals the original.
        grown.setColor(0, 0, 0xFFFFFFFF);
        assertEquals(small, grown.resizedTo(PixelGrid.Resolution.X8));

        PixelGridAnimation animation = new PixelGridAnimation(new ArrayList<>(List.of(small, grown)), 20, 2f, 0.5, 0.25);
        // The copy is deep: painting and removing frames in it leaves the original grid and its
        // two frames alone.
        PixelGridAnimation copy = animation.copy();
        copy.getFrames().getFirst().setColor(1, 1, 0xFF00FF00);
        copy.removeFrame(1);
        assertEquals(0, small.getColor(1, 1));
        assertEquals(2, animation.getFrames().size());
        // After the removal the copy has one frame, so index 1 gives null.
        assertNull(copy.getFrame(1));
        assertTrue(animation.getFrames().contains(animation.getCurrentFrame()));
        // With no frames there is no current frame.
        assertNull(new PixelGridAnimation(List.of(), 1, 1f, 0, 0).getCurrentFrame());

        String json = ConfigSerializer.GSON.toJson(animation, PixelGridAnimation.class);
        assertEquals(animation, ConfigSerializer.GSON.fromJson(json, PixelGridAnimation.class));
        // Colours fill from the first cell along the first row, so the second value 6 lands at
        // (1,0) and the cells after it stay 0.
        PixelGrid partial = ConfigSerializer.GSON.fromJson("{\"cells\":8,\"colors\":[5,6]}", PixelGrid.class);
        assertEquals(6, partial.getColor(1, 0));
        assertEquals(0, partial.getColor(2, 0));
        // A grid with no colours and 12 cells is refused.
        assertThrows(JsonParseException.class, () -> ConfigSerializer.GSON.fromJson("{\"cells\":12}", PixelGrid.class));
    }

    @Test
    void itemSpecsParseAndFollowTheirItem() {
        // Slot keys are written as text and out of order; they come back as numbers, 0 before 3.
        ItemInventory inventory = ConfigSerializer.GSON.fromJson("""
                {"3":{"itemId":"minecraft:shulker_box","customName":"&cLoot","lore":["a"],
                      "contents":[null,{"itemId":"minecraft:ender_pearl","count":10}]},
                 "0":{"itemId":"minecraft:diamond_sword","damage":12,"enchantments":{"minecraft:sharpness":7}}}""",
                ItemInventory.class);
        assertEquals(List.of(0, 3), List.copyOf(inventory.slots().keySet()));
        ItemSpec sword = inventory.slots().get(0);
        ItemSpec box = inventory.slots().get(3);
        // The sword gives no count and reads back with a count of 1.
        assertEquals(1, sword.getCount());
        assertEquals(12, sword.getDamage());
        // The display name drops the colour code from the custom name.
        assertEquals("Loot", box.displayName());
        assertEquals("Diamond Sword", sword.displayName());
        // With no custom name, the name comes from the words of the item id's path.
        assertEquals("Foo Bar", new ItemSpec("minecraft:foo_bar").itemDisplayName());
        assertTrue(sword.isDamageable() && !box.isDamageable());
        assertTrue(box.holdsContainer() && !sword.holdsContainer());
        assertEquals(inventory, ConfigSerializer.GSON.fromJson(ConfigSerializer.GSON.toJson(inventory), ItemInventory.class));
        // A slot key that is not a number is refused.
        assertThrows(JsonParseException.class, () -> ConfigSerializer.GSON.fromJson("{\"x\":{}}", ItemInventory.class));

        // Dropping pearls on pearls fills the stack up to the item's limit; onto another item they swap.
        List<ItemSpec> slots = box.containerContents();
        assertEquals(27, slots.size());
        ItemSpec more = new ItemSpec("minecraft:ender_pearl");
        more.setCount(10);
        slots.set(2, more);
        // Dropping 10 pearls on 10 pearls fills that stack to 16 and leaves 4 where they came
        // from.
        ItemSpec.drop(slots, 2, 1);
        assertEquals(16, slots.get(1).getCount());
        assertEquals(4, slots.get(2).getCount());
        slots.set(0, sword);
        // Dropping the pearls onto the sword swaps the two slots.
        ItemSpec.drop(slots, 2, 0);
        assertEquals(sword, slots.get(2));
        box.setContainerContents(Arrays.asList(null, null, null));
        // Three nulls are padded out to the full 27 slots.
        assertEquals(Arrays.asList(new ItemSpec[27]), box.containerContents());

        // Enchantments come with a world.
        assertNull(ItemSpec.enchantmentRegistry());
        // Without a world there is no registry and no applicable enchantment, yet the name is
        // still built from the id.
        assertTrue(sword.applicableEnchantments().isEmpty());
        assertEquals("Sharpness", ItemSpec.enchantmentDisplayName("minecraft:sharpness"));
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        // A new level stands in only for the try block; the finally block puts the old one back
        // even when an assertion fails.
        client.level = new ClientLevel();
        try {
            // No reason is given for the sword, while the box gets a reason text.
            assertNull(sword.enchantmentUnavailableReason());
            assertFalse(box.enchantmentUnavailableReason().isEmpty());
        } finally {
            client.level = level;
        }
    }
}
