package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

public final class ModUpdateBanner extends WLWidget
    implements ScrollPanel.ExtendedPaint
{
    // Card sits one layer below the buttons so the buttons paint above the glass backdrop.
    private static final int CARD_LAYER = 10;   // glass backdrop; heading/meta sit above it
    private static final int BUTTON_LAYER = 12; // action buttons above the card
    private static final long CARD_FADE_KEY = 265977346L;

    private static final float PAD = 12f;         // card padding (base px)
    private static final float WELL_SIZE = 34f;    // update icon well
    private static final float WELL_CORNER = 10f;  // well corner radius
    private static final float WELL_ICON = 16f;    // glyph size in the well
    private static final float WELL_GAP = 10f;     // well -> text
    private static final float WELL_FILL_ALPHA = 0.16f; // well wash (tinted the status color)
    private static final float META_GAP = 8f;      // eyebrow -> status text
    private static final float BUTTON_H = 20f;     // compact button height
    /**
     * Both buttons share one width; the row width in extract assumes PRIMARY_W then SECONDARY_W.
     */
    private static final float PRIMARY_W = 104f;
    private static final float SECONDARY_W = 104f;
    private static final float BUTTON_GAP = 6f;
    // Gap between the heading text and the button row.
    private static final float TEXT_GAP = 12f;
    // Tint strength applied to the install button's green wash.
    private static final float PRIMARY_TINT = 1.25f;
    // Vertical anchor for label text inside a button: top = buttonCenter - size * this.
    private static final float BUTTON_BASELINE_CENTER = 0.572f;
    private static final float ICON_RATIO = 0.55f; // shortcut icon paint size relative to button
    private static final float SHORTCUT_FADE_SPEED = 10f; // shortcut fade speed
    // Screen-space room the card's scissor is widened by so the glass shadow isn't clipped.
    private static final float SHADOW_ROOM = 64f;

    private static final float INTERACTIVE_ALPHA = 0.5f; // action clicks only past half-visible

    // Captions tinted a muted system green: palette index 3, darkened toward black.
    private static final int GREEN_INDEX = 3;
    private static final float GREEN_DARKEN = 0.22f;

    private final ModUpdate update;
    private final float uiScale;
    private final WLButton installButton;
    private final WLButton modrinthButton;
    private final @Nullable ScrollPanel scroll;
    private final @Nullable Shortcut shortcut;

    /** {@code scroll} and {@code anchor} both non-null add the scroll-away shortcut placed at {@code anchor}. */
    public ModUpdateBanner(ModUpdate update, int x, int y, int width, int @Nullable [] anchor,
        @Nullable ScrollPanel scroll)
    {
        // Height starts at 1 and is set on the next lines, once uiScale is known, since the card
        // height depends on it.
        super(x, y, width, 1);
        this.update = update;
        this.uiScale = WLScreen.uiScaleFactor();
        this.setHeight(Math.round(preferredHeight(this.uiScale)));

        this.installButton = new WLButton(0, 0, 1, 1, "",
            b -> update.installLatest());
        this.installButton.style().layer(BUTTON_LAYER);
        this.modrinthButton = new WLButton(0, 0, 1, 1, "",
            b -> WLClient.openUri(update.pageUrl()));
        this.modrinthButton.style().layer(BUTTON_LAYER);
        this.scroll = scroll;
        // The shortcut exists only when both anchor and scroll are given; with either one null,
        // shortcut() returns null.
        this.shortcut = anchor != null && scroll != null ? new Shortcut(anchor, scroll) : null;
    }

    /** The fixed preferred card height, scaled by {@code uiScale}. */
    public static float preferredHeight(float uiScale)
    {
        // Example: at uiScale 1.5 the card is 87 px tall.
        return 58f * uiScale;
    }

    /** The scroll-away shortcut, or null when the card can't anchor one. */
    public @Nullable WLWidget shortcut()
    {
        return this.shortcut;
    }

    private float s(float v)
    {
        return v * this.uiScale;
    }

    private float alpha()
    {
        // Clamped to [0, 1].
        return Math.max(0f, Math.min(1f, this.getAlpha()));
    }

    // -- ExtendedPaint: header alpha and dissolve band are no-ops for this card -------------

    @Override
    public float paintBottom()
    {
        return this.getY() + this.getHeight();
    }

    @Override
    public void setHeaderAlpha(float alpha)
    {
    }

    @Override
    public void setDissolveBand(float top, float height)
    {
    }

    /** The card scrolled clean off the top edge of the scroll view. */
    private boolean scrolledAway()
    {
        // True once the card's bottom edge is at or above the view's top edge; always false
        // without a scroll panel.
        return this.scroll != null && this.paintBottom() <= this.scroll.viewTop();
    }

    private void extractCard(WLGraphics2D graphics, float x, float y, float w, float h, float alpha)
    {
        // Inside a scroll panel, widen the scissor sideways and downward so the card's shadow
        // isn't clipped, then restore the original scissor.
        WLRect outer = this.scroll != null ? graphics.scissor() : null;
        // With no scroll panel, or no active scissor, the card is drawn without touching the
        // scissor.
        if (outer == null)
        {
            this.emitCard(graphics, x, y, w, h, alpha);
            return;
        }
        // Example: at uiScale 2 the scissor grows by 128 px left, right and down; the top edge
        // stays, so nothing spills above the view.
        int room = Math.round(this.s(SHADOW_ROOM));
        graphics.disableScissor();
        enableScreenScissor(graphics,
            outer.left() - room, outer.top(), outer.right() + room, outer.bottom() + room);
        try { this.emitCard(graphics, x, y, w, h, alpha); }
        finally
        {
            // Restoring in finally keeps a failed draw from leaving the widened scissor active for
            // later widgets.
            graphics.disableScissor();
            enableScreenScissor(graphics, outer.left(), outer.top(), outer.right(), outer.bottom());
        }
    }

    private void emitCard(WLGraphics2D graphics, float x, float y, float w, float h, float alpha)
    {
        graphics.glass().dimensions(x, y, w, h)
            .cornerRadius(PopoverHost.panelCornerRadius())
            .style(PopoverHost.panelStyle(CARD_LAYER)
                .appearanceAs(30)
                .scaled(this.uiScale)
                .opacity(alpha)
                .fadeKey(CARD_FADE_KEY))
            .extract();
    }

    /** Enables a scissor in raw screen coordinates by resetting the pose to identity for the call. */
    private static void enableScreenScissor(WLGraphics2D graphics, int x0, int y0, int x1, int y1)
    {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The scissor bounds are already in screen space, so the current translation and scale are
        // cleared; otherwise they would be applied a second time.
        pose.identity();
        try
        {
            graphics.enableScissor(x0, y0, x1, y1);
        }
        finally
        {
            pose.popMatrix();
        }
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta)
    {
        float a = this.alpha();
        // Invisible -> no backdrop, no text.
        if (a <= 0.001f)
        {
            return;
        }
        float x = this.getX();
        float y = this.getY();
        float w = this.getWidth();
        float h = this.getHeight();
        float pad = this.s(PAD);

        this.extractCard(graphics, x, y, w, h, a);

        float left = x + pad;
        // Example: (104 + 6 + 104) = 214 base px; at uiScale 1.5 the button row is 321 px wide.
        float buttonsW = this.s(PRIMARY_W + BUTTON_GAP + SECONDARY_W);
        // The button row is right-aligned inside the padding; the heading gets whatever is left to
        // its left.
        float buttonsLeft = x + w - pad - buttonsW;
        float centerY = y + h / 2f;
        float buttonH = this.s(BUTTON_H);
        float buttonY = centerY - buttonH / 2f;
        this.extractButtons(graphics, buttonsLeft, buttonY, mouseX, mouseY, delta, a);
        ResetButton.lift(false, () ->
        {
            // The heading's right edge stops TEXT_GAP short of the buttons, so truncated text
            // never runs under them.
            this.extractHeading(graphics, left, buttonsLeft - this.s(TEXT_GAP),
                centerY - this.s(WELL_SIZE) / 2f, a);
            // Labels are drawn after the buttons, so they paint over the button faces.
            this.extractButtonLabel(graphics, this.installButton, this.installLabel(),
                Theme.get().onAccent(), a);
            this.extractButtonLabel(graphics, this.modrinthButton, "View on Modrinth",
                Theme.get().label(), a);
        });
    }

    /** Update well + the two text lines, vertically centered against the button row. */
    private void extractHeading(WLGraphics2D graphics, float left, float right, float areaY, float a)
    {
        float well = this.s(WELL_SIZE);
        int green = green();
        // Well: a faded wash of the green behind the update glyph.
        int wellFill = ColorUtils.withAlpha(ColorUtils.withAlpha(green, WELL_FILL_ALPHA), a);
        graphics.fillRoundedGradient(left, areaY, left + well, areaY + well,
            wellFill, wellFill, wellFill, wellFill, this.s(WELL_CORNER));
        Icons.UPDATE.extractCentered(graphics,
            left + well / 2f, areaY + well / 2f, this.s(WELL_ICON), ColorUtils.withAlpha(green, a), 0f);

        float textX = left + well + this.s(WELL_GAP);
        if (right <= textX) return; // panel too narrow for text

        float metaSize = Type.CAPTION1.size() * this.uiScale;
        float nameSize = Type.TITLE3.size() * this.uiScale;
        // Meta line in the upper part of the well, name line in the lower part.
        float metaCenterY = areaY + well * 0.27f;
        float nameCenterY = areaY + well * 0.68f;

        // The eyebrow may take the whole text width; the status line only gets what remains after
        // it.
        String eyebrow = Fonts.SFPRO_DISPLAY_MEDIUM.truncate(this.eyebrow(), metaSize, right - textX);
        drawText(graphics, Fonts.SFPRO_DISPLAY_MEDIUM, eyebrow, textX, metaCenterY, metaSize,
            ColorUtils.withAlpha(this.eyebrowColor(), a));

        String status = this.statusText();
        float statusX = textX + Fonts.SFPRO_DISPLAY_MEDIUM.width(eyebrow, metaSize) + this.s(META_GAP);
        // DONE and DOWNLOADING give an empty status; it is also skipped when the eyebrow leaves no
        // room.
        if (!status.isEmpty() && statusX < right)
        {
            drawText(graphics, Fonts.SFPRO_DISPLAY,
                Fonts.SFPRO_DISPLAY.truncate(status, metaSize, right - statusX),
                statusX, metaCenterY, metaSize, ColorUtils.withAlpha(this.statusColor(), a));
        }

        String name = Fonts.SFPRO_DISPLAY_BOLD.truncate(
            this.update.displayName() + " " + this.update.latestVersion(), nameSize, right - textX);
        drawText(graphics, Fonts.SFPRO_DISPLAY_BOLD, name, textX, nameCenterY, nameSize,
            ColorUtils.withAlpha(Theme.get().label(), a));
    }

    /** Lay out + draw the two action buttons inside the card. */
    private void extractButtons(WLGraphics2D graphics, float left, float y, int mouseX, int mouseY, float delta, float a)
    {
        float buttonH = this.s(BUTTON_H);

        this.layOut(this.installButton, left, y, this.s(PRIMARY_W), buttonH, a);
        // Recomputed every frame, so the button follows installState without an explicit refresh.
        this.installButton.active = this.canInstall();
        // Only the RGB bits are passed; the palette color's alpha is masked off.
        this.installButton.style().tint(green() & 0xFFFFFF, PRIMARY_TINT);
        this.layOut(this.modrinthButton, left + this.s(PRIMARY_W) + this.s(BUTTON_GAP), y, this.s(SECONDARY_W), buttonH, a);
        graphics.widget(this.installButton, mouseX, mouseY, delta);
        graphics.widget(this.modrinthButton, mouseX, mouseY, delta);
    }

    /** The label centered inside {@code button}, ellipsized to fit; dimmed while the button is inactive. */
    private void extractButtonLabel(WLGraphics2D graphics, WLButton button, String label, int color, float alpha)
    {
        float fontSize = Type.CAPTION1.size() * this.uiScale;
        float textPad = this.s(6f);
        String text = Fonts.SFPRO_DISPLAY.truncate(label, fontSize, button.getWidth() - textPad * 2f);
        float centerX = button.getX() + button.getWidth() / 2f;
        float centerY = button.getY() + button.getHeight() / 2f;
        // At pixelated sizes the font's pixel-center helpers place the text; otherwise it is
        // centred by measured width and BUTTON_BASELINE_CENTER.
        boolean pixelSnap = Fonts.SFPRO_DISPLAY.pixelated(fontSize);
        float textX = pixelSnap ? Fonts.SFPRO_DISPLAY.leftForPixelCenter(centerX, text, fontSize)
            : centerX - Fonts.SFPRO_DISPLAY.width(text, fontSize) / 2f;
        float textY = pixelSnap ? Fonts.SFPRO_DISPLAY.topForPixelCenter(centerY, fontSize)
            : centerY - BUTTON_BASELINE_CENTER * fontSize;
        // An inactive button's label is drawn at half the card alpha.
        float shown = button.active ? alpha : alpha * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(graphics, text, textX, textY, fontSize, ColorUtils.withAlpha(color, shown));
    }

    private void layOut(WLButton button, float x, float y, float width, float height, float alpha)
    {
        button.setX(Math.round(x));
        button.setY(Math.round(y));
        button.setWidth(Math.round(width));
        button.setHeight(Math.round(height));
        // Radius is half the unrounded height, giving a pill shape.
        button.setCornerRadius(height / 2f);
        button.setAlpha(alpha);
    }

    // -- state mapping --------------------------------------------------------------------------

    private boolean canInstall()
    {
        // FAILED stays clickable so "Try Again" works; NONE is clickable unless a blocked reason
        // is set.
        return this.update.blockedReason() == null
            && this.update.installState() != ModUpdate.Install.DOWNLOADING
            && this.update.installState() != ModUpdate.Install.DONE;
    }

    private String eyebrow()
    {
        // No default branch: a new Install constant fails to compile here, in installLabel and in
        // statusText, until it is handled.
        return switch (this.update.installState())
        {
            case DOWNLOADING -> "DOWNLOADING";
            case DONE -> "READY AFTER RESTART";
            case FAILED -> "INSTALL FAILED";
            case NONE -> "UPDATE AVAILABLE";
        };
    }

    private int eyebrowColor()
    {
        return switch (this.update.installState())
        {
            case DOWNLOADING -> Theme.get().accent();
            case FAILED -> Theme.get().destructive();
            default -> green();
        };
    }

    private String installLabel()
    {
        return switch (this.update.installState())
        {
            case DOWNLOADING -> "Downloading...";
            case DONE -> "Installed";
            case FAILED -> "Try Again";
            case NONE -> "Install " + this.update.latestVersion();
        };
    }

    private String statusText()
    {
        return switch (this.update.installState())
        {
            case DONE -> ""; // the eyebrow carries it
            case DOWNLOADING -> "";
            case FAILED -> this.update.installError();
            case NONE ->
            {
                String blocked = this.update.blockedReason();
                // A blocked reason replaces the current-version line.
                yield blocked != null ? blocked : "You have " + this.update.currentVersion();
            }
        };
    }

    private int statusColor()
    {
        return switch (this.update.installState())
        {
            case FAILED -> Theme.get().destructive();
            default -> Theme.get().tertiaryLabel();
        };
    }

    // -- text helper --------------------------------------------------------------------------

    /** Draw {@code text} with its vertical center at {@code centerY}. */
    private static void drawText(WLGraphics2D graphics, MsdfFont font, String text, float x, float centerY, float fontSize, int color)
    {
        // The centre is shifted down by half of fontSize * 0.59043 to get the baseline; example:
        // at size 12 the baseline sits about 3.54 px below centerY.
        font.extract(graphics, text, x,
            font.topForBaseline(centerY + fontSize * 0.59043f * 0.5f, fontSize), fontSize, color);
    }

    /** The muted green used for captions, the well and the shortcut icon. */
    public static int green()
    {
        int[] palette = Theme.get().systemPalette();
        // Palettes with four or fewer entries fall back to the label color.
        return palette.length > GREEN_INDEX
            ? ColorUtils.lerpColor(palette[GREEN_INDEX], 0xFF000000, GREEN_DARKEN)
            : Theme.get().label();
    }

    /** Actions are live only once the card is at least half visible. */
    private boolean interactive()
    {
        // Below half alpha, isMouseOver is false, so clicks pass through the card.
        return this.alpha() >= INTERACTIVE_ALPHA;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY)
    {
        return this.interactive() && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
    {
        // Any click inside the card is consumed, even one between or beside the buttons.
        if (!this.isMouseOver(event.x(), event.y())) return false;
        // else-if: at most one button receives a given click.
        if (this.installButton.isMouseOver(event.x(), event.y())) this.installButton.mouseClicked(event, doubleClick);
        else if (this.modrinthButton.isMouseOver(event.x(), event.y())) this.modrinthButton.mouseClicked(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event)
    {
        // Both buttons see the release, so a press that started on a button is cleaned up
        // even if the release lands off it.
        boolean install = this.installButton.mouseReleased(event);
        // Both results are stored before combining so that || can't skip the second button's
        // release.
        boolean modrinth = this.modrinthButton.mouseReleased(event);
        return install || modrinth;
    }

    /** The scroll-away affordance: an update icon button that scrolls the view to the top. */
    private final class Shortcut extends WLWidget
    {
        private final WLButton button;
        private float shown; // outer visibility (0..1)

        private Shortcut(final int[] anchor, final ScrollPanel scroll)
        {
            // anchor[2] is both width and height, so the shortcut is always square and anchor
            // needs at least three entries: x, y, size.
            super(anchor[0], anchor[1], anchor[2], anchor[2]);
            this.button = WLButton.icon(anchor[0], anchor[1], anchor[2], anchor[2],
                b -> scroll.scrollTo(0f));
            // Seeded from the current scroll so it doesn't fade in on open.
            this.shown = this.wanted() ? 1f : 0f;
        }

        private boolean wanted()
        {
            return ModUpdateBanner.this.scrolledAway();
        }

        @Override
        protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta)
        {
            // Eases shown toward 1 while the card is scrolled away and toward 0 otherwise, at
            // SHORTCUT_FADE_SPEED, using the frame's elapsed seconds.
            this.shown = MathUtils.approach(this.shown, this.wanted() ? 1f : 0f,
                SHORTCUT_FADE_SPEED, WLRenderSystem.frameDeltaSeconds());
            // Final alpha is the widget alpha, clamped to [0, 1], times the fade.
            float a = Math.max(0f, Math.min(1f, this.getAlpha())) * this.shown;
            if (a <= 0.001f) return;
            this.button.setAlpha(a);
            graphics.widget(this.button, mouseX, mouseY, delta);
            float size = Math.min(this.button.getWidth(), this.button.getHeight()) * ICON_RATIO;
            float cx = this.button.getX() + this.button.getWidth() / 2f;
            float cy = this.button.getY() + this.button.getHeight() / 2f;
            ResetButton.lift(false, () -> Icons.UPDATE.extractCentered(
                graphics, cx, cy, size, ColorUtils.withAlpha(ModUpdateBanner.green(), a), 0f));
        }

        /** Half-visible gate, same rule as the card's buttons. */
        private boolean interactive()
        {
            // Gated on the fade itself, not the combined alpha; the widget's own alpha only has to
            // be above 0.001.
            return this.shown >= INTERACTIVE_ALPHA && this.getAlpha() > 0.001f;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY)
        {
            // A faded-out shortcut must not swallow input meant for the content beneath it.
            return this.interactive() && this.button.isMouseOver(mouseX, mouseY);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
        {
            if (!this.isMouseOver(event.x(), event.y())) return false;
            this.button.mouseClicked(event, doubleClick);
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event)
        {
            // The release is forwarded without a hover check, so a press that began on the button
            // is always cleared.
            return this.button.mouseReleased(event);
        }
    }
}
