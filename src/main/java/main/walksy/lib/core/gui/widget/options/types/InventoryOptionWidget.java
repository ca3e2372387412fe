package main.walksy.lib.core.gui.widget.options.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.core.config.serialization.ConfigSerializer;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.SlotCursor;
import main.walksy.lib.core.gui.widget.options.control.TrashSlot;
import main.walksy.lib.core.gui.widget.options.popover.CataloguePickerPopover;
import main.walksy.lib.core.gui.widget.options.popover.ItemEditorPopover;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.ItemModels;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.input.MouseButtonEvent;

/**
 * An inventory row: the slot grid of an item inventory. A filled slot opens the item editor, an
 * empty one the item picker; stacks can be dragged, split and thrown away.
 *
 * <p>Slots follow the player inventory's numbering: 0-8 the hotbar, 9-35 the three main rows,
 * 36-39 the armour (feet, legs, chest, head) and 40 the off hand. The grid sits in a band under
 * the label: the hotbar on top with the trash beside it, then the main rows, then the armour and
 * the off hand.
 */
public class InventoryOptionWidget extends OptionRowWidget<ItemInventory> {

    private static final int SLOTS = 41;
    private static final int COLUMNS = 9;
    private static final int FIRST_ARMOUR = 36;
    private static final int OFF_HAND = 40;
    /** Names of the armour slots 36-39 and the off hand, 40. */
    private static final String[] EQUIPMENT_NAMES = {"Feet", "Legs", "Chest", "Head", "Off Hand"};

    /** Slot geometry as the item editor's container grid, in UI pixels; narrow rows shrink the slots. */
    private static final float SLOT_SIZE = 18f, SLOT_GAP = 2f, SLOT_RADIUS = 3f, TRASH_GAP = 6f;
    /** Extra space between the grid's three parts, and around the band. */
    private static final float PART_GAP = 4f, BAND_TOP_GAP = 2f, BAND_BOTTOM_GAP = 6f;
    /** Pointer travel before a pressed stack starts to drag. */
    private static final float DRAG_SLOP = 3f;
    private static final float GHOST_SIZE = 16f;
    private static final float COUNT_SIZE = 8f;

    /** The item editor's own panel, catalogue and NBT layers: the panel host's, then two above it. */
    private static final int EDITOR_LAYER = PopoverHost.PANEL_LAYER, PICKER_LAYER = EDITOR_LAYER + 10,
            NBT_LAYER = EDITOR_LAYER + 20;
    private static final AtomicLong FADE_KEYS = new AtomicLong(7_471_104L);

    /** Every slot takes any item, up to a full stack of what it holds. */
    private static final SlotCursor.Rules RULES = new SlotCursor.Rules() {
        @Override
        public boolean accepts(int slot, ItemSpec dragged) {
            return true;
        }

        @Override
        public int limit(int slot, ItemSpec occupant) {
            return occupant.maxStackSize();
        }
    };

    private final SlotCursor cursor = new SlotCursor();
    private final TrashSlot trash = new TrashSlot();
    private final long editorFadeKeys = FADE_KEYS.addAndGet(32L) - 31L;

    /** Top-left of the grid as last drawn; hit tests use it. */
    private float gridX, gridY;
    private float mouseX, mouseY;
    /** The slot a plain left press went down on, and whether it has since started to drag. */
    private int pressedSlot = -1;
    private boolean draggingStack;
    private double pressX, pressY;
    /** The slot whose popover is open, or -1; its item is left to the popover's handoff. */
    private int openSlot = -1;

    public InventoryOptionWidget(Option<ItemInventory> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    /** The display name of inventory slot {@code slot}, or null when it has none. */
    public static String slotName(int slot) {
        return slot >= FIRST_ARMOUR && slot <= OFF_HAND ? EQUIPMENT_NAMES[slot - FIRST_ARMOUR] : null;
    }

    /** The items that may go into inventory slot {@code slot}: every item but air, each with its model. */
    public static CataloguePickerPopover.Entries entriesFor(int slot) {
        ListEntries items = ListEntries.items();
        return new CataloguePickerPopover.Entries() {
            @Override
            public List<String> values() {
                return items.values().stream().filter(id -> !id.equals("minecraft:air")).toList();
            }

            @Override
            public String label(String value) {
                return items.label(value);
            }

            @Override
            public String itemId(String value) {
                return value;
            }
        };
    }

    /** The clear glass a slot's popover grows from. */
    public static GlassStyle clearOriginStyle(int panelLayer, float uiScale) {
        return PopoverHost.surfaceStyle().tint(Theme.get().cardFill(), 0f).layer(panelLayer).scaled(uiScale);
    }

    // ---- Value --------------------------------------------------------------

    private Map<Integer, ItemSpec> stored() {
        ItemInventory inventory = option.getValue();
        return inventory == null ? Map.of() : inventory.slots();
    }

    /** The slots as a list of {@link #SLOTS}, null for an empty slot. */
    private List<ItemSpec> slotList() {
        List<ItemSpec> slots = new ArrayList<>(SLOTS);
        Map<Integer, ItemSpec> stored = stored();
        for (int i = 0; i < SLOTS; i++) slots.add(stored.get(i));
        return slots;
    }

    private void commit(List<ItemSpec> slots) {
        Map<Integer, ItemSpec> filled = new HashMap<>();
        for (int i = 0; i < slots.size(); i++) if (slots.get(i) != null) filled.put(i, slots.get(i));
        option.setValue(new ItemInventory(filled));
    }

    /** Puts {@code item} in {@code slot}, or empties it for null. */
    private void write(int slot, ItemSpec item) {
        List<ItemSpec> slots = slotList();
        slots.set(slot, item);
        commit(slots);
    }

    /**
     * Applies an edit to a copy of the item in {@code slot} and stores the copy, so the stored
     * value (which may be the default itself) is never changed in place.
     */
    private void edit(int slot, Consumer<ItemSpec> mutation) {
        ItemSpec current = stored().get(slot);
        if (current == null) return;
        ItemSpec copy = copy(current);
        mutation.accept(copy);
        write(slot, copy);
    }

    /** A copy of {@code item}, nested contents included. */
    private static ItemSpec copy(ItemSpec item) {
        return ConfigSerializer.GSON.fromJson(ConfigSerializer.GSON.toJsonTree(item), ItemSpec.class);
    }

    // ---- Layout -------------------------------------------------------------

    /**
     * Distance between slot origins: the item editor's slot and gap, shrunk when the row is too
     * narrow for nine columns and the trash beside them.
     */
    private float stride() {
        float room = getWidth() - 2f * PADDING * uiScale - TRASH_GAP * uiScale + SLOT_GAP * uiScale;
        return Math.min((SLOT_SIZE + SLOT_GAP) * uiScale, room / (COLUMNS + 1));
    }

    private float slotSize() {
        return stride() - SLOT_GAP * uiScale;
    }

    private float gridHeight() {
        return 5 * stride() - SLOT_GAP * uiScale + 2 * PART_GAP * uiScale;
    }

    @Override
    protected float extraBandHeight() {
        return BAND_TOP_GAP * uiScale + gridHeight() + BAND_BOTTOM_GAP * uiScale;
    }

    /** The grid fades at its middle, so it still draws while the label has scrolled out. */
    @Override
    protected float controlFadeY() {
        return extraBandTop() + extraBandHeight() / 2f;
    }

    /** Top-left of {@code slot}: the hotbar, the main rows, then head to feet and the off hand. */
    private float slotX(int slot) {
        int column = slot >= FIRST_ARMOUR ? (slot == OFF_HAND ? 5 : OFF_HAND - 1 - slot) : slot % COLUMNS;
        return gridX + column * stride();
    }

    private float slotY(int slot) {
        float part = PART_GAP * uiScale;
        if (slot < COLUMNS) return gridY;
        if (slot >= FIRST_ARMOUR) return gridY + 4 * stride() + 2 * part;
        return gridY + (slot / COLUMNS) * stride() + part;
    }

    private int slotAt(double x, double y) {
        float size = slotSize();
        for (int slot = 0; slot < SLOTS; slot++) {
            float sx = slotX(slot), sy = slotY(slot);
            if (x >= sx && x < sx + size && y >= sy && y < sy + size) return slot;
        }
        return -1;
    }

    private LiquidRect slotRect(int slot) {
        return new LiquidRect(slotX(slot), slotY(slot), slotSize(), slotSize(), SLOT_RADIUS * uiScale);
    }

    // ---- Drawing ------------------------------------------------------------

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        gridX = getX() + PADDING * uiScale;
        gridY = extraBandTop() + BAND_TOP_GAP * uiScale;
        float dim = 0.4f + 0.6f * availability();
        List<ItemSpec> slots = slotList();
        cursor.validate(slots);
        boolean hoverable = available && !PopoverHost.anyOpen() && !coveredByOverlay(mouseX, mouseY);
        int hoveredSlot = hoverable ? slotAt(mouseX, mouseY) : -1;
        WLRenderSystem.cursors().requestIf(hoveredSlot >= 0, Cursors.Cursor.POINTER);
        float size = slotSize();
        for (int slot = 0; slot < SLOTS; slot++) {
            float sx = slotX(slot), sy = slotY(slot);
            float a = bandAlphaAt(sy + size / 2f) * dim;
            if (a <= 0.004f) continue;
            boolean lit = slot == hoveredSlot || cursor.spreadsOver(slot);
            int fill = ColorUtils.withAlpha(lit ? Theme.get().accent() : Theme.get().separator(), a * (lit ? 0.35f : 0.6f));
            graphics.fillRoundedGradient(sx, sy, sx + size, sy + size, fill, fill, fill, fill, SLOT_RADIUS * uiScale);
            ItemSpec shown = cursor.shown(slot, slots.get(slot));
            // The dragged stack's own slot and the slot whose popover is open leave their item to
            // the ghost and to the popover's handoff.
            if (shown == null || slot == openSlot || draggingStack && slot == pressedSlot) continue;
            extractStack(graphics, shown, sx + uiScale, sy + uiScale, size - 2f * uiScale, a);
        }
        float hotbarY = slotY(0);
        trash.layout(gridX + COLUMNS * stride() - SLOT_GAP * uiScale + TRASH_GAP * uiScale, hotbarY, size);
        boolean armed = cursor.holding() || draggingStack;
        boolean overTrash = hoverable && trash.contains(mouseX, mouseY);
        trash.extract(graphics, SLOT_RADIUS * uiScale, Math.max(1f, (overTrash && armed ? 1.5f : 1f) * uiScale),
                overTrash, armed, bandAlphaAt(hotbarY + size / 2f) * dim, dt);

        float ghost = GHOST_SIZE * uiScale;
        ItemSpec carried = draggingStack ? slots.get(pressedSlot) : cursor.carried(slots);
        if (carried != null) {
            extractStack(graphics, carried, mouseX - ghost / 2f, mouseY - ghost / 2f, ghost, alpha * (draggingStack ? 0.85f : 1f));
        }
    }

    /** The item's model with its count in the corner when above one. */
    private void extractStack(WLGraphics2D graphics, ItemSpec item, float x, float y, float size, float alpha) {
        ItemModels.extractOrFallback(graphics, item, x, y, size, ctx.cardLayer(), alpha);
        if (item.getCount() <= 1) return;
        String count = String.valueOf(item.getCount());
        float textSize = COUNT_SIZE * uiScale;
        Fonts.SFPRO_DISPLAY.extract(graphics, count, x + size - Fonts.SFPRO_DISPLAY.width(count, textSize),
                Fonts.SFPRO_DISPLAY.topForBaseline(y + size, textSize), textSize,
                ColorUtils.withAlpha(Theme.get().label(), alpha));
    }

    // ---- Input --------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 && event.button() != 1) return false;
        if (!isInteractive() || coveredByOverlay(event.x(), event.y())) return false;
        int slot = slotAt(event.x(), event.y());
        // With a stack carried, a press goes to the trash, starts placing it, or puts it back.
        if (cursor.holding()) {
            if (trash.contains(event.x(), event.y())) {
                List<ItemSpec> changed = cursor.discard(slotList());
                if (changed != null) commit(changed);
                return true;
            }
            if (slot >= 0) {
                cursor.press(event.button(), slot);
                return true;
            }
            cursor.cancel();
            return false;
        }
        if (slot < 0) return false;
        if (event.button() == 1) {
            cursor.pickHalf(slotList(), slot);
            return true;
        }
        pressedSlot = slot;
        draggingStack = false;
        pressX = event.x();
        pressY = event.y();
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (cursor.pressing()) {
            cursor.dragOver(slotList(), slotAt(event.x(), event.y()), RULES);
            return true;
        }
        if (pressedSlot < 0) return false;
        if (!draggingStack) {
            // A stack starts to drag once the pointer leaves the slop, and never from an empty slot.
            double slop = DRAG_SLOP * uiScale;
            if (Math.abs(event.x() - pressX) < slop && Math.abs(event.y() - pressY) < slop) return true;
            if (stored().get(pressedSlot) == null) return true;
            draggingStack = true;
        }
        WLRenderSystem.cursors().request(Cursors.Cursor.MOVE);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (cursor.pressing()) {
            List<ItemSpec> changed = cursor.release(slotList(), RULES);
            if (changed != null) commit(changed);
            return true;
        }
        if (pressedSlot < 0) return false;
        int from = pressedSlot;
        boolean dragged = draggingStack;
        pressedSlot = -1;
        draggingStack = false;
        int target = slotAt(event.x(), event.y());
        if (dragged) {
            if (trash.contains(event.x(), event.y())) write(from, null);
            else if (target >= 0 && target != from) drop(from, target);
        } else if (target == from) {
            open(from);
        }
        return true;
    }

    /** Drops the stack in {@code from} on {@code to}: it moves, merges or swaps as {@link ItemSpec#drop} does. */
    private void drop(int from, int to) {
        // ItemSpec.drop changes the stacks it merges, so it works on copies, never on the stored items.
        List<ItemSpec> slots = slotList();
        slots.replaceAll(item -> item == null ? null : copy(item));
        ItemSpec.drop(slots, from, to);
        commit(slots);
    }

    /** Opens the item editor on a filled slot, or the item picker on an empty one, grown from the slot. */
    private void open(int slot) {
        PopoverHost.PopoverContent content;
        if (stored().get(slot) == null) {
            String name = slotName(slot);
            content = new CataloguePickerPopover("Add to " + (name == null ? "Slot " + (slot + 1) : name),
                    entriesFor(slot), value -> false, itemId -> write(slot, new ItemSpec(itemId)), true,
                    this::closePopover, () -> release(slot), () -> clearOriginStyle(EDITOR_LAYER, uiScale), uiScale,
                    EDITOR_LAYER);
        } else {
            content = new ItemEditorPopover(() -> stored().get(slot), mutation -> edit(slot, mutation),
                    () -> write(slot, null), this::closePopover, () -> release(slot),
                    () -> clearOriginStyle(EDITOR_LAYER, uiScale), slot, uiScale, editorFadeKeys,
                    EDITOR_LAYER, PICKER_LAYER, NBT_LAYER)
                    .withTriggerHandoff((graphics, fade) -> {
                        ItemSpec item = stored().get(slot);
                        if (item != null) {
                            extractStack(graphics, item, slotX(slot) + uiScale, slotY(slot) + uiScale,
                                    slotSize() - 2f * uiScale, fade);
                        }
                    });
        }
        if (openPopover(slotRect(slot), content)) openSlot = slot;
    }

    private void release(int slot) {
        if (openSlot == slot) openSlot = -1;
    }
}
