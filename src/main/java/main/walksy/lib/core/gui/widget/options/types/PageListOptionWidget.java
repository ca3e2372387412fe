/*
 * Keeps a list-of-names option in step with an on-screen stack of entry bands under a header row
 * that holds either an add button or a teams button. Every structural change (add, remove, rename)
 * edits the live entries first. commit then writes their ids back to the option in order, and the
 * owner is notified through onHeightChanged, or through onPageChanged when the open page is
 * affected. Each frame, extractControl first calls syncFromOption, so outside value changes
 * rebuild the entries unless a rename is in progress. Keyboard input goes only to the entry held
 * in renaming, which focus sets and which commits when its field loses focus.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.ListIcon;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.TextFieldControl;
import main.walksy.lib.core.gui.widget.options.popover.CataloguePickerPopover;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;

/**
 * Row widget for a list of page names. Each entry shows an editable name field or a read-only
 * name plate, an optional chevron that opens its page, and an optional remove (-) button.
 * Read-only lists show a button that opens the teams editor instead of the add (+) button.
 */
public class PageListOptionWidget extends OptionRowWidget<List<String>> {

    /** Source of unique fade keys for the glass controls. */
    private static final AtomicLong FADE_KEYS = new AtomicLong(10120785L);

    /** The vertical air between entry bands. */
    private static final float ENTRY_GAP = 4f;
    /** The air between a band and its buttons. */
    private static final float BUTTON_GAP = 6f;
    /** The air below the last band. */
    private static final float BOTTOM_PADDING = 4f;
    /**
     * Icon edge as a fraction of its button's edge. Both the band buttons and the picker handoff
     * use it, so the (+) each of them draws lines up.
     */
    private static final float ICON_RATIO = 0.42f;
    private static final float EMPTY_TEXT_SIZE = Type.FOOTNOTE.size();

    private static final String EMPTY_TEXT = "No entries";
    private static final String NAME_PLACEHOLDER = "Name";
    private static final String EDIT_GLOBAL_LABEL = "Edit Teams";

    /** Invoked when the committed height changes. */
    private final Runnable onHeightChanged;
    /** Invoked when the open entry changes. */
    private final Runnable onPageChanged;

    /** Live values; rebuilt when the option's value no longer matches them. */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Read once from the option at construction. Read-only lists get no add or remove buttons and
     * no name fields, and show the teams button instead.
     */
    private final boolean readOnly;

    /**
     * When true, entries get no chevron, so no page can be opened from this row.
     */
    private final boolean namesOnly;

    /** Set while the catalogue picker is open; the add button is not drawn meanwhile. */
    private boolean pickerActive;

    /** Non-null for catalogue entries. No free-form rename. */
    private final ListEntries catalogue;

    /**
     * Null exactly when readOnly. openPicker and extractAddIcon use it without a check, and both
     * are reached only through this button's own callback.
     */
    private final WLButton addButton;

    /** The reopen affordance in place of the add control, for read-only names (null when editable). */
    private final WLButton editGlobalButton;
    /** The entry whose name is being edited, or null. Only one entry edits at a time. */
    private Entry renaming;

    /**
     * Both header buttons start at a 1x1 placeholder size and get real bounds every frame in
     * extractControl. Each takes a fresh fade key from the shared counter. Entries are built from
     * the option's current value and the height is set before the first draw.
     */
    public PageListOptionWidget(Option<List<String>> option, RowContext ctx,
                                Runnable onHeightChanged, Runnable onPageChanged,
                                int x, int y, int width, int rowHeight) {
        super(option, ctx, x, y, width, rowHeight);
        this.onHeightChanged = onHeightChanged;
        this.onPageChanged = onPageChanged;
        this.readOnly = option.hasReadOnlyNames();
        this.namesOnly = option.isNamesOnly();
        this.catalogue = option.getListEntries();
        this.addButton = readOnly ? null : WLButton.icon(0, 0, 1, 1, b -> onAdd());
        if (addButton != null) {
            addButton.style().layer(11).fadeKey(FADE_KEYS.incrementAndGet());
        }
        this.editGlobalButton = readOnly
            ? new WLButton(0, 0, 1, 1, EDIT_GLOBAL_LABEL, b -> WalksyLibPanelScreen.openTeamsEditor())
            : null;
        if (editGlobalButton != null) {
            editGlobalButton.style().layer(11).fadeKey(FADE_KEYS.incrementAndGet());
        }
        rebuildEntries(option.getValue());
        recomputeHeight();
    }

    /**
     * All row geometry derives from uiScale: at uiScale 1 the header is 22 tall and each entry
     * band is 22 × 0.72 = 15.84.
     */
    private float headerHeight() {
        return 22f * uiScale;
    }

    private float entryHeight() {
        return headerHeight() * 0.72f;
    }

    /** One entry band plus its gap. */
    private float entryStride() {
        // At uiScale 1, band tops are 15.84 + 4 = 19.84 apart.
        return entryHeight() + ENTRY_GAP * uiScale;
    }

    /** Left and right extents the content is laid out between. */
    private float contentLeft() {
        return getX() + PADDING * uiScale;
    }

    private float contentRight() {
        return getX() + getWidth() - PADDING * uiScale;
    }

    /** Top edge of the band at {@code index}. */
    private float entryY(int index) {
        // Bands stack under the header: at uiScale 1, index 2 starts 22 + 2 × 19.84 = 61.68 below
        // the row top.
        return getY() + headerHeight() + index * entryStride();
    }

    // --- layout / geometry ---

    /** Height that fits the current entries (an empty list still reserves one band's worth of room). */
    private void recomputeHeight() {
        // Gaps sit only between bands, hence bands - 1. Three entries at uiScale 1 give 22 + 3 ×
        // 15.84 + 2 × 4 + 4 = 81.52, rounded to 82. With none, one band is still reserved so the
        // empty text fits: 22 + 15.84 + 4 = 41.84, rounded to 42.
        int bands = Math.max(1, entries.size());
        float height = headerHeight() + bands * entryHeight()
            + (bands - 1) * ENTRY_GAP * uiScale + BOTTOM_PADDING * uiScale;
        setHeight(Math.round(height));
    }

    // --- structural ops ---

    private void onAdd() {
        // Ends any rename first, so its typed name is committed before the list changes and before
        // free names are searched.
        commitPendingRename();
        if (catalogue != null) {
            openPicker();
            return;
        }
        // Picks the first free numbered name from the stem.
        String stem = option.getNewEntryName();
        // A null or blank stem falls back to a fixed one, and so does a stem that cleanEntryName
        // reduces to empty.
        if (stem == null || stem.isBlank()) stem = "Entry";
        String base = option.cleanEntryName(stem);
        if (base.isEmpty()) base = "Entry";
        String candidate;
        int count = 0;
        // Tries base, a space and count, from 1 upward; with "Page 1" and "Page 2" taken it stops
        // on "Page 3". If cleaning the spaced form leaves nothing, the unspaced base + count is
        // tried instead. The 100,000 cap bounds the loop.
        do {
            count++;
            candidate = option.cleanEntryName(base + " " + count);
            if (candidate.isEmpty()) candidate = base + count;
        } while (nameTaken(candidate, null) && count < 100_000);
        // When every numbered candidate up to the cap is taken, a base-36 suffix from the
        // nanosecond clock is appended instead.
        if (nameTaken(candidate, null)) {
            candidate = base + Long.toString(System.nanoTime(), 36);
        }
        // New entries go to the end; the value is then written and the row resized.
        entries.add(new Entry(candidate));
        commit();
        afterStructureChanged();
    }

    private void openPicker() {
        // Without a popover host there is nowhere to show the picker, so the click does nothing.
        // The anchor is a circle over the add button with half its edge as radius. pickerActive
        // hides the add button until the picker's close callback clears it. The picker gets a
        // predicate marking values already listed, and addCatalogueEntry for the chosen value.
        if (ctx == null || ctx.onOpenCenteredPopover() == null) return;
        float size = addButton.getWidth();
        LiquidRect anchor = new LiquidRect(addButton.getX(), addButton.getY(), size, size, size / 2f);
        pickerActive = true;
        ctx.onOpenCenteredPopover().accept(anchor, new CataloguePickerPopover(
            option.getName(),
            pickerEntries(),
            value -> nameTaken(value, null),
            this::addCatalogueEntry,
            true,
            ctx.onClosePopover(),
            () -> pickerActive = false,
            () -> addButton.style().scaled(uiScale).layer(30),
            uiScale,
            30
        ).withTriggerHandoff(this::extractAddIcon));
    }

    /**
     * Adapts the catalogue to the picker's interface by forwarding values, labels and icons
     * unchanged.
     */
    private CataloguePickerPopover.Entries pickerEntries() {
        final ListEntries source = catalogue;
        return new CataloguePickerPopover.Entries() {
            @Override public List<String> values() { return source.values(); }
            @Override public String label(String value) { return source.label(value); }
            @Override public ListIcon icon(String value) { return source.icon(value); }
        };
    }

    private void addCatalogueEntry(String value) {
        // A choice that is empty or already listed is dropped, so each catalogue value appears at
        // most once.
        if (value == null || value.isEmpty() || nameTaken(value, null)) return;
        entries.add(new Entry(value));
        commit();
        afterStructureChanged();
    }

    private void removeEntry(Entry entry) {
        // Returns early for an entry no longer listed, so a repeated callback neither commits nor
        // removes a page twice.
        if (!entries.contains(entry)) return;
        String id = entry.id;
        // Read before the removal, while this id can still be compared with the active page.
        boolean wasOpen = id.equals(option.getActivePageId());
        // A pending rename on this entry is dropped, not committed.
        if (renaming == entry) renaming = null;
        entries.remove(entry);
        commit();
        option.removePage(id);
        if (wasOpen) {
            // The open entry is gone: let the screen rebuild instead of only resizing.
            requestRebuild();
            return;
        }
        afterStructureChanged();
    }

    /** Opens {@code entry}'s page, or closes it if already open, then asks the screen to rebuild. */
    private void toggleEdit(Entry entry) {
        // Commits any typed name first, so the id compared and set below is the entry's current
        // one.
        commitPendingRename();
        String id = entry.id;
        // The open entry's own id closes its page (null); any other id opens that page in place of
        // the open one.
        option.setActivePageId(id.equals(option.getActivePageId()) ? null : id);
        requestRebuild();
    }

    /**
     * Applies the typed name if it is non-empty, changed and unused; otherwise reverts the field.
     * Renaming the open entry asks the screen to rebuild.
     */
    private void commitRename(Entry entry) {
        // The text is trimmed, then cleaned by the option, before any check.
        String typed = option.cleanEntryName(entry.field.getText().trim());
        // nameTaken skips this entry so its own id is no clash. An empty, unchanged or clashing
        // name resets the field to the current id.
        if (typed.isEmpty() || typed.equals(entry.id) || nameTaken(typed, entry)) {
            entry.field.syncText(entry.id); // revert
            return;
        }
        String from = entry.id;
        // Read before id changes, since the old id is needed both to move the page and to know the
        // open page must follow.
        boolean wasOpen = from.equals(option.getActivePageId());
        entry.id = typed;
        entry.field.syncText(typed);
        // The value is committed with the new id before renamePage moves the page from its old
        // key.
        commit();
        option.renamePage(from, typed);
        if (wasOpen) requestRebuild();
    }

    /** Commits a pending rename through the focus-loss path. */
    private void commitPendingRename() {
        // renaming is cleared before the field is unfocused and commitRename runs, so nothing that
        // checks renaming meanwhile sees this entry still being edited.
        Entry entry = renaming;
        if (entry == null || entry.field == null) {
            renaming = null;
            return;
        }
        renaming = null;
        entry.field.setFocused(false);
        commitRename(entry);
    }

    /**
     * Linear scan by exact id; exclude lets a rename ignore its own entry. onAdd calls it once per
     * candidate name.
     */
    private boolean nameTaken(String name, Entry exclude) {
        for (Entry other : entries) {
            if (other == exclude) continue;
            if (other.id.equals(name)) return true;
        }
        return false;
    }

    /** Re-sync after the entry set changed: resize the row and the panel. */
    private void afterStructureChanged() {
        recomputeHeight();
        if (onHeightChanged != null) onHeightChanged.run();
    }

    // --- edits commit to the option ---

    /** Writes the live entries back to the option. */
    private void commit() {
        // Builds a new list in display order, so the option never holds the live entries list
        // itself.
        List<String> values = new ArrayList<>(entries.size());
        for (Entry entry : entries) values.add(entry.id);
        option.setValue(values);
    }

    // --- entries ---

    private void rebuildEntries(List<String> values) {
        // Clears renaming too, since the entry it pointed at is discarded. Null, empty and
        // repeated values are skipped, so A, "", A, B gives bands A and B, and the next commit
        // writes the value without the skipped ones.
        entries.clear();
        renaming = null;
        if (values == null) return;
        for (String value : values) {
            if (value == null || value.isEmpty() || nameTaken(value, null)) continue;
            entries.add(new Entry(value));
        }
    }

    /** Rebuilds the live entries when the option's value no longer matches them (undo/redo/reset). */
    private void syncFromOption() {
        if (renaming != null) return; // mid-edit: the live entries are the authority until it ends
        List<String> values = option.getValue();
        // A null value is treated as empty.
        if (values == null) values = List.of();
        // Order counts: the same names in another order are a change and rebuild every entry,
        // which discards their fields and fade keys.
        // Compared as rebuildEntries would keep them: null, empty and repeated values skipped.
        List<String> kept = values.stream().filter(value -> value != null && !value.isEmpty()).distinct().toList();
        boolean same = kept.size() == entries.size();
        if (same) {
            for (int i = 0; i < kept.size(); i++) {
                if (!entries.get(i).id.equals(kept.get(i))) {
                    same = false;
                    break;
                }
            }
        }
        if (same) return;
        // A rebuild resizes the row and notifies the owner like any other structural change.
        rebuildEntries(values);
        afterStructureChanged();
    }

    /** Asks the screen to rebuild at the current structure (an open-entry change). */
    private void requestRebuild() {
        if (onPageChanged != null) onPageChanged.run();
    }

    // --- extract ---

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        // Runs before any drawing, so this frame's bands match the option's current value.
        syncFromOption();
        // Hover is off when an overlay covers the pointer; the buttons then get a far-off pointer
        // position so none of them shows hover.
        boolean hoverEnabled = available && !coveredByOverlay(mouseX, mouseY);

        float size = entryHeight();
        // Header buttons are entry-height circles centred in the header: at uiScale 1 they sit (22
        // - 15.84) / 2 = 3.08 below the top.
        float rowY = getY() + (headerHeight() - size) / 2f;
        if (readOnly) {
            // The label size follows half the button height but is kept between two type sizes.
            // The button is the label width plus one button height wide, right-aligned to the
            // content edge.
            float listLabelSize = Mth.clamp(size * 0.5f, Type.CAPTION1.size() * uiScale, Type.TITLE2.size() * uiScale);
            float buttonWidth = Fonts.SFPRO_DISPLAY.width(EDIT_GLOBAL_LABEL, listLabelSize) + size;
            layoutTextButton(graphics, editGlobalButton, contentRight() - buttonWidth, rowY, buttonWidth, size,
                mouseX, mouseY, dt, alpha, available, hoverEnabled);
        } else if (!pickerActive) {
            // The add button is hidden while the catalogue picker is open.
            extractIconButton(graphics, addButton, Icons.PLUS, 0f, contentRight() - size, rowY, size, mouseX, mouseY, dt, alpha, available, hoverEnabled, Theme.get().label());
        }

        if (entries.isEmpty()) {
            // With no entries, a footnote-sized placeholder is centred on the spot where the first
            // band would be.
            float textSize = EMPTY_TEXT_SIZE * uiScale;
            float baseline = entryY(0) + size / 2f + textSize * 0.59043f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, EMPTY_TEXT, contentLeft(), Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize,
                ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
            return;
        }

        // Fetched once so every band compares against the same open page id.
        String openId = option.getActivePageId();
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).extract(graphics, i, openId, mouseX, mouseY, dt, alpha, available, hoverEnabled);
        }
    }

    /** Draws the add button's (+) icon for the picker's trigger handoff. */
    private void extractAddIcon(WLGraphics2D graphics, float liquidVisibility) {
        // Same centring as extractIconButton. The tint is scaled by the handoff's liquid
        // visibility and by the row alpha clamped to 0..1.
        float iconSize = addButton.getWidth() * ICON_RATIO;
        float x = addButton.getX() + (addButton.getWidth() - iconSize) / 2f;
        float y = addButton.getY() + (addButton.getHeight() - iconSize) / 2f;
        int tint = ColorUtils.withAlpha(Theme.get().label(),
            liquidVisibility * Mth.clamp(getAlpha(), 0f, 1f));
        Icons.PLUS.extract(graphics, x, y, iconSize, tint);
    }

    private void extractIconButton(WLGraphics2D graphics, WLButton button, Icons.Icon icon, float rotationDegrees, float x, float y, float size,
                                   int mouseX, int mouseY, float dt, float alpha, boolean available, boolean hoverEnabled, int iconColor) {
        // Nearly transparent frames are skipped without touching the button, so hit tests keep
        // using the bounds last drawn.
        if (alpha <= 0.001f) return;
        // Bounds are rounded to whole pixels and reset every frame, since bands move whenever
        // entries are added or removed. The corner radius of half the edge makes a circle.
        button.setX(Math.round(x));
        button.setY(Math.round(y));
        button.setWidth(Math.round(size));
        button.setHeight(Math.round(size));
        button.setCornerRadius(size / 2f);
        button.active = available;
        button.setAlpha(alpha);
        // -10_000 lies far outside any widget, so a blocked pointer produces no hover.
        int hoverX = hoverEnabled ? mouseX : -10_000;
        int hoverY = hoverEnabled ? mouseY : -10_000;
        graphics.widget(button, hoverX, hoverY, dt);

        float iconSize = size * ICON_RATIO;
        float iconX = button.getX() + (button.getWidth() - iconSize) / 2f;
        float iconY = button.getY() + (button.getHeight() - iconSize) / 2f;
        int tint = ColorUtils.withAlpha(iconColor, alpha);
        // The icon is drawn inside stretchContent rather than directly. The chevron passes 90
        // degrees when its page is open; other icons draw unrotated.
        button.stretchContent(() -> {
            if (rotationDegrees == 0f) icon.extract(graphics, iconX, iconY, iconSize, tint);
            else icon.extractRotated(graphics, iconX, iconY, iconSize, tint, rotationDegrees);
        });
    }

    private void layoutTextButton(WLGraphics2D graphics, WLButton button, float x, float y, float width, float height,
                                  int mouseX, int mouseY, float dt, float alpha, boolean available, boolean hoverEnabled) {
        // Accepts a null button, unlike extractIconButton, since editGlobalButton is null for
        // editable lists.
        if (button == null || alpha <= 0.001f) return;
        button.setX(Math.round(x));
        button.setY(Math.round(y));
        button.setWidth(Math.round(width));
        button.setHeight(Math.round(height));
        button.setCornerRadius(height / 2f);
        button.active = available;
        button.setAlpha(alpha);
        int hoverX = hoverEnabled ? mouseX : -10_000;
        int hoverY = hoverEnabled ? mouseY : -10_000;
        graphics.widget(button, hoverX, hoverY, dt);
    }

    // --- input ---

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the primary button is handled, and only while the row is interactive.
        if (event.button() != 0 || !isInteractive()) return false;
        return handleClick(event, doubleClick);
    }

    private boolean handleClick(MouseButtonEvent event, boolean doubleClick) {
        // Hit order is add button, teams button, then each band's field, chevron and remove
        // button; the first hit wins. The add, chevron and remove paths call focus(null) first, so
        // a typed name is committed before their action runs.
        if (addButton != null && addButton.isMouseOver(event.x(), event.y())) {
            focus(null);
            return addButton.mouseClicked(event, doubleClick);
        }
        if (editGlobalButton != null && editGlobalButton.isMouseOver(event.x(), event.y())) {
            return editGlobalButton.mouseClicked(event, doubleClick);
        }
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            // Focusing the clicked field commits any other field's rename before the click is
            // passed on to it.
            if (entry.field != null && entry.field.isOver(event.x(), event.y())) {
                focus(entry);
                entry.field.clicked(event, doubleClick);
                return true;
            }
            if (entry.editButton != null && entry.editButton.isMouseOver(event.x(), event.y())) {
                focus(null);
                return entry.editButton.mouseClicked(event, doubleClick);
            }
            if (entry.removeButton != null && entry.removeButton.isMouseOver(event.x(), event.y())) {
                focus(null);
                return entry.removeButton.mouseClicked(event, doubleClick);
            }
        }
        // A click on empty space ends any rename and is reported as unhandled.
        focus(null);
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return renaming != null && renaming.field != null && renaming.field.dragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Uses |= rather than ||, so every button still receives the release after one reports it
        // handled.
        boolean handled = WLButton.release(addButton, event);
        handled |= WLButton.release(editGlobalButton, event);
        // Iterates over a copy, so entries removed while releases are delivered do not disturb the
        // loop.
        for (Entry entry : List.copyOf(entries)) {
            handled |= WLButton.release(entry.editButton, event);
            handled |= WLButton.release(entry.removeButton, event);
        }
        return handled;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        Entry entry = renaming;
        if (entry == null || entry.field == null) return false;
        // The field may drop its own focus in response to the key; the check below catches that.
        boolean handled = entry.field.keyPressed(event);
        if (!entry.field.isFocused()) {
            // The field gave up focus; commit once, at the transition.
            renaming = null;
            commitRename(entry);
        }
        return handled;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return renaming != null && renaming.field != null && renaming.field.charTyped(event);
    }

    @Override
    public void setFocused(boolean focused) {
        // Losing row focus unfocuses every field and commits any pending rename through
        // focus(null).
        super.setFocused(focused);
        if (!focused) focus(null);
    }

    // --- keyboard focus ---

    /** Focuses {@code target}'s name field, committing whatever edit held it before. */
    private void focus(Entry target) {
        // Refocusing the entry already being edited keeps its edit open without committing it.
        if (renaming != null && renaming != target) commitPendingRename();
        for (Entry entry : entries) {
            if (entry.field != null) entry.field.setFocused(entry == target);
        }
        // Read-only and catalogue entries have no field, so renaming always stays null for them.
        renaming = readOnly || catalogue != null ? null : target;
    }

    // --- per-band state ---

    /**
     * One entry: an editable name field, or a read-only name plate for read-only and catalogue
     * lists, plus an edit chevron unless the list is names-only and a remove (-) control unless
     * it is read-only.
     */
    private final class Entry {
        /**
         * The entry's name — the option page key. For a catalogue entry, the option's catalogue
         * value.
         */
        String id;
        /**
         * Editable name field, or null for read-only and catalogue entries (name plate).
         */
        final TextFieldControl field;
        /**
         * Chevron that toggles this entry's page; null for names-only lists.
         */
        final WLButton editButton;
        /**
         * Null for read-only lists.
         */
        final WLButton removeButton;

        /** Glass style of the read-only name plate, or null when the entry has a field. */
        private final GlassStyle chipStyle;

        Entry(String id) {
            this.id = id;
            // Every entry builds a glass style with a fresh fade key. It becomes either the name
            // plate's style or the text field's background.
            GlassStyle chip = SearchBar.defaultStyle().fadeKey(FADE_KEYS.incrementAndGet());
            if (readOnly || catalogue != null) {
                this.field = null;
                this.chipStyle = chip;
            } else {
                this.chipStyle = null;
                // Renames are applied on focus loss, not per keystroke.
                this.field = new TextFieldControl(id, text -> {}, NAME_PLACEHOLDER,
                    chip, uiScale);
            }
            // The callbacks capture this entry, not an index, so they still point at it after
            // other entries are added or removed.
            this.editButton = namesOnly ? null : WLButton.icon(0, 0, 1, 1, b -> toggleEdit(this));
            if (editButton != null) {
                editButton.style().layer(11).fadeKey(FADE_KEYS.incrementAndGet());
            }
            this.removeButton = readOnly ? null : WLButton.icon(0, 0, 1, 1, b -> removeEntry(this));
            if (removeButton != null) {
                // Layer 12 puts the remove button above the other controls, which use 11.
                removeButton.style().layer(12).fadeKey(FADE_KEYS.incrementAndGet());
            }
        }

        void extract(WLGraphics2D graphics, int index, String openId,
                     int mouseX, int mouseY, float dt, float alpha, boolean available, boolean hoverEnabled) {
            // Lays out right to left from contentRight: remove button, gap, chevron, gap, then the
            // name takes what remains. A missing button leaves no gap; with both at uiScale 1 the
            // name ends 15.84 + 6 + 15.84 + 6 = 43.68 left of the right edge.
            float size = entryHeight();
            float bandY = entryY(index);
            float gap = BUTTON_GAP * uiScale;
            float cursor = contentRight();

            float removeX = cursor - size;
            if (removeButton != null) cursor = removeX - gap;

            float editX = cursor - size;
            if (editButton != null) cursor = editX - gap;

            float nameLeft = contentLeft();
            // Kept at least 1, so a very narrow row never gets a zero or negative name width.
            float nameWidth = Math.max(1f, cursor - nameLeft);
            if (field != null) {
                field.extract(graphics, nameLeft, bandY, nameWidth, size, mouseX, mouseY, dt, alpha, available, hoverEnabled);
            } else {
                extractNamePlate(graphics, nameLeft, bandY, nameWidth, size, alpha, available);
            }
            // The open band's chevron turns 90 degrees and takes the accent colour.
            boolean open = id.equals(openId);
            if (editButton != null) {
                extractIconButton(graphics, editButton, Icons.CHEVRON, open ? 90f : 0f, editX, bandY, size, mouseX, mouseY, dt, alpha, available, hoverEnabled,
                    open ? Theme.get().accent() : Theme.get().label());
            }
            if (removeButton != null) {
                extractIconButton(graphics, removeButton, Icons.MINUS, 0f, removeX, bandY, size, mouseX, mouseY, dt, alpha, available, hoverEnabled, Theme.get().label());
            }
        }

        /** The read-only name plate. */
        private void extractNamePlate(WLGraphics2D graphics, float x, float y, float width, float height, float alpha, boolean available) {
            float s = uiScale;
            // An unavailable plate uses the inactive variant of the same style.
            GlassStyle base = available ? chipStyle : GlassStyle.inactive(chipStyle);
            graphics.glass()
                .dimensions(x, y, width, height)
                .cornerRadius(height * 0.3f)
                .style(base.scaled(s).opacity(alpha))
                .extract();

            // The text is the row label size, capped at 55% of the plate height. The text comes
            // from option.pageLabel(id), not the raw id, and is inset 5 scaled units from the
            // left.
            float size = Math.min(OptionRowWidget.LABEL_SIZE * s, height * 0.55f);
            float baseline = y + height / 2f + size * 0.7f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, option.pageLabel(id), x + 5f * s, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size,
                ColorUtils.withAlpha(available ? Theme.get().label() : Theme.get().tertiaryLabel(), alpha));
        }
    }
}
