/*
 * Edits one inventory item in a popover. Each frame it reads the live ItemSpec through the spec
 * supplier and sends every change back as a mutation through the edit consumer, so it keeps no
 * copy of the item. extract draws a head, an action row and a scrolling body: properties card,
 * display name with palette, lore, enchantments, an optional container grid and an NBT button.
 * While drawing it records the geometry that the later mouse handlers use for hit tests, so input
 * relies on at least one frame having been drawn. Two nested PopoverHosts, one for catalogue
 * pickers and one for the NBT editor or slot sheets, are drawn first and get first claim on every
 * input event. Container slots open nested instances of this class that write back into the
 * parent's contents list.
 */
package main.walksy.lib.core.gui.widget.options.popover;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.PopoverStyle;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.control.SliderControl;
import main.walksy.lib.core.gui.widget.options.control.SlotCursor;
import main.walksy.lib.core.gui.widget.options.control.TextFieldControl;
import main.walksy.lib.core.gui.widget.options.control.ToggleControl;
import main.walksy.lib.core.gui.widget.options.control.TrashSlot;
import main.walksy.lib.core.gui.widget.options.types.InventoryOptionWidget;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.render.texture.ItemModels;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.LegacyText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

public final class ItemEditorPopover implements PopoverHost.PopoverContent {

    /**
     * Swatch clicks are deferred: paletteClicked arms this gate with a hit test and the insert
     * action, and mouseReleased hands the release point to it; the result of release counts as a
     * handled release.
     */
    private final PressGate paletteGate = new PressGate();

    /**
     * All sizes are in unscaled units and every use multiplies them by s(). ENTRY_STRIDE (16 + 4 =
     * 20) is the vertical step between lore or enchantment rows, so three lore lines take 60*s
     * before the final gap is trimmed.
     */
    private static final float WIDTH = 280, PAD = 14, MAX_BODY_HEIGHT = 250,
            ICON_SIZE = 28, ROW_H = 22, SECTION_GAP = 12, ENTRY_H = 16, ENTRY_GAP = 4,
            ENTRY_STRIDE = ENTRY_H + ENTRY_GAP, BUTTON_SIZE = 14, BUTTON_GAP = 6,
            SECTION_HEADER_GAP = 5, SWATCH_SIZE = 11, SWATCH_GAP = 2, CARD_RADIUS = 8;
    /**
     * One wheel notch moves scrollTarget by SCROLL_STEP*s, and the glide eases scrollY toward it
     * at SCROLL_GLIDE_SPEED. BODY_CLIP_LIFT lets the body scissor start 5*s above the body top.
     * SCROLLBAR_GRAB widens the thumb's hit area on each side.
     */
    private static final float SCROLL_STEP = 34, SCROLL_GLIDE_SPEED = 18, SCROLLBAR_W = 4,
            SCROLLBAR_GRAB = 4, SCROLLBAR_GAP = 5, BODY_CLIP_LIFT = 5;

    private static final float SECTION_LABEL_SIZE = Type.FOOTNOTE.size(), CAPTION_SIZE = Type.FOOTNOTE.size();
    private static final float ICON_RATIO = 0.42f;
    private static final int SECTIONS = 3;

    /**
     * Refraction thickness for the head pills; the Edit NBT pill uses half of it.
     */
    static final float SMALL_BUTTON_REFRACTION = 4f;
    /**
     * Metrics shared by the count and durability sliders in the properties card; extractRowLabel
     * and the enchantment labels use the same factor to centre their text.
     */
    private static final SliderControl.Metrics CARD_SLIDER =
            SliderControl.Metrics.row().withFieldCapHeight(0.59043f);

    /**
     * Draw layers derived in the constructor from panelLayer, in rising order: card, controls,
     * text fields, round buttons, then head pills on top.
     */
    private final int panelLayer, cardLayer, controlLayer, fieldLayer, buttonLayer, headPillLayer;
    /**
     * Top-left of the container grid, written by extractSections each frame. contentsSlotAt and
     * openContentsSlot read it, so slot hit tests use the position from the last drawn frame,
     * including the scroll offset.
     */
    private float contentsGridX, contentsGridY;

    /**
     * pickerHost shows the item and enchantment catalogue pickers; nbtHost shows the NBT editor
     * and the per-slot sheets of the container grid. Each gets its own panel layer, passed in by
     * the owner.
     */
    private final PopoverHost pickerHost, nbtHost;

    /**
     * May yield null; current() swaps in an air spec so that layout code can always call getters,
     * while currentOrNull passes the raw value to the NBT editor.
     */
    private final Supplier<ItemSpec> spec;
    /**
     * Receives a mutation and decides how to apply it; when null, edit() drops every change
     * silently.
     */
    private final Consumer<Consumer<ItemSpec>> edit;
    private final Runnable onRemove, requestClose, onClosedCallback;
    private final Supplier<GlassStyle> originStyle;
    private final int slot;
    private final String slotName;
    private final float uiScale;
    /**
     * Base fade key: the count slider, durability slider, toggle, card and name field use fixed
     * offsets from it (+10, +15, +20, +0, +30), while other controls draw fresh keys from
     * FadeKeys.
     */
    private final long fadeKeyBase;

    private final ToggleControl unbreakableToggle;
    private final TextFieldControl nameField;
    private final WLButton changeItemButton, removeItemButton, addLoreButton, addEnchantButton, editNbtButton;
    private final GlassStyle cardStyle;

    /**
     * Built on first use and set back to null by syncControls when the item id changes, because
     * their ranges come from the item's stack size and max damage.
     */
    private SliderControl durabilitySlider, countSlider;
    private String slidersItemId;

    /**
     * Kept index-aligned with the item's lore list by syncLoreControls: entry i edits and removes
     * line i.
     */
    private final List<TextFieldControl> loreFields = new ArrayList<>();
    private final List<WLButton> loreRemoveButtons = new ArrayList<>();
    /**
     * Keyed by enchantment id; syncEnchantControls adds entries for new ids and drops those for
     * ids the item no longer has.
     */
    private final Map<String, TextFieldControl> enchantLevelFields = new HashMap<>();
    private final Map<String, WLButton> enchantRemoveButtons = new HashMap<>();

    /**
     * scrollY is the drawn offset and scrollTarget the value the glide moves toward; extractBody
     * clamps both to [0, maxScroll()] each frame, because content can shrink between frames.
     */
    private float scrollY, scrollTarget;
    private final ScrollGlide glide = new ScrollGlide();
    private boolean draggingThumb;
    private float thumbGrabOffset;
    private SliderControl draggingSlider;
    /**
     * Panel and body geometry saved by the last extract, read by hit tests, scrollbar math and
     * openBeside's placement.
     */
    private int lastPanelX, lastPanelY, lastPanelW, lastPanelH;
    private float lastBodyTop, lastBodyHeight, lastThumbX;
    private float lastBodyClipTop, lastBodyClipBottom;

    /**
     * Button whose nested popover is open. extractTrigger settles it instead of drawing it, so the
     * popover's handoff drawing stands in for it. It is cleared each frame once both hosts are
     * closed.
     */
    private WLButton activeTrigger;

    /**
     * Index of the container slot whose sheet is open, or -1. activeContentsFade scales that
     * slot's opacity and follows the sheet's handoff value through trackContentsHandoff.
     */
    private int activeContentsSlot = -1;
    private float activeContentsFade = 1f;

    /**
     * Every container slot accepts any dragged item, and a slot holds at most its occupant's max
     * stack size.
     */
    private static final SlotCursor.Rules CONTENTS_RULES = new SlotCursor.Rules() {
        @Override
        public boolean accepts(int slot, ItemSpec dragged) {
            return true;
        }

        @Override
        public int limit(int slot, ItemSpec occupant) {
            return occupant.maxStackSize();
        }
    };
    /**
     * contentsCursor handles carried stacks (right-click half pick, press and spread over slots,
     * discard in the trash). pressedContentsSlot and draggingContents handle the plain left-button
     * drag that moves a whole stack.
     */
    private final SlotCursor contentsCursor = new SlotCursor();
    private final TrashSlot contentsTrash = new TrashSlot();
    private float contentsMouseX, contentsMouseY;
    private int pressedContentsSlot = -1;
    private boolean draggingContents;
    /**
     * The press point is the origin for the 3*s drag slop; the drag point is where the ghost icon
     * is drawn.
     */
    private double contentsPressX, contentsPressY, contentsDragX, contentsDragY;

    /**
     * Last text field focused by a click; palette codes go there, or into the name field if none
     * was focused yet.
     */
    private TextFieldControl paletteTarget;
    private float paletteX, paletteY;

    /**
     * Drawer for the handoff animation toward this popover's trigger; handoffRides is true unless
     * withFixedTriggerHandoff set it.
     */
    private BiConsumer<WLGraphics2D, Float> triggerHandoff;

    private boolean handoffRides = true;

    // Picker rows are encoded as "<enchantment id>#<level>", one row per level up to the applicable ceiling.
    private final CataloguePickerPopover.Entries enchantEntries = new CataloguePickerPopover.Entries() {
        // Cache key is the item id joined with the enchantment map's string form, so the row list
        // is rebuilt only when the item or its enchantments change.
        private String key;
        private List<String> cached = List.of();

        @Override
        public List<String> values() {
            // For each applicable enchantment, one row per level from 1 to the larger of its max
            // level (at least 1) and its applied level. Example: max 3 with level 5 applied gives
            // rows id#1 through id#5, so an over-max level stays listed and selectable.
            ItemSpec item = current();
            String signature = item.getItemId() + item.getEnchantments();
            if (signature.equals(key)) return cached;
            List<String> applicable = new ArrayList<>(item.applicableEnchantments());
            // Sorted by lower-cased display name in Locale.ROOT, so the order does not depend on
            // the system locale.
            applicable.sort(Comparator.comparing(id -> ItemSpec.enchantmentDisplayName(id).toLowerCase(Locale.ROOT)));
            List<String> rows = new ArrayList<>();
            for (String id : applicable) {
                int max = Math.max(1, ItemSpec.enchantmentMaxLevel(id));
                int applied = item.getEnchantmentLevel(id);
                int ceiling = Math.max(max, applied);
                for (int level = 1; level <= ceiling; level++) rows.add(id + LEVEL_SEP + level);
            }
            key = signature;
            // The cached list is immutable, so callers cannot change the cache they are handed.
            cached = List.copyOf(rows);
            return cached;
        }

        @Override
        public String label(String value) {
            // Shows the enchantment name followed by the row's level as a roman numeral.
            return ItemSpec.enchantmentDisplayName(enchantIdOf(value)) + " " + ItemSpec.romanLevel(enchantLevelOf(value));
        }

        @Override
        public String trailing(String value) {
            String id = enchantIdOf(value);
            // Marks rows whose level is above the enchantment's max level; other rows have no
            // trailing text.
            return enchantLevelOf(value) > ItemSpec.enchantmentMaxLevel(id) ? "beyond max" : null;
        }

        @Override
        public String emptyMessage() {
            // Text shown when no rows exist, supplied by the item itself.
            return current().enchantmentUnavailableReason();
        }
    };

    /**
     * Separator in picker rows; enchantIdOf and enchantLevelOf split at its last occurrence, so an
     * id that contains '#' still splits correctly.
     */
    private static final char LEVEL_SEP = '#';

    private static final int CONTAINER_COLUMNS = 9;
    /**
     * Container slot geometry; TRASH_GAP separates the grid's right edge from the trash slot.
     */
    private static final float SLOT_SIZE = 18, SLOT_GAP = 2, SLOT_RADIUS = 3, TRASH_GAP = 6;

    private PopoverStyle style;

    /**
     * panelLayer is this popover's own layer; pickerPanelLayer and nbtPanelLayer set where its
     * nested popovers draw. Nested slot editors are built with their own layers at +10 and +20
     * above their host's layer, so each level of nesting stacks above the one that opened it.
     */
    public ItemEditorPopover(
            Supplier<ItemSpec> spec,
            Consumer<Consumer<ItemSpec>> edit,
            Runnable onRemove,
            Runnable requestClose,
            Runnable onClosedCallback,
            Supplier<GlassStyle> originStyle,
            int slot,
            float uiScale,
            long fadeKeyBase,
            int panelLayer,
            int pickerPanelLayer,
            int nbtPanelLayer
    ) {
        this.spec = spec;
        this.edit = edit;
        this.onRemove = onRemove;
        this.requestClose = requestClose;
        this.onClosedCallback = onClosedCallback;
        this.originStyle = originStyle;
        this.slot = slot;
        this.slotName = InventoryOptionWidget.slotName(slot);
        this.uiScale = uiScale;
        this.fadeKeyBase = fadeKeyBase;

        // Example: panelLayer 100 gives card 101, controls 102, fields 106, round buttons 107 and
        // head pills 108.
        int content = panelLayer + 1;
        this.panelLayer = panelLayer;
        this.cardLayer = content;
        this.controlLayer = content + 1;
        this.fieldLayer = content + 5;
        this.buttonLayer = content + 6;
        this.headPillLayer = content + 7;

        this.pickerHost = new PopoverHost(pickerPanelLayer);
        this.nbtHost = new PopoverHost(nbtPanelLayer);

        // Built once; extractPropertiesCard scales it and sets its opacity each frame.
        this.cardStyle = cardStyle().layer(cardLayer).fadeKey(fadeKeyBase);

        // The toggle reads the live unbreakable flag through its supplier, so it follows edits
        // made elsewhere, and writes through edit().
        this.unbreakableToggle = new ToggleControl(
                () -> current().isUnbreakable(), uiScale, fadeKeyBase + 20,
                v -> edit(s -> s.setUnbreakable(v)), controlLayer
        );
        // Seeded with the current custom name; the placeholder supplier shows the item's display
        // name while the field is empty. Length is capped at 128.
        this.nameField = new TextFieldControl(current().getCustomName(), text -> edit(s -> s.setCustomName(text)),
                () -> current().itemDisplayName(),
                SearchBar.defaultStyle().layer(fieldLayer).fadeKey(fadeKeyBase + 30),
                uiScale);
        this.nameField.setMaxLength(128);

        this.changeItemButton = new WLButton(0, 0, 1, 1, "Change Item", b -> openItemPicker());
        // Runs onRemove and then requestClose, each only if it was given.
        this.removeItemButton = new WLButton(0, 0, 1, 1, "Remove", b -> {
            if (this.onRemove != null) this.onRemove.run();
            if (this.requestClose != null) this.requestClose.run();
        });
        // The head pills sit on the top layer and each takes its own fade key from the shared
        // counter.
        for (WLButton button : new WLButton[] {changeItemButton, removeItemButton}) {
            button.style().layer(headPillLayer).fadeKey(FadeKeys.next()).refractionThickness(SMALL_BUTTON_REFRACTION);
        }

        // Appends an empty lore line; syncLoreControls creates its field on the next frame.
        this.addLoreButton = WLButton.icon(0, 0, 1, 1, b -> edit(s -> s.addLoreLine("")));
        this.addEnchantButton = WLButton.icon(0, 0, 1, 1, b -> openEnchantPicker());
        for (WLButton button : new WLButton[] {addLoreButton, addEnchantButton}) {
            button.style().layer(buttonLayer).fadeKey(FadeKeys.next());
        }

        this.editNbtButton = new WLButton(0, 0, 1, 1, "Edit NBT", b -> openNbtEditor());
        this.editNbtButton.style().layer(headPillLayer).fadeKey(FadeKeys.next()).refractionThickness(SMALL_BUTTON_REFRACTION / 2f);
    }

    /**
     * Static counter shared by every popover instance, so each control that draws a key gets a
     * distinct one; incrementAndGet keeps keys unique across threads.
     */
    private static final class FadeKeys {
        private static final AtomicLong COUNTER = new AtomicLong(1565501L);

        static long next() {
            return COUNTER.incrementAndGet();
        }
    }

    private ItemSpec current() {
        ItemSpec live = spec.get();
        // Never returns null, so callers need no null checks; edits still go through edit() even
        // when the air fallback is shown.
        return live == null ? new ItemSpec("minecraft:air") : live;
    }

    private void edit(Consumer<ItemSpec> mutation) {
        // A null edit consumer makes this a no-op.
        if (edit != null) edit.accept(mutation);
    }

    private float s() {
        return uiScale;
    }

    private boolean showsDurability() {
        return current().isDamageable();
    }

    private boolean showsUnbreakable() {
        return current().isDamageable();
    }

    private boolean showsCount() {
        // The count row appears only for stackable items, whose max stack size is above 1.
        return current().maxStackSize() > 1;
    }

    /**
     * Example: a damageable item with stack size 1 gives 2 rows (durability, unbreakable); a
     * stackable, undamageable item gives 1 row (count).
     */
    private int propertyRowCount() {
        return (showsCount() ? 1 : 0) + (showsDurability() ? 1 : 0)
                + (showsUnbreakable() ? 1 : 0);
    }

    /**
     * Returned as float so it can be multiplied directly into the height math.
     */
    private float loreCount() {
        return current().getLore().size();
    }

    private float enchantCount() {
        return current().getEnchantments().size();
    }

    private boolean showsContents() {
        return current().holdsContainer();
    }

    private int containerRows() {
        return 3;
    }

    /**
     * Three rows of slots with two gaps: 3*18*s + 2*2*s, which is 58 at s = 1.
     */
    private float containerGridHeight() {
        float s = s();
        return containerRows() * SLOT_SIZE * s + (containerRows() - 1) * SLOT_GAP * s;
    }

    private float containerSectionHeight() {
        return sectionLabelHeight() + containerGridHeight();
    }

    /**
     * Draws the grid inside the popover stratum of panelLayer and marks queued text as popover
     * text; the finally block ends the stratum and marks the text even if drawing throws, so begin
     * and end stay paired.
     */
    private float extractContentsSection(WLGraphics2D graphics, float x0, float x1, float y,
                                         int mouseX, int mouseY, float dtSeconds, float alpha) {
        TextQueueMark textMark = WLRenderSystem.textMark();
        WLRenderSystem.contentStratum().beginPopover(panelLayer);
        try {
            return extractContentsGrid(graphics, x0, y, mouseX, mouseY, dtSeconds, alpha);
        } finally {
            WLRenderSystem.contentStratum().endPopover();
            WLRenderSystem.markPopoverText(textMark);
        }
    }

    private float extractContentsGrid(WLGraphics2D graphics, float x0, float y,
                                      int mouseX, int mouseY, float dtSeconds, float alpha) {
        float s = s();
        float cursorY = extractSectionLabel(graphics, "Contents", x0, y, alpha);

        java.util.List<ItemSpec> contents = current().containerContents();
        // The cursor checks itself against the live contents before any slot is drawn from it.
        contentsCursor.validate(contents);
        float slot = SLOT_SIZE * s;
        float gap = SLOT_GAP * s;
        for (int index = 0; index < 27; index++) {
            // Row-major layout: index 10 gives column 1 and row 1, so sx = x0 + 20*s and sy =
            // cursorY + 20*s.
            float sx = x0 + (index % CONTAINER_COLUMNS) * (slot + gap);
            float sy = cursorY + (index / CONTAINER_COLUMNS) * (slot + gap);
            boolean active = index == activeContentsSlot;
            // Only the slot whose sheet is open fades, following the sheet's handoff; nearly
            // invisible slots are skipped.
            float showing = active ? alpha * Mth.clamp(activeContentsFade, 0f, 1f) : alpha;
            if (showing <= 0.004f) continue;
            // Hover is suppressed while any nested popover is open and for the active slot. A slot
            // also counts as hovered when the cursor's press-and-spread covers it.
            boolean hovered = !active && !nbtHost.isOpen() && !pickerHost.isOpen() &&
                    (mouseX >= sx && mouseX < sx + slot && mouseY >= sy && mouseY < sy + slot
                            || contentsCursor.spreadsOver(index));
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            int fill = ColorUtils.withAlpha(hovered ? style().accent() : style().separator(), showing * (hovered ? 0.35f : 0.6f));
            graphics.fillRoundedGradient(sx, sy, sx + slot, sy + slot, fill, fill, fill, fill, SLOT_RADIUS * s);

            // The cursor may show a preview stack in place of the stored one. The source slot of a
            // whole-stack drag is left empty, because extractContentsDragGhost draws that item at
            // the pointer.
            ItemSpec inner = contentsCursor.shown(index, contents.get(index));
            if (inner != null && !(draggingContents && index == pressedContentsSlot)) {
                ItemModels.extractFaded(graphics, inner, sx + 1f * s, sy + 1f * s,
                        slot - 2f * s, cardLayer, showing);
            }
        }
        // The trash sits right of the grid, level with its last row: x = x0 + 9*20*s - 2*s + 6*s,
        // which is x0 + 184 at s = 1.
        contentsTrash.layout(x0 + CONTAINER_COLUMNS * (slot + gap) - gap + TRASH_GAP * s,
                cursorY + (containerRows() - 1) * (slot + gap), slot);
        boolean armed = contentsTrashArmed();
        boolean trashHovered = !nbtHost.isOpen() && !pickerHost.isOpen() && overContentsTrash(mouseX, mouseY);
        // The trash's width argument becomes 1.5*s (at least 1) only while it is hovered and
        // armed.
        contentsTrash.extract(graphics, SLOT_RADIUS * s, Math.max(1f, (trashHovered && armed ? 1.5f : 1f) * s),
                trashHovered, armed, alpha, dtSeconds);

        // Returns the grid's bottom edge; extractSections subtracts the grid height from it to get
        // contentsGridY.
        return cursorY + containerGridHeight();
    }

    /**
     * Drawn at 16*s, centred on the pointer at 85% opacity, after extractBody has lifted the
     * scissor, so it can leave the body area.
     */
    private void extractContentsDragGhost(WLGraphics2D graphics, float alpha) {
        if (!draggingContents || pressedContentsSlot < 0 || !showsContents()) return;
        ItemSpec spec = current().containerContents().get(pressedContentsSlot);
        if (spec == null) return;
        float size = 16f * s();
        ItemModels.extractFaded(graphics, spec, (float) contentsDragX - size / 2f, (float) contentsDragY - size / 2f,
                size, cardLayer, alpha * 0.85f);
    }

    private void extractContentsCarried(WLGraphics2D graphics, float alpha) {
        if (!showsContents()) return;
        // The cursor's carried stack follows the pointer position stored by extract.
        ItemSpec carried = contentsCursor.carried(current().containerContents());
        if (carried == null) return;
        float size = 16f * s();
        ItemModels.extractFaded(graphics, carried, contentsMouseX - size / 2f, contentsMouseY - size / 2f, size, cardLayer, alpha);
    }

    private boolean contentsTrashArmed() {
        // Armed while the cursor holds a stack or a whole-stack drag is under way.
        return contentsCursor.holding() || (draggingContents && pressedContentsSlot >= 0);
    }

    private boolean overContentsTrash(double x, double y) {
        // Hits count only within the visible body band, so a trash slot scrolled out of view
        // cannot be hit.
        return showsContents() && y >= lastBodyTop && y < lastBodyClipBottom && contentsTrash.contains(x, y);
    }

    private void commitContents(java.util.List<ItemSpec> contents) {
        edit(owner -> owner.setContainerContents(contents));
    }

    private void dropContents(int from, int to) {
        // Takes the contents list from the item being edited, lets ItemSpec.drop rearrange it
        // between the two slots, and sets it back.
        edit(owner -> {
            java.util.List<ItemSpec> contents = owner.containerContents();
            ItemSpec.drop(contents, from, to);
            owner.setContainerContents(contents);
        });
    }

    /**
     * Hit test over the 27 slots using the grid origin from the last frame; returns -1 when the
     * item shows no container or the point falls in a gap.
     */
    private int contentsSlotAt(double x, double y) {
        if (!showsContents() || y < lastBodyTop || y >= lastBodyClipBottom) return -1;
        float s = s();
        float stride = (SLOT_SIZE + SLOT_GAP) * s;
        float slot = SLOT_SIZE * s;
        for (int index = 0; index < 27; index++) {
            float sx = contentsGridX + (index % CONTAINER_COLUMNS) * stride;
            float sy = contentsGridY + (index / CONTAINER_COLUMNS) * stride;
            if (x >= sx && x < sx + slot && y >= sy && y < sy + slot) return index;
        }
        return -1;
    }

    /**
     * An empty slot opens a catalogue picker and a filled slot opens a nested editor, both in
     * nbtHost and anchored to the slot's rectangle. activeTrigger is cleared because no button
     * stands for the slot; the slot's fade takes that role instead.
     */
    private void openContentsSlot(int index) {
        if (activeContentsSlot == index) return;
        ItemSpec existing = current().containerContents().get(index);
        PopoverHost.PopoverContent sheet = existing == null
                ? contentsSlotPicker(index)
                : contentsSlotEditor(index, existing);
        float s = s();
        float stride = (SLOT_SIZE + SLOT_GAP) * s, slot = SLOT_SIZE * s;
        LiquidRect anchor = new LiquidRect(contentsGridX + (index % CONTAINER_COLUMNS) * stride,
                contentsGridY + (index / CONTAINER_COLUMNS) * stride, slot, slot, SLOT_RADIUS * s);
        activeTrigger = null;
        activeContentsSlot = index;
        activeContentsFade = 1f;
        openBeside(nbtHost, sheet, anchor, true);
    }

    private PopoverHost.PopoverContent contentsSlotPicker(int index) {
        // No row is shown as selected; choosing one writes a fresh one-item spec into the slot,
        // and closing the picker releases the slot's highlight.
        return new CataloguePickerPopover("Add to Slot " + (index + 1), InventoryOptionWidget.entriesFor(9),
                value -> false, itemId -> writeContentsSlot(index, new ItemSpec(itemId)), true,
                nbtHost::close, () -> releaseContentsSlot(index),
                () -> InventoryOptionWidget.clearOriginStyle(nbtHost.panelLayer(), uiScale), uiScale,
                nbtHost.panelLayer())
                .withFixedTriggerHandoff((g, handoff) -> trackContentsHandoff(index, handoff));
    }

    private PopoverHost.PopoverContent contentsSlotEditor(int index, ItemSpec working) {
        // The nested editor edits the slot's existing spec in place; after every mutation the
        // whole slot is written back to the parent through writeContentsSlot. Its Remove writes
        // null to the slot and closes the sheet.
        return new ItemEditorPopover(
                () -> working,
                mutation -> { mutation.accept(working); writeContentsSlot(index, working); },
                () -> { writeContentsSlot(index, null); nbtHost.close(); },
                nbtHost::close, () -> releaseContentsSlot(index),
                () -> InventoryOptionWidget.clearOriginStyle(nbtHost.panelLayer(), uiScale), index,
                uiScale, FadeKeys.COUNTER.addAndGet(31) - 30, nbtHost.panelLayer(),
                nbtHost.panelLayer() + 10, nbtHost.panelLayer() + 20
        ).withFixedTriggerHandoff((g, handoff) -> trackContentsHandoff(index, handoff));
    }

    private void releaseContentsSlot(int index) {
        // Clears only if this slot is still the active one, so a late close of an older sheet
        // cannot reset a newer slot's state.
        if (activeContentsSlot == index) {
            activeContentsSlot = -1;
            activeContentsFade = 1f;
        }
    }

    private void trackContentsHandoff(int index, float handoff) {
        if (activeContentsSlot == index) activeContentsFade = Mth.clamp(handoff, 0f, 1f);
    }

    private void writeContentsSlot(int index, ItemSpec value) {
        // Takes the contents list from the item, replaces one entry (null empties the slot) and
        // sets the list back through the owner's edit path.
        edit(owner -> {
            java.util.List<ItemSpec> contents = owner.containerContents();
            contents.set(index, value);
            owner.setContainerContents(contents);
        });
    }

    /**
     * Adds up the body in the same order as extractSections: properties card, name and palette,
     * lore, enchantments, optional grid, then the NBT button. maxScroll and the thumb size depend
     * on it, so a new section must be added here too. Example: two property rows at s = 1 start
     * the total at 2*22 + 12 = 56.
     */
    private float bodyContentHeight() {
        float s = s();
        int rows = propertyRowCount();
        float h = rows == 0 ? 0 : rows * ROW_H * s + SECTION_GAP * s;
        h += sectionLabelHeight() + ENTRY_H * s + ENTRY_GAP * s + 13 * s;
        h += SECTION_GAP * s + sectionHeaderHeight() + (loreCount() == 0 ? captionHeight() : loreCount() * ENTRY_STRIDE * s);
        h += SECTION_GAP * s + sectionHeaderHeight() + (enchantCount() == 0 ? captionHeight() : enchantCount() * ENTRY_STRIDE * s);
        if (showsContents()) h += SECTION_GAP * s + containerSectionHeight();
        h += SECTION_GAP * s + ENTRY_H * s;
        return h + ENTRY_GAP * s;
    }

    private float sectionLabelHeight() {
        return (SECTION_LABEL_SIZE + 6f) * s();
    }

    private float sectionHeaderHeight() {
        // The header is as tall as the taller of the label and a 14*s button, plus a 5*s gap
        // below.
        return Math.max(sectionLabelHeight(), BUTTON_SIZE * s()) + SECTION_HEADER_GAP * s();
    }

    private float captionHeight() {
        return (CAPTION_SIZE + 6f) * s();
    }

    private float headHeight() {
        return 58f * s();
    }

    @Override
    public int preferredWidth() {
        return Math.round(WIDTH * s());
    }

    @Override
    public int preferredHeight() {
        // The body is capped at 250*s and scrolls beyond that; at s = 1 the panel is at most 14 +
        // 58 + 250 + 14 = 336 tall.
        float body = Math.min(MAX_BODY_HEIGHT * s(), bodyContentHeight());
        return (int) Math.ceil(PAD * s() + headHeight() + body + PAD * s());
    }

    @Override
    public boolean growFromTop() {
        return true;
    }

    @Override
    public GlassStyle originStyle() {
        // Null when no origin style supplier was given.
        return originStyle == null ? null : originStyle.get();
    }

    @Override
    public boolean bridged() {
        return false;
    }

    @Override
    public float lensScale() {
        return 0.6f;
    }

    @Override
    public void onClosed() {
        if (onClosedCallback != null) onClosedCallback.run();
    }

    /**
     * Sets the handoff drawer and keeps handoffRides true.
     */
    public ItemEditorPopover withTriggerHandoff(BiConsumer<WLGraphics2D, Float> drawer) {
        this.triggerHandoff = drawer;
        return this;
    }

    /**
     * Same as withTriggerHandoff but sets handoffRides to false; the container slot sheets are
     * built this way.
     */
    public ItemEditorPopover withFixedTriggerHandoff(BiConsumer<WLGraphics2D, Float> drawer) {
        this.triggerHandoff = drawer;
        this.handoffRides = false;
        return this;
    }

    @Override
    public boolean handoffRides() {
        return handoffRides;
    }

    @Override
    public boolean hasTriggerHandoff() {
        return triggerHandoff != null;
    }

    @Override
    public void extractTriggerHandoff(WLGraphics2D graphics, float handoff) {
        if (triggerHandoff != null) triggerHandoff.accept(graphics, handoff);
    }

    @Override
    public void onCloseBegan() {
        pickerHost.close();
        nbtHost.close();
    }

    @Override
    public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                           int mouseX, int mouseY, float delta, float reveal) {
        this.lastPanelX = panelX;
        this.lastPanelY = panelY;
        this.contentsMouseX = mouseX;
        this.contentsMouseY = mouseY;
        this.lastPanelW = panelW;
        this.lastPanelH = panelH;
        float s = s();
        Matrix3x2fStack pose = graphics.pose();
        float cx = panelX + panelW / 2f;
        float dtSeconds = delta / 20f;
        syncControls();

        // Nested hosts are drawn before the closed-state check, so a host that closed this frame
        // resets the trigger and slot state in the same frame.
        extractNestedHost(graphics, pickerHost, mouseX, mouseY, delta);
        extractNestedHost(graphics, nbtHost, mouseX, mouseY, delta);

        if (!pickerHost.isOpen() && !nbtHost.isOpen()) {
            activeTrigger = null;
            activeContentsSlot = -1;
            activeContentsFade = 1f;
        }

        float headTop = panelY + PAD * s;
        // Head, actions and body reveal in a stagger of SECTIONS (3) steps. Each enter returns the
        // section's alpha and must be paired with exit so the pose stack stays balanced.
        float a = Materialize.enter(pose, Materialize.stagger(reveal, 0, SECTIONS), cx, headTop + ICON_SIZE * s / 2f, s);
        extractHead(graphics, panelX, headTop, panelW, a);
        Materialize.exit(pose);

        float actionsY = headTop + 34 * s;
        a = Materialize.enter(pose, Materialize.stagger(reveal, 1, SECTIONS), cx, actionsY + ENTRY_H * s / 2f, s);
        extractActions(graphics, panelX, actionsY, panelW, mouseX, mouseY, delta, a);
        Materialize.exit(pose);

        extractBody(graphics, panelX, panelY, panelW, panelH, mouseX, mouseY, delta, dtSeconds,
                Materialize.stagger(reveal, 2, SECTIONS));
    }

    /**
     * Lifts the current scissor while a nested host draws, since nested popovers sit beside this
     * panel and would be clipped, then restores the saved rectangle if there was one.
     */
    private void extractNestedHost(WLGraphics2D graphics, PopoverHost host,
                                   int mouseX, int mouseY, float delta) {
        WLRect outer = graphics.scissor();
        graphics.disableScissor();
        host.extract(graphics, mouseX, mouseY, delta);
        if (outer != null) {
            graphics.enableScissor(outer.left(), outer.top(), outer.left() + outer.width(), outer.top() + outer.height());
        }
    }

    private void extractHead(WLGraphics2D graphics, int panelX, float top, int panelW, float alpha) {
        float s = s();
        ItemSpec item = current();
        float iconSize = ICON_SIZE * s;
        float x0 = panelX + PAD * s;

        // The icon well is the theme shadow colour at 22%, further scaled by the section alpha.
        int well = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().shadowColor(), 0.22f), alpha);
        graphics.fillRoundedGradient(x0, top, x0 + iconSize, top + iconSize, well, well, well, well, 6 * s);
        ItemModels.extractOrFallback(graphics, item, x0 + 3 * s, top + 3 * s, iconSize - 6 * s, panelLayer, alpha);

        float textX = x0 + iconSize + 8 * s;
        float textRight = panelX + panelW - PAD * s;
        float titleSize = OptionRowWidget.LABEL_SIZE * s;
        float subSize = CAPTION_SIZE * s;

        String title = Fonts.SFPRO_DISPLAY.truncate(item.displayName(), titleSize, textRight - textX);
        // A custom name takes its colour from its legacy formatting codes, falling back to the
        // default label colour.
        int titleColor = item.hasCustomName() ? LegacyText.colorOf(item.getCustomName(), OptionRowWidget.LABEL_COLOR()) : OptionRowWidget.LABEL_COLOR();
        // Title and subtitle baselines sit at 0.42 and 0.82 of the icon height, so both lines fit
        // beside the icon; both strings are truncated to the space left of the right padding.
        float titleBaseline = top + iconSize * 0.42f;
        Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, title, textX, Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(titleBaseline, titleSize),
                titleSize, ColorUtils.withAlpha(titleColor, alpha));

        // The subtitle is "slot name · item id" when a slot name exists, otherwise just the item
        // id.
        String subtitle = slotName != null && !slotName.isEmpty()
                ? slotName + " \u00b7 " + item.getItemId() : item.getItemId();
        Fonts.SFPRO_DISPLAY.extract(graphics, Fonts.SFPRO_DISPLAY.truncate(subtitle, subSize, textRight - textX),
                textX, Fonts.SFPRO_DISPLAY.topForBaseline(top + iconSize * 0.82f, subSize), subSize,
                ColorUtils.withAlpha(style().tertiaryLabel(), alpha));
    }

    private void extractActions(WLGraphics2D graphics, int panelX, float y, int panelW,
                                int mouseX, int mouseY, float delta, float alpha) {
        float s = s();
        float h = ENTRY_H * s;
        float x0 = panelX + PAD * s;
        float x1 = panelX + panelW - PAD * s;
        float gap = 6 * s;
        // The two pills split the row evenly: with width 280 and padding 14 at s = 1, x1 - x0 =
        // 252 and half = (252 - 6) / 2 = 123.
        float half = (x1 - x0 - gap) / 2f;

        layoutPill(changeItemButton, x0, y, half, h, alpha);
        layoutPill(removeItemButton, x0 + half + gap, y, half, h, alpha);
        extractTrigger(graphics, changeItemButton, mouseX, mouseY, delta);
        extractTrigger(graphics, removeItemButton, mouseX, mouseY, delta);
    }

    private void extractBody(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                             int mouseX, int mouseY, float delta, float dtSeconds, float reveal) {
        float s = s();
        float top = panelY + PAD * s + headHeight();
        float bottom = panelY + panelH - PAD * s;
        // Skips the body entirely when it has 1 pixel or less of height, which leaves the body
        // geometry from the previous frame in place.
        if (bottom - top <= 1) return;

        lastBodyTop = top;
        // The clip starts BODY_CLIP_LIFT above the body top and runs to the panel's bottom edge,
        // past the bottom padding.
        lastBodyClipTop = top - BODY_CLIP_LIFT * s;
        lastBodyHeight = bottom - top;
        lastBodyClipBottom = panelY + panelH;
        lastThumbX = panelX + panelW - PAD * s + SCROLLBAR_GAP * s;

        float max = maxScroll();
        scrollTarget = Mth.clamp(scrollTarget, 0, max);
        // While the thumb is dragged, scrollY snaps to the target; otherwise the glide eases
        // toward it and the result is clamped again.
        scrollY = draggingThumb ? scrollTarget :
                Mth.clamp(glide.step(scrollY, scrollTarget, SCROLL_GLIDE_SPEED, dtSeconds), 0, max);
        graphics.enableScissor(panelX, Math.round(lastBodyClipTop), panelX + panelW, Math.round(lastBodyClipBottom));
        try {
            extractSections(graphics, panelX, panelW, top - ScrollGlide.shown(scrollY),
                    mouseX, mouseY, delta, dtSeconds, reveal);
        } finally {
            graphics.disableScissor();
        }
        // Ghost, carried stack and scrollbar are drawn after the scissor is lifted, so they are
        // not clipped to the body.
        extractContentsDragGhost(graphics, reveal);
        extractContentsCarried(graphics, reveal);
        extractScrollbar(graphics, reveal);
    }

    private void extractSections(WLGraphics2D graphics, int panelX, int panelW, float y,
                                 int mouseX, int mouseY, float delta, float dtSeconds, float alpha) {
        float s = s();
        float x0 = panelX + PAD * s;
        float x1 = panelX + panelW - PAD * s;
        float cursorY = y;

        float afterCard = extractPropertiesCard(graphics, x0, x1, cursorY, mouseX, mouseY, delta, dtSeconds, alpha);
        // Adds the section gap only if the properties card drew anything, which is when it
        // returned a y below the one it was given.
        cursorY = afterCard > cursorY ? afterCard + SECTION_GAP * s : afterCard;

        cursorY = extractNameSection(graphics, x0, x1, cursorY, mouseX, mouseY, delta, alpha) + SECTION_GAP * s;
        cursorY = extractLoreSection(graphics, x0, x1, cursorY, mouseX, mouseY, delta, alpha) + SECTION_GAP * s;
        cursorY = extractEnchantSection(graphics, x0, x1, cursorY, mouseX, mouseY, delta, dtSeconds, alpha);
        if (showsContents()) cursorY = extractContentsSection(graphics, x0, x1,
                cursorY + SECTION_GAP * s, mouseX, mouseY, dtSeconds, alpha);
        // Set on every frame, even without a container; contentsSlotAt checks showsContents before
        // using it.
        contentsGridX = x0;
        contentsGridY = cursorY - containerGridHeight();
        extractNbtButton(graphics, x0, x1, cursorY + SECTION_GAP * s, mouseX, mouseY, delta, alpha);
    }

    private void extractNbtButton(WLGraphics2D graphics, float x0, float x1, float y,
                                  int mouseX, int mouseY, float delta, float alpha) {
        float s = s();
        float h = ENTRY_H * s;
        float textSize = Math.max(Type.CAPTION2.size() * s, h * 0.46f);
        // The pill is as wide as its label plus 14*s, with the same text size rule as layoutPill.
        float w = Fonts.SFPRO_DISPLAY.width(editNbtButton.getLabel(), textSize) + 14 * s;
        layoutPill(editNbtButton, x0, y, w, h, alpha);
        extractTrigger(graphics, editNbtButton, mouseX, mouseY, delta);
    }

    private float extractPropertiesCard(WLGraphics2D graphics, float x0, float x1, float y,
                                        int mouseX, int mouseY, float delta, float dtSeconds, float alpha) {
        float s = s();
        float rowH = ROW_H * s;
        int rows = propertyRowCount();
        // With no rows nothing is drawn and y comes back unchanged, which extractSections uses to
        // skip the gap.
        if (rows == 0) return y;
        float cardH = rows * rowH;

        graphics.glass().dimensions(x0, y, x1 - x0, cardH).cornerRadius(CARD_RADIUS * s)
                .style(cardStyle.scaled(s).opacity(alpha)).extract();

        float hair = WLScreen.hairlinePx();
        float rowInset = 10 * s;
        // Hairline separators go between rows only, inset 10*s on each side.
        for (int i = 1; i < rows; i++) {
            float sy = y + i * rowH;
            graphics.fill(x0 + rowInset, sy, x1 - rowInset, sy + hair,
                    ColorUtils.withAlpha(style().separator(), alpha), null);
        }

        float labelSize = Type.SUBHEADLINE.size() * s;
        float textX = x0 + rowInset;
        float ctrlX1 = x1 - rowInset;
        // Controls occupy the card from 42% of its width to the right inset; labels take the left
        // part.
        float ctrlX0 = x0 + (x1 - x0) * 0.42f;

        float rowY = y;
        // Rows appear in the fixed order count, durability, unbreakable, using the same predicates
        // that propertyRowCount counts.
        if (showsCount()) {
            extractRowLabel(graphics, "Count", textX, rowY, rowH, labelSize, alpha);
            countSlider().extractInRow(graphics, dtSeconds, ctrlX0, ctrlX1, rowY, rowH, alpha, mouseX, mouseY, delta);
            rowY += rowH;
        }
        if (showsDurability()) {
            extractRowLabel(graphics, "Durability", textX, rowY, rowH, labelSize, alpha);
            durabilitySlider().extractInRow(graphics, dtSeconds, ctrlX0, ctrlX1, rowY, rowH, alpha, mouseX, mouseY, delta);
            rowY += rowH;
        }
        if (showsUnbreakable()) {
            extractRowLabel(graphics, "Unbreakable", textX, rowY, rowH, labelSize, alpha);
            unbreakableToggle.extract(graphics, dtSeconds, alpha, ctrlX1, rowY, rowH);
            rowY += rowH;
        }
        return y + cardH;
    }

    private float extractNameSection(WLGraphics2D graphics, float x0, float x1, float y,
                                     int mouseX, int mouseY, float delta, float alpha) {
        float s = s();
        float cursorY = extractSectionLabel(graphics, "Display Name", x0, y, alpha);
        // Re-synced from the live custom name every frame, so edits that arrive through other
        // paths show up in the field.
        nameField.syncText(current().getCustomName());
        nameField.extract(graphics, x0, cursorY, x1 - x0, ENTRY_H * s,
                mouseX, mouseY, delta, alpha, true, true);
        WLRenderSystem.cursors().requestIf(nameField.isOver(mouseX, mouseY), Cursors.Cursor.TEXT);
        cursorY += (ENTRY_H + ENTRY_GAP) * s;
        extractColorPalette(graphics, x0, cursorY, mouseX, mouseY, alpha);
        return cursorY + 13 * s;
    }

    /**
     * Records the palette origin for paletteClicked. Swatch i starts at x0 + i*(11 + 2)*s; a
     * hovered swatch grows by s on every side. One reset swatch follows the colour swatches.
     */
    private void extractColorPalette(WLGraphics2D graphics, float x0, float y, int mouseX, int mouseY, float alpha) {
        float s = s();
        float size = SWATCH_SIZE * s;
        paletteX = x0;
        paletteY = y;
        float stride = size + SWATCH_GAP * s;
        List<LegacyText.Swatch> swatches = LegacyText.colorSwatches();
        for (int i = 0; i < swatches.size(); i++) {
            float sx = x0 + i * stride;
            boolean hovered = mouseX >= sx && mouseX < sx + size && mouseY >= y && mouseY < y + size;
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            int color = ColorUtils.withAlpha(swatches.get(i).argb(), alpha);
            float grow = hovered ? 1f * s : 0f;
            graphics.fillRoundedGradient(sx - grow, y - grow, sx + size + grow, y + size + grow,
                    color, color, color, color, (size + grow * 2f) * 0.3f);
        }
        // Trailing swatch resets formatting.
        float rx = x0 + swatches.size() * stride;
        boolean resetHovered = mouseX >= rx && mouseX < rx + size && mouseY >= y && mouseY < y + size;
        WLRenderSystem.cursors().requestIf(resetHovered, Cursors.Cursor.POINTER);
        int resetColor = ColorUtils.withAlpha(ColorUtils.withAlpha(style().label(), resetHovered ? 0.5f : 0.28f), alpha);
        graphics.fillRoundedGradient(rx, y, rx + size, y + size, resetColor, resetColor, resetColor, resetColor, size * 0.3f);
        float markSize = size * 0.5f;
        // The plus icon turned 45 degrees marks the reset swatch.
        Icons.PLUS.extractCentered(graphics, rx + size / 2f, y + size / 2f, markSize, ColorUtils.withAlpha(style().label(), alpha), 45f);
    }

    private float extractLoreSection(WLGraphics2D graphics, float x0, float x1, float y,
                                     int mouseX, int mouseY, float delta, float alpha) {
        float s = s();
        List<String> lore = current().getLore();
        // Controls are reconciled with the line count before they are indexed below.
        syncLoreControls(lore.size());

        float buttonSize = BUTTON_SIZE * s;
        // The add button is disabled once the item has 256 lore lines.
        extractSectionHeader(graphics, "Lore", x0, x1, y, addLoreButton, Icons.PLUS, 0, lore.size() < 256,
                mouseX, mouseY, delta, alpha);
        float cursorY = y + sectionHeaderHeight();
        if (lore.isEmpty()) {
            extractCaption(graphics, "No lore lines", x0, cursorY, alpha);
            return cursorY + captionHeight();
        }

        float fieldX1 = x1 - buttonSize - BUTTON_GAP * s;
        for (int i = 0; i < lore.size(); i++) {
            TextFieldControl field = loreFields.get(i);
            field.syncText(lore.get(i));
            field.extract(graphics, x0, cursorY, fieldX1 - x0, ENTRY_H * s, mouseX, mouseY, delta, alpha, true, true);
            WLRenderSystem.cursors().requestIf(field.isOver(mouseX, mouseY), Cursors.Cursor.TEXT);

            WLButton remove = loreRemoveButtons.get(i);
            layoutRoundButton(remove, fieldX1 + BUTTON_GAP * s, cursorY + (ENTRY_H * s - buttonSize) / 2f, buttonSize, alpha);
            graphics.widget(remove, mouseX, mouseY, delta);
            extractButtonIcon(graphics, Icons.MINUS, remove, alpha, 0);
            cursorY += ENTRY_STRIDE * s;
        }
        // Drops the gap after the last row; extractSections adds its own section gap.
        return cursorY - ENTRY_GAP * s;
    }

    private float extractEnchantSection(WLGraphics2D graphics, float x0, float x1, float y,
                                        int mouseX, int mouseY, float delta, float dtSeconds, float alpha) {
        float s = s();
        // Iterates a copy of the item's enchantment map, in the map's own iteration order.
        Map<String, Integer> enchantments = new LinkedHashMap<>(current().getEnchantments());
        syncEnchantControls(enchantments);

        extractSectionHeader(graphics, "Enchantments", x0, x1, y, addEnchantButton, Icons.PLUS, 0, true,
                mouseX, mouseY, delta, alpha);
        float cursorY = y + sectionHeaderHeight();
        if (enchantments.isEmpty()) {
            // The empty caption tells an unavailable registry apart from an item that simply has
            // no enchantments.
            extractCaption(graphics, ItemSpec.enchantmentRegistry() == null
                    ? "Enchantments are unavailable right now"
                    : "No enchantments", x0, cursorY, alpha);
            return cursorY + captionHeight();
        }

        float buttonSize = BUTTON_SIZE * s;
        float rowH = ENTRY_H * s;
        float labelSize = Type.SUBHEADLINE.size() * s;
        for (Map.Entry<String, Integer> entry : enchantments.entrySet()) {
            String id = entry.getKey();
            float removeX = x1 - buttonSize;
            float levelW = 34 * s;
            // Right to left: remove button at the edge, then a 34*s level field, then the name,
            // truncated to end 6*s before the field.
            float levelX = removeX - BUTTON_GAP * s - levelW;

            int vanillaMax = ItemSpec.enchantmentMaxLevel(id);
            String name = ItemSpec.enchantmentDisplayName(id);
            // A level above the max shows the max in the label and draws it in the accent colour.
            String label = entry.getValue() > vanillaMax ? name + "  (max " + vanillaMax + ")" : name;
            float cap = labelSize * 0.59043f;
            Fonts.SFPRO_DISPLAY.extract(graphics,
                    Fonts.SFPRO_DISPLAY.truncate(label, labelSize, levelX - 6 * s - x0), x0,
                    Fonts.SFPRO_DISPLAY.topForBaseline(cursorY + rowH / 2f + cap * 0.5f, labelSize), labelSize,
                    ColorUtils.withAlpha(entry.getValue() > vanillaMax ? style().accent() : style().label(), alpha));

            TextFieldControl level = enchantLevelFields.get(id);
            level.syncText(String.valueOf(entry.getValue()));
            level.extract(graphics, levelX, cursorY, levelW, rowH, mouseX, mouseY, delta, alpha, true, true);
            WLRenderSystem.cursors().requestIf(level.isOver(mouseX, mouseY), Cursors.Cursor.TEXT);

            WLButton remove = enchantRemoveButtons.get(id);
            layoutRoundButton(remove, removeX, cursorY + (rowH - buttonSize) / 2f, buttonSize, alpha);
            graphics.widget(remove, mouseX, mouseY, delta);
            extractButtonIcon(graphics, Icons.MINUS, remove, alpha, 0);
            cursorY += ENTRY_STRIDE * s;
        }
        return cursorY - ENTRY_GAP * s;
    }

    private float extractSectionLabel(WLGraphics2D graphics, String text, float x, float y, float alpha) {
        float size = SECTION_LABEL_SIZE * s();
        Fonts.SFPRO_DISPLAY.extract(graphics, text.toUpperCase(Locale.ROOT), x,
                Fonts.SFPRO_DISPLAY.topForBaseline(y + size, size), size, ColorUtils.withAlpha(style().label(), alpha));
        // Returns y advanced by the label height; the label is drawn upper-cased in Locale.ROOT.
        return y + sectionLabelHeight();
    }

    private void extractSectionHeader(WLGraphics2D graphics, String text, float x0, float x1, float y,
                                      WLButton button, Icons.Icon icon, float rotation, boolean enabled,
                                      int mouseX, int mouseY, float delta, float alpha) {
        extractSectionLabel(graphics, text, x0, y, alpha);
        float size = BUTTON_SIZE * s();
        // A disabled button is drawn at 40% of the alpha, and its active flag is set so
        // bodyClicked can skip it.
        layoutRoundButton(button, x1 - size, y + (sectionLabelHeight() - size) / 2f, size, enabled ? alpha : alpha * 0.4f);
        button.active = enabled;
        // The icon is drawn only when the button itself was drawn, not while it is the active
        // trigger.
        if (extractTrigger(graphics, button, mouseX, mouseY, delta)) {
            extractButtonIcon(graphics, icon, button, enabled ? alpha : alpha * 0.4f, rotation);
        }
    }

    private void extractCaption(WLGraphics2D graphics, String text, float x, float y, float alpha) {
        float size = CAPTION_SIZE * s();
        Fonts.SFPRO_DISPLAY.extract(graphics, text, x, Fonts.SFPRO_DISPLAY.topForBaseline(y + size, size), size,
                ColorUtils.withAlpha(style().tertiaryLabel(), alpha));
    }

    private void extractRowLabel(WLGraphics2D graphics, String text, float x, float rowY, float rowH, float size, float alpha) {
        float cap = size * 0.59043f;
        Fonts.SFPRO_DISPLAY.extract(graphics, text, x,
                Fonts.SFPRO_DISPLAY.topForBaseline(rowY + rowH / 2f + cap * 0.5f, size), size,
                ColorUtils.withAlpha(style().label(), alpha));
    }

    /**
     * Also serves as a handoff drawer, with the handoff value passed as alpha. The label is
     * centred in the button, snapped to pixel centres when the font renders pixelated at this
     * size; blank or null labels draw nothing.
     */
    private void extractTriggerLabel(WLGraphics2D graphics, WLButton button, float alpha) {
        String label = button.getLabel();
        if (label == null || label.isEmpty()) return;

        float size = Math.max(Type.CAPTION2.size() * s(), button.getHeight() * 0.46f);
        float width = Fonts.SFPRO_DISPLAY.width(label, size);
        float cap = size * 0.59043f;
        float centerX = button.getX() + button.getWidth() / 2f;
        float centerY = button.getY() + button.getHeight() / 2f;
        boolean pixelated = Fonts.SFPRO_DISPLAY.pixelated(size);
        float x = pixelated ? Fonts.SFPRO_DISPLAY.leftForPixelCenter(centerX, label, size) : centerX - width / 2f;
        float y = pixelated ? Fonts.SFPRO_DISPLAY.topForPixelCenter(centerY, size)
                : Fonts.SFPRO_DISPLAY.topForBaseline(centerY + cap * 0.5f, size);
        button.stretchContent(() -> Fonts.SFPRO_DISPLAY.extract(graphics, label, x, y, size,
                ColorUtils.withAlpha(style().label(), alpha)));
    }

    private boolean extractTrigger(WLGraphics2D graphics, WLButton button, int mouseX, int mouseY, float delta) {
        // The active trigger is settled instead of drawn; the return value tells callers whether
        // anything was drawn.
        if (button == activeTrigger) {
            button.settleInteraction();
            return false;
        }
        graphics.widget(button, mouseX, mouseY, delta);
        return true;
    }

    private void layoutPill(WLButton button, float x, float y, float w, float h, float alpha) {
        button.setX(Math.round(x));
        button.setY(Math.round(y));
        button.setWidth(Math.max(1, Math.round(w)));
        button.setHeight(Math.max(1, Math.round(h)));
        button.setAlpha(alpha);
        // Positions are rounded to whole pixels with a minimum size of 1; the corner radius is 35%
        // of the shorter side and the text size follows the height with a caption floor.
        button.setCornerRadius(Math.min(w, h) * 0.35f);
        button.setTextSize(Math.max(Type.CAPTION2.size() * s(), h * 0.46f));
    }

    private void layoutRoundButton(WLButton button, float x, float y, float size, float alpha) {
        button.setX(Math.round(x));
        button.setY(Math.round(y));
        button.setWidth(Math.max(1, Math.round(size)));
        button.setHeight(Math.max(1, Math.round(size)));
        button.setAlpha(alpha);
        button.setCornerRadius(size / 2f);
    }

    public ItemEditorPopover style(PopoverStyle style) {
        this.style = style;
        return this;
    }

    @Override
    public PopoverStyle style() {
        return style == null ? PopoverStyle.getDefault() : style;
    }

    private void extractButtonIcon(WLGraphics2D graphics, Icons.Icon icon, WLButton button, float alpha, float rotation) {
        // Icons fill 42% of the button's shorter side and sit at its centre.
        float size = Math.min(button.getWidth(), button.getHeight()) * ICON_RATIO;
        float cx = button.getX() + button.getWidth() / 2f;
        float cy = button.getY() + button.getHeight() / 2f;
        button.stretchContent(() -> icon.extractCentered(graphics, cx, cy, size,
                ColorUtils.withAlpha(style().label(), alpha), rotation));
    }

    private void extractScrollbar(WLGraphics2D graphics, float reveal) {
        float thumbH = thumbHeight();
        // No scrollbar is drawn when the content fits.
        if (thumbH <= 0) return;
        float barW = SCROLLBAR_W * s();
        float y = thumbY();
        int color = ColorUtils.withAlpha(style().scrollbar(draggingThumb), reveal);
        graphics.fillRoundedGradient(lastThumbX, y, lastThumbX + barW, y + thumbH, color, color, color, color, barW / 2f);
    }

    private float maxScroll() {
        // Example: 300 of content in a 250-tall body gives a scroll range of 50; content that fits
        // gives 0.
        return Math.max(0, bodyContentHeight() - lastBodyHeight);
    }

    private float thumbHeight() {
        float contentH = bodyContentHeight();
        // Proportional to the visible fraction, at least 14*s; a 0.5 tolerance treats a near fit
        // as no overflow. Example: a 250 body over 500 of content gives a 125-tall thumb.
        if (lastBodyHeight <= 0 || contentH <= lastBodyHeight + 0.5f) return 0;
        return Math.max(14 * s(), lastBodyHeight * (lastBodyHeight / contentH));
    }

    private float thumbY() {
        float max = maxScroll();
        // Maps scroll progress onto the thumb's travel; at scrollY 25 of max 50 the thumb sits
        // halfway down its track.
        float t = max <= 0 ? 0 : Mth.clamp(scrollY / max, 0, 1);
        return lastBodyTop + Math.max(0, lastBodyHeight - thumbHeight()) * t;
    }

    private boolean isOverThumb(double mouseX, double mouseY) {
        float thumbH = thumbHeight();
        if (thumbH <= 0) return false;
        float grab = SCROLLBAR_GRAB * s();
        float y = thumbY();
        return mouseX >= lastThumbX - grab && mouseX <= lastThumbX + SCROLLBAR_W * s() + grab
                && mouseY >= y && mouseY < y + thumbH;
    }

    // Sliders are rebuilt when the item changes, since their ranges depend on it.
    private void syncControls() {
        // Rebuilds only when the item id changes; count and damage changes need no rebuild,
        // because the sliders read them through suppliers.
        String itemId = current().getItemId();
        if (itemId.equals(slidersItemId)) return;
        slidersItemId = itemId;
        durabilitySlider = null;
        countSlider = null;
    }

    private SliderControl countSlider() {
        if (countSlider != null) return countSlider;
        // Range runs from 1 to the max stack size, in whole steps; values are rounded before being
        // written.
        int max = Math.max(1, current().maxStackSize());
        countSlider = new SliderControl(
                () -> current().getCount(),
                1, max, 1, fadeKeyBase + 10,
                v -> edit(s -> s.setCount((int) Math.round(v))),
                true, v -> String.valueOf(Math.round(v)), CARD_SLIDER, uiScale, controlLayer);
        return countSlider;
    }

    private SliderControl durabilitySlider() {
        if (durabilitySlider != null) return durabilitySlider;
        // Shows remaining durability rather than damage: max 250 with damage 50 reads 200, and
        // moving the slider to 250 writes damage 0. max is captured when the slider is built,
        // which is why an item change rebuilds it.
        int max = Math.max(1, current().maxDamage());
        durabilitySlider = new SliderControl(
                () -> Math.max(1, max - current().getDamage()),
                1, max, 1, fadeKeyBase + 15,
                v -> edit(s -> s.setDamage(max - (int) Math.round(v))),
                true, v -> String.valueOf(Math.round(v)), CARD_SLIDER, uiScale, controlLayer);
        return durabilitySlider;
    }

    private void syncLoreControls(int lines) {
        // Grows or shrinks from the end. Each field and remove button keeps the index it was
        // created for, so row i always edits or removes lore line i; after a removal, syncText
        // moves the shifted text into the remaining fields.
        while (loreFields.size() < lines) {
            int index = loreFields.size();
            TextFieldControl field = new TextFieldControl("", text -> edit(s -> s.setLoreLine(index, text)),
                    "Empty line", SearchBar.defaultStyle().layer(fieldLayer).fadeKey(FadeKeys.next()), uiScale);
            field.setMaxLength(128);
            loreFields.add(field);
            WLButton remove = WLButton.icon(0, 0, 1, 1, b -> edit(s -> s.removeLoreLine(index)));
            remove.style().layer(buttonLayer).fadeKey(FadeKeys.next());
            loreRemoveButtons.add(remove);
        }
        while (loreFields.size() > lines) {
            loreFields.remove(loreFields.size() - 1);
            loreRemoveButtons.remove(loreRemoveButtons.size() - 1);
        }
    }

    private void syncEnchantControls(Map<String, Integer> enchantments) {
        // Drops controls for enchantments the item no longer has, then creates controls for new
        // ids, each bound to its id.
        enchantLevelFields.keySet().removeIf(id -> !enchantments.containsKey(id));
        enchantRemoveButtons.keySet().removeIf(id -> !enchantments.containsKey(id));
        for (String id : enchantments.keySet()) {
            enchantLevelFields.computeIfAbsent(id, key -> {
                TextFieldControl field = new TextFieldControl(String.valueOf(current().getEnchantmentLevel(key)),
                        text -> edit(s -> s.setEnchantment(key, parseLevel(text, s.getEnchantmentLevel(key)))),
                        "1", SearchBar.defaultStyle().layer(fieldLayer).fadeKey(FadeKeys.next()), uiScale);
                field.setMaxLength(3);
                return field;
            });
            enchantRemoveButtons.computeIfAbsent(id, key -> {
                WLButton remove = WLButton.icon(0, 0, 1, 1, b -> edit(s -> s.removeEnchantment(key)));
                remove.style().layer(buttonLayer).fadeKey(FadeKeys.next());
                return remove;
            });
        }
    }

    /**
     * Examples: " 7 " gives 7, "300" gives 255, "0" or a negative number gives the fallback (at
     * least 1), and "abc" gives the fallback as well.
     */
    private static int parseLevel(String text, int fallback) {
        try {
            int parsed = Integer.parseInt(text.trim());
            return parsed <= 0 ? Math.max(1, fallback) : Math.min(255, parsed);
        } catch (NumberFormatException stillTyping) {
            return Math.max(1, fallback);
        }
    }

    private void openItemPicker() {
        // The current item id is the selected row; choosing another sets the id, and syncControls
        // rebuilds the sliders on the next frame.
        openPicker(new CataloguePickerPopover("Change Item",
                        InventoryOptionWidget.entriesFor(slot),
                        value -> value.equals(current().getItemId()),
                        value -> edit(s -> s.setItemId(value)),
                        true, pickerHost::close, null,
                        () -> pickerOriginStyle(changeItemButton), uiScale, pickerHost.panelLayer())
                        .withTriggerHandoff((g, handoff) -> extractTriggerLabel(g, changeItemButton, handoff)),
                changeItemButton);
    }

    private void openEnchantPicker() {
        // A row counts as selected when its level is the applied one. Choosing it again sets the
        // level to 0; choosing another level sets that level. Example: with level 3 applied,
        // choosing #3 writes 0 and choosing #5 writes 5.
        openPicker(new CataloguePickerPopover("Enchantments",
                        enchantEntries,
                        value -> current().getEnchantmentLevel(enchantIdOf(value)) == enchantLevelOf(value),
                        value -> edit(s -> {
                            String id = enchantIdOf(value);
                            int level = enchantLevelOf(value);
                            s.setEnchantment(id, s.getEnchantmentLevel(id) == level ? 0 : level);
                        }),
                        false, pickerHost::close, null,
                        () -> pickerOriginStyle(addEnchantButton), uiScale, pickerHost.panelLayer())
                        .withTriggerHandoff((g, handoff) -> extractButtonIcon(g, Icons.PLUS, addEnchantButton, handoff, 0)),
                addEnchantButton);
    }

    private void openNbtEditor() {
        // Gets the raw spec, which may be null, and this popover's edit path; its width is limited
        // to the wider free side of the screen when it would not fit.
        NbtEditorPopover sheet = new NbtEditorPopover(this::currentOrNull, this::edit,
                nbtHost::close,
                () -> editNbtButton.style().scaled(uiScale).layer(nbtHost.panelLayer()),
                uiScale, nbtHost.panelLayer(), FadeKeys.next())
                .withTriggerHandoff((g, handoff) -> extractTriggerLabel(g, editNbtButton, handoff));
        int widestSide = Math.max(sideRoom(true), sideRoom(false));
        if (widestSide < sheet.preferredWidth()) sheet.limitWidth(widestSide);
        openBeside(nbtHost, sheet, editNbtButton, true);
    }

    /**
     * Free width beside the panel after a 10*s gap and the screen margin; example: panel at x 100
     * with s = 1 leaves 90 minus the margin on the left.
     */
    private int sideRoom(boolean left) {
        int gap = Math.round(10 * s());
        int margin = Math.round(PopoverHost.screenMargin());
        return left ? lastPanelX - gap - margin
                : Minecraft.getInstance().getWindow().getGuiScaledWidth()
                        - (lastPanelX + lastPanelW) - gap - margin;
    }

    private ItemSpec currentOrNull() {
        return spec.get();
    }

    private GlassStyle pickerOriginStyle(WLButton trigger) {
        return trigger.style().scaled(uiScale).layer(pickerHost.panelLayer());
    }

    private void openPicker(CataloguePickerPopover picker, WLButton trigger) {
        // Pickers prefer the right side; the NBT editor and slot sheets prefer the left.
        openBeside(pickerHost, picker, trigger, false);
    }

    private void openBeside(PopoverHost host, PopoverHost.PopoverContent content,
                            WLButton trigger, boolean preferLeft) {
        // Records the trigger so it is hidden while its popover is open, then anchors the popover
        // to the button's rectangle and corner radius.
        activeTrigger = trigger;
        openBeside(host, content, new LiquidRect(trigger.getX(), trigger.getY(),
                trigger.getWidth(), trigger.getHeight(), trigger.getCornerRadius()), preferLeft);
    }

    private void openBeside(PopoverHost host, PopoverHost.PopoverContent content,
                            LiquidRect anchor, boolean preferLeft) {
        Window window = Minecraft.getInstance().getWindow();
        int screenW = window.getGuiScaledWidth();
        int screenH = window.getGuiScaledHeight();
        int pickerW = content.preferredWidth(), pickerH = content.preferredHeight();
        int gap = Math.round(10 * s());
        int margin = Math.round(PopoverHost.screenMargin());
        int rightRoom = sideRoom(false);
        int leftRoom = sideRoom(true);
        int left = lastPanelX - gap - pickerW;
        int right = lastPanelX + lastPanelW + gap;
        int boundsX;
        // Uses the preferred side if the popover fits there, then the other side; failing both, it
        // centres over the panel, clamped inside the screen margins. Vertically the popover is
        // always centred on the panel and clamped the same way.
        if (preferLeft) {
            boundsX = leftRoom >= pickerW ? left : rightRoom >= pickerW
                    ? right : Math.max(margin, Math.min(screenW - margin - pickerW,
                            lastPanelX + (lastPanelW - pickerW) / 2));
        } else if (rightRoom >= pickerW) {
            boundsX = right;
        } else if (leftRoom >= pickerW) {
            boundsX = left;
        } else {
            boundsX = Math.max(margin, Math.min(screenW - margin - pickerW,
                    lastPanelX + (lastPanelW - pickerW) / 2));
        }
        int boundsY = Math.max(margin,
                Math.min(screenH - margin - pickerH, lastPanelY + (lastPanelH - pickerH) / 2));
        host.openCentered(anchor, boundsX, boundsY, pickerW, pickerH, screenW, screenH, content);
    }

    @Override
    public boolean mouseClickedOutside(MouseButtonEvent event, boolean doubleClick) {
        // Clicks outside the panel still reach the nested popovers, the NBT host first.
        if (nbtHost.isOpen() && nbtHost.mouseClicked(event, doubleClick)) return true;
        return pickerHost.isOpen() && pickerHost.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick,
                                int panelX, int panelY, int panelW, int panelH) {
        if (nbtHost.isOpen() && nbtHost.mouseClicked(event, doubleClick)) return true;
        if (pickerHost.isOpen() && pickerHost.mouseClicked(event, doubleClick)) return true;
        // Contents-cursor handling comes before anything else: a held stack goes to the trash or
        // to the clicked slot; a click elsewhere cancels the cursor and continues with normal
        // handling; a right click on a slot with nothing held picks up half.
        boolean right = event.button() == 1;
        if (right || event.button() == 0) {
            int contentsTarget = contentsSlotAt(event.x(), event.y());
            if (contentsCursor.holding() && overContentsTrash(event.x(), event.y())) {
                java.util.List<ItemSpec> changed = contentsCursor.discard(current().containerContents());
                if (changed != null) commitContents(changed);
                return true;
            }
            if (contentsCursor.holding()) {
                if (contentsTarget >= 0) {
                    contentsCursor.press(event.button(), contentsTarget);
                    return true;
                }
                contentsCursor.cancel();
            } else if (right && contentsTarget >= 0) {
                contentsCursor.pickHalf(current().containerContents(), contentsTarget);
                return true;
            }
        }
        // Everything below handles the left button only.
        if (event.button() != 0) return false;
        double mx = event.x(), my = event.y();

        if (isOverThumb(mx, my)) {
            draggingThumb = true;
            // Keeps the grab point under the pointer, so the thumb does not jump to the click
            // position.
            thumbGrabOffset = (float) my - thumbY();
            return true;
        }

        int contentsSlot = contentsSlotAt(mx, my);
        // A press on a slot is only recorded; mouseDragged and mouseReleased decide between moving
        // the stack and opening the slot's sheet.
        if (contentsSlot >= 0) {
            pressedContentsSlot = contentsSlot;
            draggingContents = false;
            contentsPressX = mx;
            contentsPressY = my;
            contentsDragX = mx;
            contentsDragY = my;
            return true;
        }

        if (changeItemButton.isMouseOver(mx, my)) {
            changeItemButton.onClick(event, doubleClick);
            return true;
        }
        if (removeItemButton.isMouseOver(mx, my)) {
            removeItemButton.onClick(event, doubleClick);
            return true;
        }
        // Clicks in the head area that miss both pills, or outside the body band, are consumed
        // without effect.
        if (my < lastBodyTop || my >= lastBodyClipBottom) {
            return true;
        }
        return bodyClicked(event, doubleClick, mx, my);
    }

    /**
     * Checks targets in priority order: sliders, toggle, text fields, section and row buttons,
     * then the palette. A click that hits none of them unfocuses all fields and is still reported
     * as handled.
     */
    private boolean bodyClicked(MouseButtonEvent event, boolean doubleClick, double mx, double my) {
        for (SliderControl slider : sliders()) {
            if (slider.isOverField(mx, my)) {
                blurTextFields();
                slider.setFieldFocused(true);
                slider.fieldClicked(event, doubleClick);
                return true;
            }
            if (slider.isOverTrack(mx, my)) {
                blurTextFields();
                slider.startDrag(mx);
                draggingSlider = slider;
                return true;
            }
        }

        if (showsUnbreakable() && unbreakableToggle.isOverControl(mx, my)) return unbreakableToggle.mouseClicked(event);

        if (focusField(nameField, event, doubleClick, mx, my)) return true;
        for (TextFieldControl field : loreFields)
            if (focusField(field, event, doubleClick, mx, my)) return true;
        for (TextFieldControl field : enchantLevelFields.values())
            if (focusField(field, event, doubleClick, mx, my)) return true;

        if (addLoreButton.active && addLoreButton.isMouseOver(mx, my)) {
            addLoreButton.onClick(event, doubleClick);
            return true;
        }
        if (addEnchantButton.isMouseOver(mx, my)) {
            addEnchantButton.onClick(event, doubleClick);
            return true;
        }
        if (editNbtButton.isMouseOver(mx, my)) {
            editNbtButton.onClick(event, doubleClick);
            return true;
        }
        for (WLButton button : loreRemoveButtons)
            if (button.isMouseOver(mx, my)) {
                button.onClick(event, doubleClick);
                return true;
            }
        for (WLButton button : enchantRemoveButtons.values())
            if (button.isMouseOver(mx, my)) {
                button.onClick(event, doubleClick);
                return true;
            }

        if (paletteClicked(mx, my)) return true;

        blurTextFields();
        return true;
    }

    private boolean focusField(TextFieldControl field, MouseButtonEvent event, boolean doubleClick,
                               double mx, double my) {
        if (!field.isOver(mx, my)) return false;
        blurTextFields();
        field.setFocused(true);
        field.clicked(event, doubleClick);
        // A focused field becomes the palette's target for later swatch clicks.
        paletteTarget = field;
        return true;
    }

    private boolean paletteClicked(double mx, double my) {
        float size = SWATCH_SIZE * s();
        // paletteY stays 0 until the palette has been drawn, so clicks before that are ignored.
        // The swatch index comes from the horizontal offset: 27 past paletteX with a stride of 13
        // at s = 1 gives index 2.
        if (paletteY == 0 || my < paletteY || my >= paletteY + size) return false;
        float stride = size + SWATCH_GAP * s();
        int index = (int) Math.floor((mx - paletteX) / stride);
        List<LegacyText.Swatch> swatches = LegacyText.colorSwatches();
        // index == swatches.size() is the reset swatch.
        if (index < 0 || index > swatches.size()) return false;
        float x0 = paletteX, y0 = paletteY;
        return paletteGate.arm((px, py) -> py >= y0 && py < y0 + size
                && (int) Math.floor((px - x0) / stride) == index && px >= x0, () -> {
            TextFieldControl target = paletteTarget == null ? nameField : paletteTarget;
            target.setFocused(true);
            paletteTarget = target;
            // Inserts "&" plus the swatch's code at the caret; the reset swatch inserts "&r".
            target.insertAtCaret("&" + (index == swatches.size() ? 'r' : swatches.get(index).code()));
        });
    }

    private void blurTextFields() {
        nameField.setFocused(false);
        for (TextFieldControl field : loreFields) field.setFocused(false);
        for (TextFieldControl field : enchantLevelFields.values()) field.setFocused(false);
        for (SliderControl slider : sliders()) slider.setFieldFocused(false);
    }

    /**
     * Only the sliders whose rows are visible, created on first use.
     */
    private SliderControl[] sliders() {
        List<SliderControl> live = new ArrayList<>(2);
        if (showsCount()) live.add(countSlider());
        if (showsDurability()) live.add(durabilitySlider());
        return live.toArray(new SliderControl[0]);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY,
                                int panelX, int panelY, int panelW, int panelH) {
        // While a nested popover is open it receives every drag, and its result is returned
        // unchanged.
        if (nbtHost.isOpen()) return nbtHost.mouseDragged(event, dragX, dragY);
        if (pickerHost.isOpen()) return pickerHost.mouseDragged(event, dragX, dragY);
        if (draggingThumb) {
            float travel = Math.max(0, lastBodyHeight - thumbHeight());
            float max = maxScroll();
            // Maps the pointer onto the thumb's travel. Example: travel 125, max 250, pointer 50
            // below the body top after the grab offset gives t = 0.4 and a scroll of 100.
            float t = travel <= 0 ? 0 : (((float) event.y() - thumbGrabOffset) - lastBodyTop) / travel;
            scrollTarget = Mth.clamp(t * max, 0, max);
            scrollY = scrollTarget;
            return true;
        }
        if (draggingSlider != null) {
            draggingSlider.dragTo(event.x());
            return true;
        }
        if (contentsCursor.pressing()) {
            contentsCursor.dragOver(current().containerContents(),
                    contentsSlotAt(event.x(), event.y()), CONTENTS_RULES);
            return true;
        }
        if (pressedContentsSlot >= 0) {
            contentsDragX = event.x();
            contentsDragY = event.y();
            if (!draggingContents) {
                // A whole-stack drag starts only after the pointer moves 3*s on either axis, and
                // never from an empty slot.
                double slop = 3f * s();
                if (Math.abs(event.x() - contentsPressX) < slop
                        && Math.abs(event.y() - contentsPressY) < slop) return true;
                if (current().containerContents().get(pressedContentsSlot) == null) return true;
                draggingContents = true;
                WLRenderSystem.cursors().request(Cursors.Cursor.MOVE);
            }
            return true;
        }
        if (showsUnbreakable() && unbreakableToggle.isPressed()) return unbreakableToggle.mouseDragged(event);

        for (SliderControl slider : sliders())
            if (slider.isFieldFocused() && slider.fieldDragged(event, dragX, dragY)) return true;
        if (nameField.isFocused() && nameField.dragged(event, dragX, dragY)) return true;
        for (TextFieldControl field : loreFields)
            if (field.isFocused() && field.dragged(event, dragX, dragY)) return true;
        for (TextFieldControl field : enchantLevelFields.values())
            if (field.isFocused() && field.dragged(event, dragX, dragY)) return true;
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (nbtHost.isOpen() && nbtHost.mouseReleased(event)) return true;
        if (pickerHost.isOpen() && pickerHost.mouseReleased(event)) return true;
        // Every active gesture is ended; handled reports whether any of them was in progress.
        boolean handled = draggingThumb;
        draggingThumb = false;
        if (contentsCursor.pressing()) {
            java.util.List<ItemSpec> changed = contentsCursor.release(current().containerContents(), CONTENTS_RULES);
            if (changed != null) commitContents(changed);
            handled = true;
        }
        if (pressedContentsSlot >= 0) {
            int from = pressedContentsSlot;
            boolean wasDragging = draggingContents;
            pressedContentsSlot = -1;
            draggingContents = false;
            int target = contentsSlotAt(event.x(), event.y());
            // After a drag, releasing over the trash empties the source slot and releasing on
            // another slot moves the stack there. A release without a drag on the pressed slot
            // opens that slot's sheet.
            if (wasDragging) {
                if (overContentsTrash(event.x(), event.y())) writeContentsSlot(from, null);
                else if (target >= 0 && target != from) dropContents(from, target);
            } else if (target == from) openContentsSlot(from);
            handled = true;
        }
        if (draggingSlider != null) {
            draggingSlider.release();
            draggingSlider = null;
            handled = true;
        }
        if (unbreakableToggle.mouseReleased(event)) handled = true;
        // Every button gets the release, so the pressed state is cleared even when the pointer has
        // left the button.
        for (WLButton button : allButtons()) button.onRelease(event);
        if (paletteGate.release(event.x(), event.y())) handled = true;
        return handled;
    }

    private List<WLButton> allButtons() {
        List<WLButton> buttons = new ArrayList<>();
        buttons.add(changeItemButton);
        buttons.add(removeItemButton);
        buttons.add(addLoreButton);
        buttons.add(addEnchantButton);
        buttons.add(editNbtButton);
        buttons.addAll(loreRemoveButtons);
        buttons.addAll(enchantRemoveButtons.values());
        return buttons;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY,
                                 int panelX, int panelY, int panelW, int panelH) {
        // The picker is checked first here, and an open NBT host absorbs the wheel even if it does
        // not use it.
        if (pickerHost.isOpen()) return pickerHost.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        if (nbtHost.isOpen()) {
            nbtHost.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
        // Wheel up (positive scrollY) lowers the target; the glide in extractBody animates the
        // change.
        scrollTarget = Mth.clamp(scrollTarget - (float) scrollY * SCROLL_STEP * s(), 0, maxScroll());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys go to nested popovers first, then to the focused slider field, the name field, lore
        // fields and level fields, in that order.
        if (nbtHost.isOpen() && nbtHost.keyPressed(event)) return true;
        if (pickerHost.isOpen() && pickerHost.keyPressed(event)) return true;
        for (SliderControl slider : sliders())
            if (slider.isFieldFocused() && slider.fieldKeyPressed(event)) return true;
        if (nameField.isFocused() && nameField.keyPressed(event)) return true;
        for (TextFieldControl field : loreFields) if (field.isFocused() && field.keyPressed(event)) return true;
        for (TextFieldControl field : enchantLevelFields.values())
            if (field.isFocused() && field.keyPressed(event)) return true;
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Characters follow the same routing order as keyPressed.
        if (nbtHost.isOpen() && nbtHost.charTyped(event)) return true;
        if (pickerHost.isOpen() && pickerHost.charTyped(event)) return true;
        for (SliderControl slider : sliders())
            if (slider.isFieldFocused() && slider.fieldCharTyped(event)) return true;
        if (nameField.isFocused() && nameField.charTyped(event)) return true;
        for (TextFieldControl field : loreFields) if (field.isFocused() && field.charTyped(event)) return true;
        for (TextFieldControl field : enchantLevelFields.values())
            if (field.isFocused() && field.charTyped(event)) return true;
        return false;
    }

    private static String enchantIdOf(String row) {
        int sep = row.lastIndexOf(LEVEL_SEP);
        return sep < 0 ? row : row.substring(0, sep);
    }

    /**
     * Rows without a separator or with a malformed level count as level 1.
     */
    private static int enchantLevelOf(String row) {
        int sep = row.lastIndexOf(LEVEL_SEP);
        if (sep < 0) return 1;
        try {
            return Integer.parseInt(row.substring(sep + 1));
        } catch (NumberFormatException malformed) {
            return 1;
        }
    }

    private static GlassStyle cardStyle() {
        // The card tints the shared popover surface with the theme's card fill colour and alpha.
        return PopoverHost.surfaceStyle().tint(Theme.get().cardFill(), Theme.tintAlpha(Theme.get().cardFillAlpha()));
    }

}
