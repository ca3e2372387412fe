/*
 * Edits a list-of-strings option as a vertical stack of bands under a header that carries a +
 * button. With no catalogue each band wraps a TextFieldControl whose edits commit the whole list
 * as the user types; with a catalogue each band is a flat label chip and + opens an
 * EntryPickerPopover whose rows call toggleValue. Every structural edit runs through
 * mutateEntries, so surviving bands keep their drawn position and ease into their new slot; commit
 * then writes the values and afterStructureChanged resizes the row and notifies the owner. Each
 * frame extractControl first pulls outside option changes through syncFromOption, then lays out
 * the + button, records its screen rect for the popover morph, and positions and draws the bands,
 * with the held band drawn last. The input handlers share dragEntry, pickerActive and field focus
 * with the renderer, and a drag only writes its new order on release.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.ListIcon;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.liquid.MorphProfile;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.TextFieldControl;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.render.texture.ListIcons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Collection row: a stack of {@link TextFieldControl entry bands}, each with
 * a minus chip that removes it, and a trailing plus chip that appends.
 * Entries commit to the backing {@code List<String>} as the user types.
 * For a catalogue-backed option there is no free text at all: each band is a
 * flat chip holding the catalogue label, and + opens a searchable picker
 * popover that toggles names in and out, or — only when the catalogue allows
 * it — adds the typed custom value.
 */
public class StringListOptionWidget extends OptionRowWidget<List<String>> {

    /**
     * Static counter shared by every instance: each + button, band style and remove button takes
     * its own incrementAndGet value, so no two glass surfaces get the same fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(5337431L);

    /**
     * Vertical gap between bands, in unscaled units multiplied by uiScale wherever it is used.
     */
    private static final float ENTRY_GAP = 4f;
    /**
     * Horizontal gap between a band's chip or field and its minus button.
     */
    private static final float BUTTON_GAP = 6f;
    /**
     * Extra space added below the last band in recomputeHeight.
     */
    private static final float BOTTOM_PADDING = 4f;
    /**
     * Fraction of a round button's size taken by its glyph; a 15.84-unit button gets a glyph of
     * about 6.65.
     */
    private static final float ICON_RATIO = 0.42f;
    /** Open-with-origin: the morph grows out of the + chip's glass with no
     *  anchor residue and no bridge card. */
    private static final MorphProfile PICKER_MORPH = MorphProfile.apple()
            .anchorResidue(0f).bridge(0f).closeSpeed(1.6f);

    /**
     * Text size of the empty-list message, reused by the picker's "No matches" line.
     */
    private static final float EMPTY_TEXT_SIZE = Type.FOOTNOTE.size();

    /**
     * Drawn in the first band slot when the list has no entries.
     */
    private static final String EMPTY_TEXT = "No entries";

    /**
     * Hint text handed to each blank free-text field.
     */
    private static final String ENTRY_PLACEHOLDER = "Empty";

    /** Drag-grip strip width and the gap between it and the chip — the
     *  reorder affordance. */
    private static final float GRIP_WIDTH = 8f;
    /**
     * Gap between the grip strip and the chip; with GRIP_WIDTH it makes the 13-unit indent of
     * reorderable bands.
     */
    private static final float GRIP_GAP = 5f;
    /**
     * Number of horizontal bars extractGrip draws.
     */
    private static final int GRIP_BARS = 3;
    /** Settle speed of chips easing back into their slots. */
    private static final float REORDER_SPEED = 20f;
    /** Fade speed of the remove buttons while a chip is dragged. */
    private static final float DRAG_FADE_SPEED = 16f;
    /** Per-chip hover speed. */
    private static final float HOVER_SPEED = 14f;
    /** Catalogue entries render as flat chips at this corner ratio. */
    private static final float CHIP_CORNER_RATIO = 0.3f;
    /**
     * Horizontal padding inside a catalogue chip, used both before the icon or label and as the
     * right margin when truncating the label.
     */
    private static final float CHIP_INSET = 5f;
    /** Gap between a chip's icon and its label. */
    private static final float CHIP_ICON_GAP = 5f;

    /**
     * The chip being reordered is promoted to this layer — above every slot
     * chip and the add/remove buttons — so it can pass over the neighbors it
     * swaps slots with.
     */
    private static final int DRAG_LAYER = 13;

    /**
     * May be null; afterStructureChanged checks it before running it.
     */
    private final Runnable onHeightChanged;
    /**
     * Null means free-text mode; any non-null catalogue switches every band to a chip and + to the
     * picker.
     */
    private final ListEntries catalogue;
    /**
     * Read once in the constructor; when false no grip is drawn, bands are not indented and grip
     * clicks are never tested.
     */
    private final boolean reorderable;
    /**
     * When false, toggleValue removes an existing match instead of appending, and picker rows show
     * the selected tint and minus mark.
     */
    private final boolean allowDuplicates;
    /**
     * Order matches the order written to the option by commit.
     */
    private final List<Entry> entries = new ArrayList<>();

    private final WLButton addButton;
    /**
     * Kept so the popover can reuse the + button's style as its morph origin and its layer as the
     * landing layer.
     */
    private final GlassStyle addButtonStyle;

    /** The chip currently held by its drag grip, and the fade of the remove
     *  buttons while it is held. */
    private Entry dragEntry;
    /**
     * Pointer Y minus the held chip's drawn top at grab time, so the chip keeps its offset under
     * the pointer instead of snapping its top to it.
     */
    private float dragGrabOffset;
    /**
     * Latest pointer Y during a drag; updateEntryPositions and reorderToPointer both read it.
     */
    private float dragPointerY;
    /**
     * Runs from 0 to 1 while a chip is held and back afterwards; it scales down the remove
     * buttons' alpha.
     */
    private float dragFade;

    /** Whether the picker is open; the + button's last screen and local geometry. */
    private boolean pickerActive;
    /**
     * Screen-space copy of the + button rect, rewritten every frame in extractControl; all six
     * geometry fields stay zero until the first frame.
     */
    private float addScreenX;
    private float addScreenY;
    private float addScreenSize;
    /**
     * Local (unposed) + button rect, also rewritten every frame.
     */
    private float addX;
    private float addY;
    private float addSize;

    /**
     * The three option flags are read only here; the + button and bands are built before
     * recomputeHeight runs because the height counts the bands.
     */
    public StringListOptionWidget(Option<List<String>> option, RowContext ctx,
                                  Runnable onHeightChanged, int x, int y, int width, int rowHeight) {
        super(option, ctx, x, y, width, rowHeight);
        this.onHeightChanged = onHeightChanged;
        this.catalogue = option.getListEntries();
        this.reorderable = option.isReorderable();
        this.allowDuplicates = option.allowsDuplicates();
        // The 1-by-1 bounds are placeholders; extractIconButton assigns the real geometry every
        // frame.
        this.addButton = WLButton.icon(0, 0, 1, 1, b -> onAdd());
        this.addButtonStyle = addButton.style();
        // Layer 11 keeps the + button below the remove buttons on 12 and a held chip on DRAG_LAYER
        // 13.
        this.addButtonStyle.layer(11).fadeKey(FADE_KEYS.incrementAndGet());
        // Only catalogue rows blur the + button; that same style is what the picker morph starts
        // from through originStyle.
        if (isSelection()) addButtonStyle.blurRadius(10);
        rebuild(option.getValue());
        recomputeHeight();
    }

    /** A catalogue backs the row: bands become picker chips, no free text. */
    private boolean isSelection() {
        return catalogue != null;
    }

    /**
     * At uiScale 1 the header is 22 units tall.
     */
    private float headerHeight() {
        return 22f * uiScale;
    }

    /** Entry bands are smaller than the header: a compact chip. */
    private float entryHeight() {
        // At uiScale 1 a band is 15.84 units, the same as the + and minus buttons.
        return headerHeight() * 0.72f;
    }

    /**
     * Slot spacing: at uiScale 1, 15.84 + 4 = 19.84.
     */
    private float entryStride() {
        return entryHeight() + ENTRY_GAP * uiScale;
    }

    private float contentLeft() {
        return getX() + PADDING * uiScale;
    }

    private float contentRight() {
        return getX() + getWidth() - PADDING * uiScale;
    }

    /** Entries are indented past the drag-grip strip when the option is reorderable. */
    private float entryContentLeft() {
        // Reorderable rows shift chips right by (8 + 5) * uiScale to clear the grip strip drawn at
        // contentLeft.
        return contentLeft() + (reorderable ? (GRIP_WIDTH + GRIP_GAP) * uiScale : 0f);
    }

    /** The resting layout slot of the entry at {@code index}. */
    private float entryY(int index) {
        // Resting top of a slot; at uiScale 1 index 2 sits 22 + 2 * 19.84 = 61.68 below the row
        // top.
        return getY() + headerHeight() + index * entryStride();
    }

    private void recomputeHeight() {
        // At least one band is reserved, so an empty list still leaves room for the "No entries"
        // line. With three entries at uiScale 1 the total is 22 + 3 * 15.84 + 2 * 4 + 4 = 81.52,
        // rounded to 82.
        int bands = Math.max(1, entries.size());
        float total = headerHeight() + bands * entryHeight() + (bands - 1) * ENTRY_GAP * uiScale + BOTTOM_PADDING * uiScale;
        setHeight(Math.round(total));
    }

    /** The header add control: free text appends a blank entry; a
     *  catalogue opens the searchable picker. */
    private void onAdd() {
        // Catalogue rows never append a blank band; values only arrive through the picker.
        if (isSelection()) {
            openPicker();
            return;
        }
        // The new blank band has no drawn position yet, so mutateEntries places it directly in its
        // slot while the others keep their positions.
        mutateEntries(() -> entries.add(new Entry("")));
        commit();
        afterStructureChanged();
    }

    private void removeEntry(Entry entry) {
        // A stale remove callback for a band that is already gone returns here without committing.
        if (!entries.contains(entry)) return;
        mutateEntries(() -> entries.remove(entry));
        commit();
        afterStructureChanged();
    }

    /**
     * Structural edits must not teleport surviving chips. Each chip keeps its
     * currently drawn position as an offset against its new slot, which then
     * eases back to zero.
     */
    private void mutateEntries(Runnable mutation) {
        // Snapshot of each band's drawn Y before the edit, keyed by instance so two bands with
        // equal text are still tracked apart.
        Map<Entry, Float> drawn = new IdentityHashMap<>();
        for (Entry entry : entries) drawn.put(entry, entry.drawnY);
        mutation.run();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            Float was = drawn.get(entry);
            // A surviving band keeps its old screen position as an offset against its new slot:
            // one drawn at 60 that now owns slot 40 gets offset 20, which updateEntryPositions
            // eases to zero. New bands have a NaN drawn Y and start with no offset.
            entry.slotOffset = was != null && !Float.isNaN(was) ? was - entryY(i) : 0f;
            // drawnY is updated at once so hit tests before the next frame already use the carried
            // position.
            entry.drawnY = entryY(i) + entry.slotOffset;
        }
    }

    /** A catalogue pick: removes the name if already present and duplicates
     *  are off, otherwise appends it. */
    private void toggleValue(String value) {
        // Only the first band with an equal value counts.
        Entry existing = null;
        for (Entry entry : entries) if (entry.value().equals(value)) { existing = entry; break; }
        // With duplicates allowed a match is ignored and the value is appended again.
        if (existing != null && !allowDuplicates) { removeEntry(existing); return; }
        mutateEntries(() -> entries.add(new Entry(value)));
        commit();
        afterStructureChanged();
    }

    /** Whether the catalogue name is part of the selection. */
    private boolean contains(String value) {
        // Linear scan; the picker calls it for every visible row each frame.
        for (Entry entry : entries) if (entry.value().equals(value)) return true;
        return false;
    }

    /** Structure changed: the owner relays the row out at the new height. */
    private void afterStructureChanged() {
        // Height is recomputed before the callback runs, so the owner relays the row out at the
        // new size.
        recomputeHeight();
        if (onHeightChanged != null) onHeightChanged.run();
    }

    /** Writes the current entries to the option; free-text entries are cleaned first. */
    private void commit() {
        // A fresh list is built on every commit, in band order.
        List<String> values = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            String raw = entry.value();
            // Free-text bands go through the option's cleanEntryName; catalogue values are written
            // unchanged. The bands keep their raw text either way.
            values.add(entry.field != null ? option.cleanEntryName(raw) : raw);
        }
        option.setValue(values);
    }

    private void rebuild(List<String> values) {
        // A null list leaves the row with no bands.
        entries.clear();
        if (values == null) return;
        for (String value : values) entries.add(new Entry(value));
    }

    /** Re-reads an out-of-band option change into the bands — unless the
     *  user is mid-edit or mid-drag, where their bands win. */
    private void syncFromOption() {
        // While a chip is held or a field is focused, the user's bands win over the stored value.
        if (dragEntry != null || focusedEntry() != null) return;
        List<String> values = option.getValue();
        if (values == null) values = List.of();
        // Equal size plus equal values at every index means nothing to do; any difference,
        // including a committed value that cleanEntryName changed, rebuilds all bands once no
        // field is focused.
        if (values.size() == entries.size()) {
            boolean same = true;
            for (int i = 0; i < values.size(); i++) {
                if (!entries.get(i).value().equals(values.get(i))) { same = false; break; }
            }
            if (same) return;
        }
        // Rebuilt bands are new objects with a NaN drawn Y, so they appear straight in their slots
        // with no easing.
        rebuild(values);
        afterStructureChanged();
    }

    /**
     * Per-frame pass: sync, lay out and draw the + button, then either the empty message or the
     * bands.
     */
    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY,
                                  float delta, float alpha, boolean interactive) {
        // Syncs first so the layout below matches the current option value.
        syncFromOption();

        // Hover is switched off when the pointer is over an overlay or the row is not interactive.
        boolean hoverEnabled = interactive && !coveredByOverlay(mouseX, mouseY);
        float buttonSize = entryHeight();
        // The + button is a square the size of a band, right-aligned and vertically centred in the
        // header; at uiScale 1 it sits 3.08 below the row top.
        addSize = buttonSize;
        addX = contentRight() - buttonSize;
        addY = getY() + (headerHeight() - buttonSize) / 2f;
        // Moves dragFade toward 1 while a chip is held and toward 0 otherwise, at DRAG_FADE_SPEED.
        dragFade = MathUtils.approach(dragFade, dragEntry != null ? 1f : 0f, DRAG_FADE_SPEED, delta);

        // Pose-anchor the add button: the picker needs the button's true
        // screen rect so the open morph grows out of the + surface itself.
        Matrix3x2fStack pose = graphics.pose();
        // For an axis-aligned pose the rounded local rect is mapped through the pose's scale (m00,
        // m11) and translation (m20, m21); otherwise the rounded local values are used as they
        // are.
        boolean posed = DevicePixels.isAxisAligned(pose);
        addScreenX = posed ? pose.m00() * Math.round(addX) + pose.m20() : Math.round(addX);
        addScreenY = posed ? pose.m11() * Math.round(addY) + pose.m21() : Math.round(addY);
        // The size uses the vertical scale only, keeping the screen rect square.
        addScreenSize = posed ? pose.m11() * Math.round(buttonSize) : Math.round(buttonSize);
        // While the picker is open the popover morph stands in for the button, so it is not drawn
        // and only settles its interaction state.
        if (!pickerActive) {
            extractIconButton(graphics, addButton, Icons.PLUS, addX, addY, buttonSize,
                    mouseX, mouseY, delta, alpha, interactive, hoverEnabled);
        } else {
            addButton.settleInteraction();
        }

        // With no entries the message is vertically centred in the first slot and the method
        // returns before any band positions are touched.
        if (entries.isEmpty()) {
            float ts = EMPTY_TEXT_SIZE * uiScale;
            float baseline = entryY(0) + buttonSize / 2f + ts * 0.59043f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, EMPTY_TEXT,
                    contentLeft(), Fonts.SFPRO_DISPLAY.topForBaseline(baseline, ts), ts,
                    ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
            return;
        }

        // Positions are updated before drawing, so this frame's drawnY is what the next input
        // event hit-tests against.
        updateEntryPositions(delta);
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            // The held chip is skipped here and drawn after the loop.
            if (entry != dragEntry) entry.extract(graphics, mouseX, mouseY, delta, alpha, interactive, hoverEnabled);
        }
        // The dragged chip is drawn last so it passes over the stacked ones.
        if (dragEntry != null) dragEntry.extract(graphics, mouseX, mouseY, delta, alpha, interactive, hoverEnabled);
    }

    /** Pins the dragged chip to the pointer (clamped to the stack) and eases
     *  every other chip back into its slot. */
    private void updateEntryPositions(float delta) {
        // The held chip is pinned to the pointer minus its grab offset, clamped between the first
        // and last slot tops; with the pointer at 100 and a grab offset of 6 its top is 94 if that
        // lies in range. Every other chip's offset eases toward zero.
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float slot = entryY(i);
            if (entry == dragEntry) {
                float pinned = Mth.clamp(dragPointerY - dragGrabOffset, entryY(0), entryY(entries.size() - 1));
                entry.slotOffset = pinned - slot;
            } else {
                entry.slotOffset = MathUtils.approach(entry.slotOffset, 0f, REORDER_SPEED, delta);
            }
            entry.drawnY = slot + entry.slotOffset;
        }
    }

    /** Extracts an interactive icon button at the supplied geometry, with the
     *  icon drawn as the button's stretched content. */
    private void extractIconButton(WLGraphics2D graphics, WLButton button, Icons.Icon icon,
                                   float bx, float by, float size,
                                   int mouseX, int mouseY, float delta, float alpha,
                                   boolean interactive, boolean hoverEnabled) {
        // A nearly invisible button is skipped entirely, so its bounds keep whatever geometry it
        // was last given.
        if (alpha <= 0.001f) return;
        button.setX(Math.round(bx));
        button.setY(Math.round(by));
        button.setWidth(Math.round(size));
        button.setHeight(Math.round(size));
        // Half the size as radius makes the button a circle.
        button.setCornerRadius(size * 0.5f);
        button.active = interactive;
        button.setAlpha(alpha);
        // When hover is off, the button is handed pointer coordinates far outside any widget, so
        // it never sees a hover.
        int hitX = hoverEnabled ? mouseX : -10_000;
        int hitY = hoverEnabled ? mouseY : -10_000;
        graphics.widget(button, hitX, hitY, delta);
        // The glyph is centred in the button's rounded bounds.
        float iconSize = size * ICON_RATIO;
        button.stretchContent(() -> icon.extract(graphics,
                button.getX() + (button.getWidth() - iconSize) / 2f,
                button.getY() + (button.getHeight() - iconSize) / 2f,
                iconSize, ColorUtils.withAlpha(Theme.get().label(), alpha)));
    }

    /**
     * The drag-grip strip: a few horizontal bars that announce "grab here to
     * reorder". Follows the entry's animated Y; brightens on hover.
     */
    private void extractGrip(WLGraphics2D graphics, float gx, float entryY, float buttonSize,
                             float alpha, boolean hovered) {
        // Widths and bar spacing are snapped to device pixels; at uiScale 1 the three 1-unit bars
        // with spacing 2 span 5 units, centred on the band.
        float w = DevicePixels.snapSizeX(GRIP_WIDTH * uiScale);
        float bar = DevicePixels.snapSizeY(uiScale);
        float spacing = DevicePixels.snapSizeY(uiScale * 2f);
        float totalHeight = bar + (GRIP_BARS - 1) * spacing;
        float px = DevicePixels.snapX(gx);
        float py = DevicePixels.snapY(entryY + (buttonSize - totalHeight) / 2f);
        // Hovered or held grips use the secondary label colour, others the tertiary one.
        int color = ColorUtils.withAlpha(hovered ? Theme.get().secondaryLabel() : Theme.get().tertiaryLabel(), alpha);
        for (int i = 0; i < GRIP_BARS; i++) {
            float bandY = py + i * spacing;
            graphics.fill(px, bandY, px + w, bandY + bar, color, null);
        }
    }

    /** A catalogue entry's inline icon at the given layer. */
    private void extractEntryIcon(WLGraphics2D graphics, ListIcon icon,
                             float x, float y, float size, float alpha, int layer) {
        // Draws a catalogue icon at an explicit layer, so a held chip's icon can move up with it
        // and picker rows can sit at 30.
        ListIcons.extract(graphics, icon, x, y, size, alpha, layer);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the primary button is handled, and only while the row is interactive.
        if (event.button() != 0 || !isInteractive()) return false;
        // The + button only takes clicks while the picker is closed.
        if (!pickerActive && addButton.isMouseOver(event.x(), event.y())) {
            clearFieldFocus();
            return addButton.mouseClicked(event, doubleClick);
        }
        // Each band is tested grip first, then chip or field, then minus button; the first band
        // that matches takes the click.
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (reorderable && entry.isOverGrip(event.x(), event.y())) {
                clearFieldFocus();
                // Grabbing a grip starts a drag; the grab offset keeps the chip from jumping under
                // the pointer.
                dragEntry = entry;
                dragPointerY = (float) event.y();
                dragGrabOffset = (float) event.y() - entry.drawnY;
                return true;
            }
            if (entry.isOverContent(event.x(), event.y())) {
                // Catalogue chips are not editable: the click is consumed.
                if (entry.field == null) {
                    clearFieldFocus();
                    return true;
                }
                // Focus moves to this field alone before the click is forwarded, so caret
                // placement runs on the focused field.
                focus(entry);
                entry.field.clicked(event, doubleClick);
                return true;
            }
            // Minus buttons act on release through WLButton.release in mouseReleased.
            if (entry.removeButton.isMouseOver(event.x(), event.y())) {
                clearFieldFocus();
                return entry.removeButton.mouseClicked(event, doubleClick);
            }
        }
        // A click that hits nothing clears field focus and is left for other widgets.
        clearFieldFocus();
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // While a chip is held every drag updates the pointer and may move the chip to another
        // slot.
        if (dragEntry != null) {
            dragPointerY = (float) event.y();
            reorderToPointer();
            return true;
        }
        Entry focused = focusedEntry();
        // Otherwise drags go only to a focused free-text field, for text selection.
        return focused != null && focused.field != null && focused.field.dragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Dropping only clears the held chip and writes the final order; the chip eases from its
        // pinned position into its slot.
        if (dragEntry != null) {
            // Just drop: the chip settles into its slot via the easing.
            dragEntry = null;
            commit();
            return true;
        }
        // Every button sees the release, and the result is true if any of them handled it.
        boolean handled = WLButton.release(addButton, event);
        // Iterate a copy: a release may remove its entry.
        for (Entry entry : List.copyOf(entries)) handled |= WLButton.release(entry.removeButton, event);
        return handled;
    }

    /**
     * Moves the dragged entry to the slot nearest its center; the remaining
     * chips ease to their new slots.
     */
    private void reorderToPointer() {
        // A held chip that is no longer in the list does nothing.
        int from = entries.indexOf(dragEntry);
        if (from < 0) return;
        float drawY = dragPointerY - dragGrabOffset;
        float stride = entryStride();
        float dragCenter = drawY + entryHeight() / 2f;
        // Nearest slot for the chip's top: the centre offsets cancel, so this is round((drawY -
        // entryY(0)) / stride). At uiScale 1 a top 25 below the first slot gives 25 / 19.84 =
        // 1.26, slot 1.
        int to = Math.round((dragCenter - entryY(0) - entryHeight() / 2f)
                / stride);
        // Clamped so a pointer far above or below the stack lands on the first or last slot.
        to = (int) Mth.clamp(to, 0f, entries.size() - 1f);
        if (to == from) return;
        int targetIndex = to;
        // The move runs inside mutateEntries so the displaced chips slide; the held chip's offset
        // is repinned to the pointer on the next frame.
        mutateEntries(() -> { entries.remove(from); entries.add(targetIndex, dragEntry); });
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys go only to a focused free-text field; catalogue rows never take key input.
        Entry focused = focusedEntry();
        return focused != null && focused.field != null && focused.field.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        Entry focused = focusedEntry();
        return focused != null && focused.field != null && focused.field.charTyped(event);
    }

    @Override
    public void setFocused(boolean focused) {
        // Losing row focus also unfocuses every band's field.
        super.setFocused(focused);
        if (!focused) clearFieldFocus();
    }

    /**
     * Exactly the target field ends up focused; a null target or a catalogue chip leaves every
     * field unfocused.
     */
    private void focus(Entry target) {
        for (Entry entry : entries) {
            if (entry.field != null) entry.field.setFocused(entry == target);
        }
    }

    private void clearFieldFocus() {
        focus(null);
    }

    /**
     * Returns the first band with a focused field, or null when none is focused or the row is in
     * catalogue mode.
     */
    private Entry focusedEntry() {
        for (Entry entry : entries) {
            if (entry.field != null && entry.field.isFocused()) return entry;
        }
        return null;
    }

    /** The + button's on-screen rect from the latest (pose-accurate) frame. */
    private LiquidRect addScreenRect() {
        // The corner radius of half the size makes the rect a circle, matching the + button.
        return new LiquidRect(addScreenX, addScreenY, addScreenSize, addScreenSize, addScreenSize / 2f);
    }

    /** Opens the picker popover anchored on the + chip. */
    private void openPicker() {
        // Without a popover callback the picker does not open and pickerActive stays false.
        if (ctx == null || ctx.onOpenCenteredPopover() == null) return;
        // Set before opening so the + button is hidden from the next frame on; onClosed clears it.
        pickerActive = true;
        LiquidRect anchor = addScreenRect();
        ctx.onOpenCenteredPopover().accept(anchor, new EntryPickerPopover());
    }

    /** One band: a text field for free text, or a flat chip showing a catalogue value. */
    private final class Entry {
        /**
         * Null in catalogue mode; most of the code uses this null check to tell the two modes
         * apart.
         */
        final TextFieldControl field;
        /**
         * Null in free-text mode, where the field's text is the value.
         */
        final String catalogueValue;
        final WLButton removeButton;
        private final GlassStyle style;
        /**
         * The style's own layer, restored whenever the band is not held.
         */
        private final int baseLayer;
        /**
         * Distance between the band's drawn top and its resting slot.
         */
        float slotOffset;
        /**
         * NaN until the band is first placed, which mutateEntries reads as no previous position.
         */
        float drawnY = Float.NaN;
        private float hoverAnim;
        /**
         * Chip bounds from the band's last draw; isOverContent hit-tests against them, so a band
         * that has never been drawn has a zero-width chip and matches no clicks.
         */
        private float chipX;
        private float chipW;

        Entry(String initial) {
            // Each band gets its own style with a fresh fade key.
            style = SearchBar.defaultStyle().fadeKey(FADE_KEYS.incrementAndGet());
            baseLayer = style.getLayer();
            if (isSelection()) {
                field = null;
                // A null catalogue value is stored as an empty string so value() is never null
                // here.
                catalogueValue = initial == null ? "" : initial;
            } else {
                catalogueValue = null;
                // Every text change commits the whole list.
                field = new TextFieldControl(initial, text -> commit(), ENTRY_PLACEHOLDER, style, uiScale);
            }
            // The callback removes this band object, not an index, so it still finds the band
            // after reorders.
            removeButton = WLButton.icon(0, 0, 1, 1, b -> removeEntry(this));
            // Layer 12 keeps the minus button above the + button and below a held chip.
            removeButton.style().layer(12).fadeKey(FADE_KEYS.incrementAndGet());
        }

        String value() {
            return field != null ? field.getText() : catalogueValue;
        }

        void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta, float alpha,
                     boolean interactive, boolean hoverEnabled) {
            // The chip spans from the content left edge (past the grip when reorderable) to
            // BUTTON_GAP before the minus button, never narrower than 1.
            float h = entryHeight();
            float y = drawnY;
            float buttonX = contentRight() - h;
            chipX = entryContentLeft();
            chipW = Math.max(1f, buttonX - BUTTON_GAP * uiScale - chipX);
            boolean dragged = this == dragEntry;
            if (reorderable) {
                boolean gripHovered = hoverEnabled && isOverGrip(mouseX, mouseY);
                // The vertical-resize cursor is requested while the grip is hovered or the band is
                // held.
                WLRenderSystem.cursors().requestIf(gripHovered || dragged, Cursors.Cursor.RESIZE_NS);
                extractGrip(graphics, contentLeft(), y, h, alpha, gripHovered || dragged);
            }
            if (field != null) {
                // A held band's field moves up to DRAG_LAYER so it passes over its neighbours, and
                // its own hover is switched off.
                field.setLayer(dragged ? DRAG_LAYER : baseLayer);
                field.extract(graphics, chipX, y, chipW, h, mouseX, mouseY, delta, alpha, interactive,
                        hoverEnabled && !dragged);
            } else {
                extractChip(graphics, y, h, mouseX, mouseY, delta, alpha, interactive, hoverEnabled, dragged);
            }
            // Remove buttons fade out while any chip is dragged.
            float buttonAlpha = alpha * (1f - dragFade);
            extractIconButton(graphics, removeButton, Icons.MINUS, buttonX, y, h, mouseX, mouseY, delta,
                    buttonAlpha, interactive, hoverEnabled && dragEntry == null);
        }

        private void extractChip(WLGraphics2D graphics, float y, float h, int mouseX, int mouseY, float delta,
                                 float alpha, boolean interactive, boolean hoverEnabled, boolean dragged) {
            // A held chip shows no hover and requests no control cursor.
            boolean hovered = hoverEnabled && !dragged && isOverContent(mouseX, mouseY);
            WLRenderSystem.cursors().requestControl(hovered, interactive);
            hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, delta);
            // A non-interactive row draws the chip with the inactive variant of its style.
            GlassStyle base = interactive ? style : GlassStyle.inactive(style);
            // Flat glass with corner radius 0.3 of the band height, darkened by the hover
            // animation and lifted to DRAG_LAYER while held.
            graphics.glass().dimensions(chipX, y, chipW, h).cornerRadius(h * CHIP_CORNER_RATIO)
                    .style(base.copy().flat().hoverDarken(hoverAnim).scaled(uiScale)
                            .opacity(alpha).layer(dragged ? DRAG_LAYER : baseLayer))
                    .extract();
            float s = uiScale;
            float textX = chipX + CHIP_INSET * s;
            // With no icon the label starts at the inset; otherwise it moves past a 0.7-height
            // icon plus CHIP_ICON_GAP.
            ListIcon icon = catalogue.icon(value());
            if (icon != null) {
                float iconSize = h * 0.7f;
                extractEntryIcon(graphics, icon, textX, y + (h - iconSize) / 2f, iconSize, alpha,
                        dragged ? DRAG_LAYER : baseLayer);
                textX += iconSize + CHIP_ICON_GAP * s;
            }
            // Label size is the row label size, capped at 55% of the band height.
            float size = Math.min(OptionRowWidget.LABEL_SIZE * s, h * 0.55f);
            // At least 4 units are left for truncation even when the icon fills the chip.
            float room = Math.max(4f, chipX + chipW - CHIP_INSET * s - textX);
            String label = Fonts.SFPRO_DISPLAY.truncate(catalogue.label(value()), size, room);
            float baseline = y + h / 2f + size * 0.7f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, label, textX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size),
                    size, ColorUtils.withAlpha(Theme.get().label(), alpha));
        }

        /**
         * The grip hit area covers the strip plus its gap, over the band's drawn height.
         */
        boolean isOverGrip(double mouseX, double mouseY) {
            float w = (GRIP_WIDTH + GRIP_GAP) * uiScale;
            return mouseX >= contentLeft() && mouseX < contentLeft() + w
                    && mouseY >= drawnY && mouseY < drawnY + entryHeight();
        }

        /**
         * Uses the chip bounds from the last draw and the current drawnY.
         */
        boolean isOverContent(double mouseX, double mouseY) {
            return mouseX >= chipX && mouseX < chipX + chipW
                    && mouseY >= drawnY && mouseY < drawnY + entryHeight();
        }
    }

    /** The searchable picker: a title, the filter field, and a scrollable
     *  list where each catalogue name toggles in and out of the selection
     *  (marked with + / − and tinted when selected). */
    private final class EntryPickerPopover implements PopoverHost.PopoverContent {

        /**
         * Arms a row on press and runs its toggle on release only if the release passes the row's
         * check.
         */
        private final PressGate gate = new PressGate();
        /**
         * All sizes below are unscaled and multiplied by uiScale where used.
         */
        private static final float PAD = 14f;
        private static final float SEARCH_H = 15.84f;
        private static final float ROW_H = 20f;
        private static final float WIDTH = 220f;
        private static final float HEIGHT = 260f;
        private static final float SCROLL_STEP = 34f;
        private static final float ROW_HOVER_SPEED = 18f;
        private static final float SCROLL_GLIDE_SPEED = 18f;
        private static final float SCROLLBAR_W = 4f;
        private static final float SCROLLBAR_GRAB = 4f;
        private static final float SCROLLBAR_GAP = 5f;
        /** Number of staggered reveal groups: title and search. */
        private static final int SECTIONS = 2;
        /** Exponent of the list rows' dissolve as they scroll under the search. */
        private static final float TOP_FADE_CURVE = 0.55f;

        /**
         * Every edit of the search text triggers refilter.
         */
        private final SearchBar search = new SearchBar(0, 0, 1, 1, q -> refilter()).deepLens();
        private List<String> filtered = List.of();
        /**
         * Starts null, so the first refilter always runs even for an empty query.
         */
        private String appliedQuery;
        /**
         * Scroll position the list glides toward; scrollY is what is drawn.
         */
        private float scrollTarget;
        private final ScrollGlide glide = new ScrollGlide();
        /**
         * While the thumb is held scrolling follows the pointer directly, without glide.
         */
        private boolean draggingThumb;
        private float thumbGrabOffset;
        // Geometry of the last frame, used for hit-testing the scrollbar.
        private float lastListTop;
        private float lastListHeight;
        private float lastThumbX;
        private float scrollY;
        private float hoverAnim;

        private EntryPickerPopover() {
            // Layer 31 keeps the search field above picker rows, which draw their icons at 30; it
            // starts focused so typing filters at once.
            search.style().layer(31);
            search.setFocused(true);
        }

        /**
         * Every picker size follows the row's uiScale.
         */
        private float s() { return uiScale; }

        /**
         * At uiScale 1 the panel asks for 220 by 260.
         */
        @Override public int preferredWidth() { return Math.round(WIDTH * s()); }
        @Override public int preferredHeight() { return Math.round(HEIGHT * s()); }
        // The morph's traveling surface is the + button's own style, scaled.
        @Override public GlassStyle originStyle() { return addButtonStyle.scaled(s()).layer(PopoverHost.PANEL_LAYER); }
        /**
         * Clearing the flag lets extractControl draw the + button again.
         */
        @Override public void onClosed() { pickerActive = false; }
        // The morph lands back on the + button even if it moved while the picker was open.
        @Override public LiquidRect liveAnchor() { return addScreenRect(); }
        @Override public MorphProfile morphProfile() { return PICKER_MORPH; }
        @Override public boolean bridged() { return false; }
        /**
         * The morph lands on the + button's own layer.
         */
        @Override public int landingLayer() { return addButtonStyle.getLayer(); }

        /** Draws the + glyph on the morph as it lands back on the button. */
        @Override
        public void extractLanding(WLGraphics2D graphics, LiquidRect current, float landing) {
            if (landing <= 0.001f) return;
            // The glyph is sized like the button's own icon, scaled by screen size over local
            // size: a 15.84 button drawn 32 wide on screen gives about 6.65 * 2.02, roughly 13.4.
            float iconSize = addSize * ICON_RATIO * (addScreenSize / Math.max(1f, Math.round(addSize)));
            Icons.PLUS.extract(graphics, current.centerX() - iconSize / 2f, current.centerY() - iconSize / 2f,
                    iconSize, ColorUtils.withAlpha(Theme.get().label(), landing));
        }

        /** Filters the catalogue by label or value; offers the typed text
         *  first when the catalogue allows custom values and nothing matches it exactly. */
        private void refilter() {
            // Matching is case-insensitive on the trimmed text; an unchanged query returns at
            // once, so calling this every frame costs little.
            String query = search.getValue().trim().toLowerCase(Locale.ROOT);
            if (query.equals(appliedQuery)) return;
            appliedQuery = query;
            List<String> all = catalogue.values();
            if (query.isEmpty()) {
                // An empty query shows the whole catalogue in its own order.
                filtered = all;
            } else {
                List<String> matches = new ArrayList<>();
                for (String value : all) {
                    // A value matches when its label or the value itself contains the query.
                    if (!catalogue.label(value).toLowerCase(Locale.ROOT).contains(query)
                            && !value.toLowerCase(Locale.ROOT).contains(query)) continue;
                    matches.add(value);
                }
                // The typed text keeps its original case for the custom entry.
                String typed = search.getValue().trim();
                // When custom values are allowed and no matching value equals the typed text
                // ignoring case, the typed text is offered as the first row.
                if (catalogue.allowsCustom() && matches.stream().noneMatch(typed::equalsIgnoreCase)) {
                    matches.add(0, typed);
                }
                filtered = matches;
            }
            // A new filter always starts at the top, with no glide.
            scrollY = 0f;
            scrollTarget = 0f;
        }

        /**
         * Title top comes from a baseline PAD below the panel top; search and list stack beneath
         * it with 8-unit gaps.
         */
        private float titleTop(int py) {
            float titleSize = OptionRowWidget.LABEL_SIZE * s();
            return Fonts.SFPRO_DISPLAY.topForBaseline(py + PAD * s() + titleSize * 0.59043f, titleSize);
        }
        private float searchY(int py) { return titleTop(py) + OptionRowWidget.LABEL_SIZE * s() + 8f * s(); }
        private float listTop(int py) { return searchY(py) + SEARCH_H * s() + 8f * s(); }
        /** Rows fill to the panel's bottom inset. */
        private float listBottom(int py, int ph) { return py + ph - PAD * s(); }
        /**
         * The clip runs to the panel's bottom edge, past the list's bottom inset, so rows stay
         * visible down to the edge.
         */
        private float clipBottom(int py, int ph) { return py + ph; }

        /** Rows start dissolving below the title. */
        private float dissolveTop(int py) { return titleTop(py) + OptionRowWidget.LABEL_SIZE * s(); }
        private float fadeBand(int py) { return Math.max(0f, listTop(py) - dissolveTop(py)); }

        /**
         * Fraction of the fade band the row centre still has below the dissolve top, curved by
         * TOP_FADE_CURVE: with a band of 20 and 5 remaining, 0.25^0.55 is about 0.47. Zero or less
         * gives 0 and the row is skipped.
         */
        private float dissolve(float leaving, float fadeBand) {
            float linear = fadeBand <= 0f ? 1f : Mth.clamp(leaving / fadeBand, 0f, 1f);
            return linear >= 1f ? 1f : (float) Math.pow(linear, TOP_FADE_CURVE);
        }

        /**
         * Content height minus view height, never negative: 20 rows at 20 units in a 180-unit view
         * give 220.
         */
        private float maxScroll(int py, int ph) { return Math.max(0f, filtered.size() * ROW_H * s() - (listBottom(py, ph) - listTop(py))); }

        @Override public void extract(WLGraphics2D graphics, int px, int py, int pw, int ph,
                                      int mouseX, int mouseY, float delta, float reveal) {
            // Refilters each frame; unchanged queries return early.
            refilter();
            float s = s();
            float cx = px + pw / 2f;
            float x0 = px + PAD * s, x1 = px + pw - PAD * s;
            // delta is divided by 20 and handed to the list and its animations as dtSeconds.
            float dt = delta / 20f;
            Matrix3x2fStack pose = graphics.pose();
            // Title and search reveal as two staggered groups.
            float titleSize = OptionRowWidget.LABEL_SIZE * s;
            float titleTop = titleTop(py);
            // Each group's enter returns the alpha it is drawn with and is paired with an exit
            // before the next group.
            float a = Materialize.enter(pose, Materialize.stagger(reveal, 0, SECTIONS), cx, titleTop + titleSize / 2f, s);
            Fonts.SFPRO_DISPLAY.extract(graphics, option().getName(), x0, titleTop,
                    titleSize, ColorUtils.withAlpha(OptionRowWidget.LABEL_COLOR(), a));
            Materialize.exit(pose);
            float searchY = searchY(py);
            a = Materialize.enter(pose, Materialize.stagger(reveal, 1, SECTIONS), cx, searchY + SEARCH_H * s / 2f, s);
            extractSearch(graphics, x0, searchY, x1 - x0, SEARCH_H * s, mouseX, mouseY, delta, a);
            Materialize.exit(pose);
            // The list gets the unstaggered reveal.
            extractList(graphics, px, py, pw, ph, mouseX, mouseY, dt, reveal);
        }

        private Option<List<String>> option() { return StringListOptionWidget.this.option; }

        private void extractSearch(WLGraphics2D graphics, float x, float y, float w, float h,
                                   int mouseX, int mouseY, float delta, float alpha) {
            search.setX(Math.round(x));
            search.setY(Math.round(y));
            search.setWidth(Math.max(1, Math.round(w)));
            search.setHeight(Math.max(1, Math.round(h)));
            // Corner radius of half the shorter side makes the field a pill.
            search.setCornerRadius(0.5f * Math.min(w, h));
            // Text size is half the field height, held between the CAPTION1 and TITLE3 sizes.
            search.setTextSize(Mth.clamp(h * 0.5f, Type.CAPTION1.size() * s(), Type.TITLE3.size() * s()));
            search.active = true;
            search.setAlpha(alpha);
            graphics.widget(search, mouseX, mouseY, delta);
        }

        private void extractList(WLGraphics2D graphics, int px, int py, int pw, int ph,
                                      int mouseX, int mouseY, float dtSeconds, float reveal) {
            float s = s();
            float restY = listTop(py);
            float clipTop = dissolveTop(py);
            float bottom = listBottom(py, ph);
            // A list area of 1 unit or less draws nothing.
            if (bottom - restY <= 1f) return;
            float max = maxScroll(py, ph);
            // Re-clamped each frame because a new filter or panel size can shrink the range.
            scrollTarget = Mth.clamp(scrollTarget, 0f, max);
            // Held thumb: the drawn scroll equals the target. Otherwise it glides toward the
            // target and is clamped into range.
            scrollY = draggingThumb ? scrollTarget
                    : Mth.clamp(glide.step(scrollY, scrollTarget, SCROLL_GLIDE_SPEED, dtSeconds), 0f, max);

            // Saved for thumb hit tests and thumb dragging between frames.
            lastListTop = restY;
            lastListHeight = bottom - restY;
            lastThumbX = px + pw - PAD * s + SCROLLBAR_GAP * s;

            // The text mark and popover pass opened here are closed in the finally block on every
            // path.
            TextQueueMark textMark = WLRenderSystem.textMark();
            WLRenderSystem.contentStratum().beginPopover();
            try {
                // With no rows, "No matches" is centred in the list area and the method returns
                // through the finally block.
                if (filtered.isEmpty()) {
                    float es = EMPTY_TEXT_SIZE * s;
                    String msg = "No matches";
                    float w = Fonts.SFPRO_DISPLAY.width(msg, es);
                    float baseline = restY + (bottom - restY) / 2f + es * 0.59043f * 0.5f;
                    Fonts.SFPRO_DISPLAY.extract(graphics, msg, px + (pw - w) / 2f,
                            Fonts.SFPRO_DISPLAY.topForBaseline(baseline, es), es,
                            ColorUtils.withAlpha(Theme.get().tertiaryLabel(), reveal));
                    return;
                }
                float rowH = ROW_H * s;
                // Row offsets use the glide's shown value of scrollY.
                float shown = ScrollGlide.shown(scrollY);
                float x0 = px + PAD * s, x1 = px + pw - PAD * s;
                float fadeBand = fadeBand(py);
                float clip = clipBottom(py, ph);
                // The scissor runs from the dissolve top to the panel bottom, so rows can fade
                // under the title.
                graphics.enableScissor(Math.round(x0), Math.round(clipTop), Math.round(x1), Math.round(clip));
                try {
                    // Only rows intersecting the clip are drawn.
                    int first = Math.max(0, (int) Math.floor((shown - (restY - clipTop)) / rowH));
                    int last = Math.min(filtered.size() - 1, (int) Math.ceil((shown + (clip - restY)) / rowH));
                    boolean pointerInList = mouseX >= x0 && mouseX < x1 && mouseY >= restY && mouseY < clip;
                    boolean anyHovered = false;
                    for (int i = first; i <= last; i++) {
                        String value = filtered.get(i);
                        float ry = restY + i * rowH - shown;
                        // Fade depends on how far the row centre sits below the dissolve top.
                        float fade = dissolve(ry + rowH / 2f - clipTop, fadeBand);
                        if (fade <= 0f) continue;
                        // Hover needs the pointer below the list top, so rows fading above it
                        // never count as hovered.
                        boolean hovered = pointerInList && mouseY >= ry && mouseY < ry + rowH;
                        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
                        anyHovered |= hovered;
                        extractPickerRow(graphics, value, x0, ry, x1 - x0, rowH, hovered, reveal * fade, dtSeconds);
                    }
                    // One hover animation is shared by every row; it drives how strongly a hovered
                    // row's fill shows.
                    hoverAnim = MathUtils.approach(hoverAnim, anyHovered ? 1f : 0f, ROW_HOVER_SPEED, dtSeconds);
                } finally {
                    graphics.disableScissor();
                }
                // Drawn after the scissor is released so the thumb is not clipped.
                extractScrollbar(graphics, x1, restY, bottom - restY, rowH, reveal);
            } finally {
                // Always balance the popover pass, even on an early return or exception.
                WLRenderSystem.contentStratum().endPopover();
                WLRenderSystem.markPopoverText(textMark);
            }
        }

        /**
         * No thumb when everything fits (with half a unit of slack); otherwise proportional, never
         * below 14 units: a 180 view over 400 of content gives 81.
         */
        private float thumbHeight(float viewHeight) {
            float contentH = filtered.size() * ROW_H * s();
            if (contentH <= viewHeight + 0.5f) return 0f;
            return Math.max(14 * s(), viewHeight * (viewHeight / contentH));
        }

        /**
         * Distance the thumb can move within the track.
         */
        private float thumbTravel(float viewHeight) { return Math.max(0f, viewHeight - thumbHeight(viewHeight)); }

        /**
         * Uses the last drawn view height, matching thumbY and dragging.
         */
        private float lastMaxScroll() { return Math.max(0f, filtered.size() * ROW_H * s() - lastListHeight); }

        /**
         * Thumb top follows the scroll fraction over the track: scrollY 110 of 220 places it
         * halfway along the travel.
         */
        private float thumbY() {
            float maxScroll = lastMaxScroll();
            float t = maxScroll <= 0f ? 0f : Mth.clamp(scrollY / maxScroll, 0f, 1f);
            return lastListTop + thumbTravel(lastListHeight) * t;
        }

        private void extractScrollbar(WLGraphics2D graphics, float x1, float trackTop, float viewHeight, float rowHeight, float reveal) {
            float h = thumbHeight(viewHeight);
            if (h <= 0f) return;
            float w = SCROLLBAR_W * s();
            float x0 = lastThumbX;
            float thumbTop = thumbY();
            // The thumb is more opaque while held, then scaled by reveal.
            int color = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().label(), draggingThumb ? 0.55f : 0.3f), reveal);
            graphics.fillRoundedGradient(x0, thumbTop, x0 + w, thumbTop + h, color, color, color, color, w / 2f);
        }

        /**
         * The grab margin widens the hit area on both sides of the thin thumb.
         */
        private boolean isOverThumb(double mx, double my) {
            float h = thumbHeight(lastListHeight);
            if (h <= 0f) return false;
            float grab = SCROLLBAR_GRAB * s();
            float t = thumbY();
            return mx >= lastThumbX - grab && mx <= lastThumbX + SCROLLBAR_W * s() + grab
                    && my >= t && my < t + h;
        }

        private void extractPickerRow(WLGraphics2D graphics, String value, float x, float ry,
                                      float w, float rowH, boolean hovered, float reveal, float dt) {
            float s = s();
            // Rows only show as selected when duplicates are off; with duplicates every row offers
            // + and appends.
            boolean selected = !allowDuplicates && contains(value);
            float radius = rowH * 0.28f;
            // Selected rows get an accent tint; hovered rows a soft shadow fill.
            if (selected) {
                // Selected rows get an accent tint; unselected hovered rows get a shadow fill
                // scaled by the shared hover animation.
                int tint = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().accent(), 0.22f), reveal);
                graphics.fillRoundedGradient(x, ry, x + w, ry + rowH, tint, tint, tint, tint, radius);
            } else if (hovered) {
                int fill = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().shadowColor(), 0.14f), reveal * hoverAnim);
                graphics.fillRoundedGradient(x, ry, x + w, ry + rowH, fill, fill, fill, fill, radius);
            }

            float labelX = x + 6 * s;
            ListIcon icon = catalogue.icon(value);
            if (icon != null) {
                float iconSize = rowH * 0.7f;
                // Icons sit on layer 30, below the search field on 31.
                extractEntryIcon(graphics, icon, labelX, ry + (rowH - iconSize) / 2f, iconSize, reveal, 30);
                labelX += iconSize + 5 * s;
            }
            float labelSize = Math.min(OptionRowWidget.LABEL_SIZE * s, rowH * 0.55f);
            // The trailing mark is 0.75 of the label size; the label width leaves room for it plus
            // a 5-unit gap.
            float sw = labelSize * 0.75f;
            float labelW = Math.max(4f, x + w - 6 * s - sw - 5 * s - labelX);
            String shown = Fonts.SFPRO_DISPLAY.truncate(catalogue.label(value), labelSize, labelW);
            float baseline = ry + rowH / 2f + labelSize * 0.7f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, shown,
                    labelX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, labelSize), labelSize,
                    ColorUtils.withAlpha(selected ? Theme.get().accent() : Theme.get().label(), reveal));
            // Trailing mark: − removes a selected name, + adds one.
            Icons.Icon mark = selected ? Icons.MINUS : Icons.PLUS;
            // Minus in accent colour marks a selected name, + in tertiary colour an unselected
            // one.
            mark.extract(graphics, x + w - 6 * s - sw, ry + (rowH - sw) / 2f, sw,
                    ColorUtils.withAlpha(selected ? Theme.get().accent() : Theme.get().tertiaryLabel(), reveal));
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int px, int py, int pw, int ph) {
            // Order: thumb grab, then search field, then list rows; only the primary button is
            // handled.
            if (event.button() != 0) return false;
            if (isOverThumb(event.x(), event.y())) {
                draggingThumb = true;
                thumbGrabOffset = (float) event.y() - thumbY();
                return true;
            }
            if (search.isMouseOver(event.x(), event.y())) {
                search.setFocused(true);
                search.onClick(event, doubleClick);
                return true;
            }
            float s = s();
            float top = listTop(py);
            float bottom = clipBottom(py, ph);
            float x0 = px + PAD * s;
            float x1 = px + pw - PAD * s;
            // Clicks inside the panel but outside the list are swallowed without effect.
            if (event.x() < x0 || event.x() >= x1 || event.y() < top || event.y() >= bottom) return true;
            // Row under the pointer in content space: top 60, pointer at 105 and scrollY 20 give
            // floor(65 / 20) = 3.
            int index = (int) Math.floor((event.y() - top + scrollY) / (ROW_H * s));
            if (index >= 0 && index < filtered.size()) {
                String value = filtered.get(index);
                // Press arms the row; release toggles only if the pointer is still on it.
                return gate.arm((px2, py2) -> px2 >= x0 && px2 < x1
                                && py2 >= top && py2 < bottom
                                && (int) Math.floor((py2 - top + scrollY) / (ROW_H * s)) == index,
                        () -> toggleValue(value));
            }
            // Clicks below the last row are swallowed.
            return true;
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY, int px, int py, int pw, int ph) {
            // The thumb top follows the pointer minus its grab offset; the fraction of travel
            // becomes a scroll value applied at once.
            if (draggingThumb) {
                float travel = thumbTravel(lastListHeight);
                float maxScroll = lastMaxScroll();
                float t = travel <= 0f ? 0f : ((float) event.y() - thumbGrabOffset - lastListTop) / travel;
                scrollTarget = Mth.clamp(t * maxScroll, 0f, maxScroll);
                scrollY = scrollTarget;
                return true;
            }
            // Other drags reach the search field only while it is focused.
            return search.isFocused() && search.mouseDragged(event, dragX, dragY);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // Ending a thumb drag counts as handled even if the gate had nothing armed.
            boolean wasDragging = draggingThumb;
            draggingThumb = false;
            return gate.release(event.x(), event.y()) || wasDragging;
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double sx, double sy, int px, int py, int pw, int ph) {
            // A positive sy scrolls up by 34 units per step at uiScale 1, clamped to the range;
            // the glide then moves toward the target.
            scrollTarget = Mth.clamp(scrollTarget - (float) sy * SCROLL_STEP * s(), 0f, maxScroll(py, ph));
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) { return search.isFocused() && search.keyPressed(event); }

        @Override
        public boolean charTyped(CharacterEvent event) { return search.isFocused() && search.charTyped(event); }
    }
}
