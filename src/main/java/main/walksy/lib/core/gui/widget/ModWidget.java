/*
 * Draws one selectable mod row and turns a press on it into a selection. Each frame, extract eases
 * the hover highlight, draws the optional update marker and then a glyph or the mod's icon, and
 * shows the label either truncated or, when it overflows while hovered or selected, as a scrolling
 * marquee. Layout moves left to right through a single textStart cursor. A click arms a PressGate
 * with the row's bounds and the onSelect call, and the matching release fires it only if the
 * pointer is still over the row. The static helpers let other rows reuse the same glass style,
 * highlight fill and scaled metrics.
 */
package main.walksy.lib.core.gui.widget;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.options.ModUpdateBanner;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class ModWidget extends WLWidget {

    /**
     * Armed in onClick and consumed in onRelease, so onSelect runs on release and not on press.
     */
    private final PressGate gate             = new PressGate();
    /** Per-row glass fade keys; each row style takes the next one. */
    private static final AtomicLong FADE_KEYS      = new AtomicLong(3804430L);
    private static final float HOVER_SPEED = 14f;
    /**
     * A hovered but unselected row reaches at most 0.45 of the full highlight, while a selected
     * row always uses 1.
     */
    private static final float HOVER_HIGHLIGHT      = 0.45f;
    private static final float ICON_SIZE = 13f;
    private static final float ICON_CORNER_RADIUS = 4f;
    private static final float ROW_CORNER_RADIUS      = 5f;
    private static final float TEXT_SIZE = Type.SUBHEADLINE.size();
    private static final float ICON_GAP = 6f;
    private static final float MARKER_SIZE = 10f;
    private static final float MARKER_GAP = 5f;
    /**
     * The hold is in seconds, the speed in px per second and the gap in px between the two label
     * copies; speed and gap are multiplied by uiScale when used.
     */
    private static final float MARQUEE_START_HOLD = 0.6f;
    private static final float MARQUEE_SPEED = 20f;
    private static final float MARQUEE_GAP = 28f;

    private final Mod mod;
    private final String  label;
    private final boolean showIcon;
    private final Icons.Icon glyph;
    private final Consumer<Mod> onSelect;
    private final Supplier<Mod> selectedModSupplier;

    private final float uiScale;
    private final float iconSize;
    private final float iconCornerRadius;
    private final float rowCornerRadius;
    private final float textSize;
    private final float iconGap;

    /**
     * The default re-reads the theme on every call, so a theme change recolours the label without
     * rebuilding the widget.
     */
    private IntSupplier labelColor = () -> Theme.get().label();
    private boolean updateMarker;
    private float hoverAnim;
    private float marqueeClock; // seconds spent scrolling; reset to 0 while not scrolling

    public ModWidget(final Mod mod, final Consumer<Mod> onSelect,
                     final Supplier<Mod> selectedModSupplier, final int x, final int y,
                     final int width, final int height) {
        // Shows the mod's display name and its own icon, with no glyph.
        this(mod, onSelect, selectedModSupplier, null, true, null, x, y, width, height);
    }

    public ModWidget(final Mod mod, final Consumer<Mod> onSelect,
                     final Supplier<Mod> selectedModSupplier, final String label,
                     final Icons.Icon glyph, final int x, final int y,
                     final int width, final int height) {
        // Sets showIcon to false, so the mod icon is never drawn; a null glyph leaves the row with
        // no icon and the text starts at the left padding.
        this(mod, onSelect, selectedModSupplier, label, false, glyph, x, y, width, height);
    }

    public ModWidget(final Mod mod, final Consumer<Mod> onSelect,
                     final Supplier<Mod> selectedModSupplier, final String label,
                     final boolean showIcon, final Icons.Icon glyph,
                     final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
        this.label = label;
        this.showIcon = showIcon;
        this.glyph = glyph;
        this.mod = mod;
        this.onSelect = onSelect;
        this.selectedModSupplier = selectedModSupplier;
        // One uniform uiScale for every size/gap; each scales cleanly together.
        this.uiScale = WLScreen.uiScaleFactor();
        // These sizes are fixed when the row is built, while the static row helpers read
        // uiScaleFactor on each call.
        this.iconSize = ICON_SIZE * uiScale;
        this.iconCornerRadius = ICON_CORNER_RADIUS * uiScale;
        this.rowCornerRadius = ROW_CORNER_RADIUS * uiScale;
        this.textSize = TEXT_SIZE * uiScale;
        this.iconGap = ICON_GAP * uiScale;
    }

    public ModWidget labelColor(final IntSupplier labelColor) { this.labelColor = labelColor; return this; }

    /** Show a small green update marker for rows whose mod has an out-of-date remote version. */
    public ModWidget withUpdateMarker() { this.updateMarker = true; return this; }

    private boolean hasUpdate() {
        // Rows that did not opt in skip the update lookup entirely; a null record counts as up to
        // date.
        if (!updateMarker) return false;
        ModUpdate u = WalksyLib.getInstance().getModUpdates().of(this.mod);
        return u != null && u.isOutdated();
    }

    /** Glass look for a hover/selected row, tinted with the current theme's selected-row colours. */
    public static GlassStyle rowStyle() {
        // Each call takes a fresh fade key from FADE_KEYS, so no two returned styles share one.
        // Rim light, inner shadow, edge darkening, fresnel, glare and shadow strengths are all
        // zeroed, which leaves refraction plus the selected-row tint.
        return WalksyLibPanelScreen.sidebarStyle().copy()
                .refractionThickness(6f)
                .layer(6)
                .fadeKey(FADE_KEYS.incrementAndGet())
                .tint(Theme.get().selectedRowTint(), Theme.get().selectedRowTintAlpha())
                .rimLight(Theme.get().rimLightColor(), 0f)
                .innerShadow(0f)
                .edgeDarken(Theme.get().edgeDarkenColor(), 0f)
                .fresnelFactor(0f).fresnelRange(0f)
                .glareFactor(0f).glareRange(0f).brightEdge(0f)
                .shadow(0f, 0f, 0f, 0f).shadowColor(Theme.get().shadowColor(), 0f);
    }

    /** Paints the selected-row tint as a rounded fill behind row content, its alpha scaled by {@code amount}. */
    public static void extractHighlight(final WLGraphics2D graphics, final float x, final float y, final float w,
                                       final float h, final float radius, final float amount) {
        // 0xFF000000 makes the tint opaque before withAlpha applies theme alpha × amount. For
        // example, a theme alpha of 0.3 on a fully hovered row (amount 0.45) gives a fill alpha of
        // 0.135.
        if (amount <= 0.001f) return;
        int fill = ColorUtils.withAlpha(0xFF000000 | Theme.get().selectedRowTint(),
                Theme.get().selectedRowTintAlpha() * amount);
        graphics.fillRoundedGradient(x, y, x + w, y + h, fill, fill, fill, fill, radius);
    }

    /**
     * rowHeight does not affect the result; these return the same values as the instance fields as
     * long as the scale has not changed since construction.
     */
    public static float rowIconGap(final float rowHeight) { return ICON_GAP * WLScreen.uiScaleFactor(); }

    public static float rowCornerRadius(final float rowHeight) { return ROW_CORNER_RADIUS * WLScreen.uiScaleFactor(); }

    public static float rowTextSize(final float rowHeight) { return TEXT_SIZE * WLScreen.uiScaleFactor(); }

    @Override
    protected void extract(final WLGraphics2D graphics, final int mouseX, final int mouseY, final float partialTick) {
        final float dt = WLRenderSystem.frameDeltaSeconds();

        // Only active rows animate, but the cursor request still gets hover and active state
        // separately.
        final boolean hot = this.isHovered() && this.active;
        WLRenderSystem.cursors().requestControl(this.isHovered(), this.active);
        this.hoverAnim = MathUtils.approach(this.hoverAnim, hot ? 1f : 0f, HOVER_SPEED, dt);

        // Compares by reference, so the supplier must return this same Mod instance.
        boolean selected = this.selectedModSupplier != null && this.selectedModSupplier.get() == this.mod;
        final float highlightAmount = selected ? 1f : this.hoverAnim * HOVER_HIGHLIGHT;
        final float a = Mth.clamp(this.getAlpha(), 0f, 1f);
        // When fully transparent, hoverAnim has already advanced but nothing is drawn and
        // marqueeClock stays unchanged.
        if (a <= 0.001f) return;

        extractHighlight(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), rowCornerRadius,
                a * highlightAmount);

        float textStart = this.getX() + iconGap;
        // The marker is centred vertically, and the cursor then moves past it plus a scaled gap.
        if (hasUpdate()) {   // update marker
            float m = MARKER_SIZE * uiScale;
            Icons.UPDATE.extract(graphics, textStart, this.getY() + (this.getHeight() - m) / 2f,
                    m, ColorUtils.withAlpha(ModUpdateBanner.green(), a));
            textStart += m + MARKER_GAP * uiScale;
        }
        // A glyph takes priority over showIcon and uses the label colour, while the mod icon is
        // drawn untinted apart from alpha.
        if (this.glyph != null) {
            float iconY = this.getY() + (this.getHeight() - iconSize) / 2f;
            this.glyph.extract(graphics, textStart, iconY, iconSize,
                    ColorUtils.withAlpha(this.labelColor.getAsInt(), a));
            textStart += iconSize + iconGap;
        } else if (this.showIcon) {
            float iconY = this.getY() + (this.getHeight() - iconSize) / 2f;
            Identifier icon = this.mod.getModIcon();
            // A missing icon still reserves its slot, so labels stay aligned across rows.
            if (icon != null) {
                graphics.blitRounded(icon, textStart, iconY, 0f, 0f, iconSize, iconSize,
                        13, 13, 13, 13, ColorUtils.withAlpha(0xFFFFFFFF, a), iconCornerRadius);
            }
            textStart += iconSize + iconGap;
        }

        // This is the width left up to the right padding; it is clamped to 0 so a narrow row never
        // gives a negative width.
        float maxWidth = Math.max(0f, this.getX() + this.getWidth() - iconGap - textStart);
        String full = this.label != null ? this.label : this.mod.getDisplayName();
        float fullWidth = Fonts.SFPRO_DISPLAY.width(full, this.textSize);

        // The 0.5 px tolerance stops rounding noise from starting a scroll. Resetting the clock
        // whenever the row is not scrolling makes each new hover start with the hold.
        boolean scroll = fullWidth > maxWidth + 0.5f && (hot || selected);
        marqueeClock = scroll ? marqueeClock + dt : 0f;

        float capHeight = this.textSize * 0.59043f;
        // The baseline sits half a cap height below the row centre, which centres the capitals
        // vertically.
        float baseline = this.getY() + this.getHeight() / 2f + capHeight * 0.5f;
        float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, this.textSize);
        int labelColor = ColorUtils.withAlpha(this.labelColor.getAsInt(), a);
        if (scroll) {
            extractMarquee(graphics, full, fullWidth, textStart, maxWidth, textTop, labelColor);
        } else {
            String text = Fonts.SFPRO_DISPLAY.truncate(full, this.textSize, maxWidth);
            Fonts.SFPRO_DISPLAY.extract(graphics, text, textStart, textTop, this.textSize, labelColor);
        }
    }
    private void extractMarquee(final WLGraphics2D graphics, final String text, final float textWidth,
                               final float textStart, final float maxWidth, final float textTop, final int labelColor) {
        float speed = MARQUEE_SPEED * uiScale;
        // Example at uiScale 1 with a 100 px label: speed is 20 and cycle = 0.6 + (100 + 28) / 20
        // = 7.0 s. At clock 3.6, phase = (3.6 − 0.6) × 20 = 60 px.
        float cycle = MARQUEE_START_HOLD + (textWidth + MARQUEE_GAP * uiScale) / speed;
        // Hold ~0.6s at the start, scroll left, reset. Motion asserted only during scroll.
        float clock = marqueeClock % cycle;
        float phase = clock <= MARQUEE_START_HOLD ? 0f : (clock - MARQUEE_START_HOLD) * speed;
        float clipR = textStart + maxWidth;
        float gap = textWidth + MARQUEE_GAP * uiScale;
        boolean moving = phase > 0f;
        // The scissor keeps both copies inside the text area, so scrolling text never covers the
        // icon or the padding.
        graphics.enableScissorWithin(textStart, this.getY(), clipR, this.getY() + this.getHeight());
        // Motion is only flagged while the text moves; the finally block keeps begin and end
        // paired and always clears the scissor.
        if (moving) WLRenderSystem.beginMotion();
        try {
            Fonts.SFPRO_DISPLAY.extract(graphics, text, textStart - phase, textTop, this.textSize, labelColor);
            // The trailing copy sits one gap behind the first. At the end of a cycle, phase equals
            // gap, so the trailing copy lands exactly at textStart and the wrap to phase 0 is
            // seamless.
            float secondX = textStart - phase + gap;
            if (secondX < clipR) Fonts.SFPRO_DISPLAY.extract(graphics, text, secondX, textTop, this.textSize, labelColor);
        } finally {
            if (moving) WLRenderSystem.endMotion();
            graphics.disableScissor();
        }
    }

    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        // With no onSelect the press is not armed, so the release does nothing.
        if (this.onSelect == null) return;
        // isMouseOver is evaluated at release time, not now, so pressing and then dragging off the
        // row cancels the selection.
        gate.arm(this::isMouseOver, () -> this.onSelect.accept(this.mod));
    }

    public void onRelease(final MouseButtonEvent event) {
        // Always disarms the gate, and fires only when a press was armed and the release point is
        // over the row.
        gate.release(event.x(), event.y());
    }
}
