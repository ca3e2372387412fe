/*
 * Draws an update-available card for one ModUpdate and forwards clicks to its two buttons. extract
 * lays out the card top-down from fixed scaled metrics, and the heading, the version-jump row, the
 * status line and the install button's label, enabled flag and tint are all re-read from the
 * update's install state on every frame. The buttons are created at placeholder bounds and only
 * get real positions when extract calls layOut, so click handling hit-tests whatever rects the
 * last frame left. The widget's height is fixed once in the constructor from the same metrics.
 */
package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.mods.remote.ModrinthApi;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.client.input.MouseButtonEvent;

/**
 * The "update available" hero atop the Updates panel: one glass card holding a green icon well with the
 * state eyebrow and name + version title, the {@code current -> latest} version jump with its Minecraft
 * compat line, the install and Modrinth buttons with a status line beside them, and a "WHAT'S NEW"
 * section label beneath the card.
 */
public final class UpdateHeroWidget extends WLWidget {
    /**
     * Spacing constants are in unscaled units and pass through s(); PILL_HEIGHT is instead a
     * multiplier of the meta text size, and the two *_FILL_ALPHA values are handed to
     * ColorUtils.withAlpha.
     */
    private static final float PAD = 12f;
    private static final float CARD_CORNER = 12f;
    private static final float WELL_SIZE = 34f, WELL_CORNER = 10f, WELL_ICON = 16f, WELL_GAP = 10f, WELL_FILL_ALPHA = 0.16f;
    private static final float ROW_GAP = 10f, PILL_PAD_X = 6f, PILL_HEIGHT = 1.6f, PILL_FILL_ALPHA = 0.18f, ARROW_SIZE = 7f, ARROW_GAP = 5f, META_GAP = 8f;
    private static final float BUTTON_H = 20f, PRIMARY_W = 104f, SECONDARY_W = 104f, BUTTON_GAP = 6f;
    private static final float STATUS_GAP = 10f;
    private static final float SECTION_GAP = 22f, SECTION_LABEL_GAP = 10f;
    private static final float PRIMARY_TINT = 1.25f;

    /**
     * Read on every frame for version strings, install state, blocked reason and error text.
     */
    private final ModUpdate update;
    /**
     * Captured once at construction, so every scaled size and the fixed height use this factor for
     * the widget's lifetime.
     */
    private final float uiScale = WLScreen.uiScaleFactor();
    /** The glass "knob" style the Reset button uses, drawn here for the card. */
    private final GlassStyle cardStyle = ResetButton.knobStyle(10);
    /**
     * Bounds start as a 1x1 placeholder; extractButtons repositions both buttons on every frame.
     */
    private final WLButton installButton;
    private final WLButton modrinthButton;

    public UpdateHeroWidget(ModUpdate update, int x, int y, int width) {
        super(x, y, width, 1);
        this.update = update;
        // The install label is set per install state in extract.
        installButton = new WLButton(0, 0, 1, 1, "", press -> update.installLatest());
        installButton.setTextColor(Theme.get().onAccent());
        installButton.style().layer(12); // above the card
        modrinthButton = new WLButton(0, 0, 1, 1, "View on Modrinth", press -> WLClient.openUri(update.pageUrl()));
        modrinthButton.style().layer(12);
        // Height covers the card plus the gap and "WHAT'S NEW" label below it, rounded to whole
        // pixels; the label itself is drawn outside the card rectangle.
        setHeight(Math.round(cardHeight() + s(SECTION_GAP) + sectionLabelSize() + s(SECTION_LABEL_GAP)));
    }

    /**
     * Scales an unscaled design value by the captured uiScale, e.g. PAD 12 at scale 1.5 gives 18.
     */
    private float s(float v) { return v * uiScale; }

    private float eyebrowSize() { return Type.CAPTION1.size() * uiScale; }

    private float titleSize() { return Type.TITLE3.size() * uiScale; }

    private float metaSize() { return Type.CAPTION1.size() * uiScale; }

    private float sectionLabelSize() { return Type.FOOTNOTE.size() * uiScale; }

    /**
     * Chip height follows text size, so at a meta size of 10 a chip is 16 tall.
     */
    private float pillHeight() { return metaSize() * PILL_HEIGHT; }

    /**
     * Vertical stack: padding, icon well, gap, chip row, gap, button row, padding; at scale 1 with
     * a meta size of 10 that is 12+34+10+16+10+20+12 = 114.
     */
    private float cardHeight() {
        return s(PAD) + s(WELL_SIZE) + s(ROW_GAP) + pillHeight() + s(ROW_GAP) + s(BUTTON_H) + s(PAD);
    }

    @Override
    protected void extract(WLGraphics2D g, int mouseX, int mouseY, float delta) {
        // Alpha is clamped to [0,1] before it scales every colour and the glass opacity.
        float a = Math.max(0f, Math.min(1f, getAlpha()));
        // A fully faded widget draws nothing, buttons included.
        if (a <= 0.001f) return;
        float x = getX(), y = getY(), w = getWidth(), ch = cardHeight();

        // The whole panel is one glass card drawn directly.
        g.glass().dimensions(x, y, w, ch).cornerRadius(s(CARD_CORNER))
                .style(cardStyle.scaled(uiScale).opacity(a).fadeKey(0x0FDA_7E01L)).extract();

        float left = x + s(PAD), right = x + w - s(PAD);
        float wellTop = y + s(PAD);
        // Each row's top is derived from the one above, matching the order summed in cardHeight.
        float rowJumpTop = wellTop + s(WELL_SIZE) + s(ROW_GAP);
        float actionsTop = rowJumpTop + pillHeight() + s(ROW_GAP);
        // 224 is PRIMARY_W + BUTTON_GAP + SECONDARY_W (214) plus 10, so the status text begins 10
        // scaled units past the Modrinth button's right edge.
        float restartX = left + s(224f);

        // Heading, version row and status are drawn inside the ResetButton.lift callback, while
        // the buttons are drawn afterwards, outside it.
        ResetButton.lift(false, () -> {
            extractHeading(g, left, right, wellTop, a);
            extractVersionJump(g, left, right, rowJumpTop + pillHeight() / 2f, a);
            extractStatus(g, restartX, right, actionsTop + s(BUTTON_H) / 2f, a);
        });
        extractButtons(g, left, actionsTop, mouseX, mouseY, delta, a);

        // Section label beneath the card.
        float labelSize = sectionLabelSize();
        // The label's vertical centre sits SECTION_GAP below the card's bottom edge plus half the
        // label height.
        float labelCenter = y + ch + s(SECTION_GAP) + labelSize / 2f;
        drawText(g, Fonts.SFPRO_DISPLAY_MEDIUM, "WHAT'S NEW", x, labelCenter, labelSize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), a));
    }

    /** The green icon well, then the state eyebrow over the bold display-name + version title. */
    private void extractHeading(WLGraphics2D g, float left, float right, float wellTop, float a) {
        float well = s(WELL_SIZE);
        int green = ModUpdateBanner.green();
        // The well uses green at WELL_FILL_ALPHA, then scaled again by the widget alpha so it
        // fades with the card.
        int wellFill = ColorUtils.withAlpha(ColorUtils.withAlpha(green, WELL_FILL_ALPHA), a);
        // Passing one colour to all four corners gives a flat rounded fill.
        g.fillRoundedGradient(left, wellTop, left + well, wellTop + well, wellFill, wellFill, wellFill, wellFill, s(WELL_CORNER));
        Icons.UPDATE.extractCentered(g, left + well / 2f, wellTop + well / 2f, s(WELL_ICON), ColorUtils.withAlpha(green, a), 0f);

        float tx = left + well + s(WELL_GAP);
        float eyebrowSize = eyebrowSize(), titleSize = titleSize();
        // Eyebrow and title centres sit at 27% and 68% of the well height, so the two lines
        // together span the well.
        float eyebrowCenter = wellTop + well * 0.27f, titleCenter = wellTop + well * 0.68f;
        drawText(g, Fonts.SFPRO_DISPLAY_MEDIUM, eyebrow(), tx, eyebrowCenter, eyebrowSize, ColorUtils.withAlpha(eyebrowColor(), a));
        // The title is truncated to the width between the text start and the card's right padding.
        String title = Fonts.SFPRO_DISPLAY_BOLD.truncate(update.displayName() + " " + update.latestVersion(), titleSize, right - tx);
        drawText(g, Fonts.SFPRO_DISPLAY_BOLD, title, tx, titleCenter, titleSize, ColorUtils.withAlpha(Theme.get().label(), a));
    }

    /** The version-jump row: the current version chip, a chevron, the green latest chip, then the quiet compat line. */
    private void extractVersionJump(WLGraphics2D g, float left, float right, float centerY, float a) {
        float metaSize = metaSize();
        // cx is a running cursor; each element advances it by its own width plus the gap that
        // follows.
        float cx = left;
        cx += pill(g, update.currentVersion(), cx, centerY, metaSize, Theme.get().secondaryLabel(), a);
        cx += s(ARROW_GAP);
        float chevron = s(ARROW_SIZE);
        Icons.CHEVRON.extractCentered(g, cx + chevron / 2f, centerY, chevron, ColorUtils.withAlpha(Theme.get().tertiaryLabel(), a), 0f);
        cx += chevron + s(ARROW_GAP);
        cx += pill(g, update.latestVersion(), cx, centerY, metaSize, ModUpdateBanner.green(), a);
        String compat = "for Minecraft " + ModrinthApi.gameVersion();
        float compatX = cx + s(META_GAP);
        // The compat line is skipped when the chips already reach the right padding, and otherwise
        // truncated to the space left.
        if (compatX < right)
            drawText(g, Fonts.SFPRO_DISPLAY, Fonts.SFPRO_DISPLAY.truncate(compat, metaSize, right - compatX), compatX, centerY, metaSize, ColorUtils.withAlpha(Theme.get().tertiaryLabel(), a));
    }

    private void extractStatus(WLGraphics2D g, float startX, float right, float centerY, float a) {
        String status = statusText();
        // Nothing is drawn for an empty status (DONE, or NONE with no blocked reason) or when
        // there is no width left.
        if (status.isEmpty() || right - startX <= 0) return;
        float statusSize = metaSize();
        drawText(g, Fonts.SFPRO_DISPLAY, Fonts.SFPRO_DISPLAY.truncate(status, statusSize, right - startX), startX, centerY, statusSize, ColorUtils.withAlpha(statusColor(), a));
    }

    /** The green-tinted install button and the Modrinth button, side by side under the chips. */
    private void extractButtons(WLGraphics2D g, float left, float top, int mouseX, int mouseY, float delta, float a) {
        float h = s(BUTTON_H);
        float primaryWidth = s(PRIMARY_W);
        layOut(installButton, left, top, primaryWidth, h, a);
        // Label, enabled flag and tint are reassigned on every frame so the button follows the
        // current install state.
        installButton.setLabel(installLabel());
        installButton.active = canInstall();
        // Masking with 0x00FFFFFF clears the alpha byte, so only the RGB of green is passed as the
        // tint.
        installButton.style().tint(ModUpdateBanner.green() & 0x00FFFFFF, PRIMARY_TINT);
        layOut(modrinthButton, left + primaryWidth + s(BUTTON_GAP), top, s(SECONDARY_W), h, a);
        g.widget(installButton, mouseX, mouseY, delta);
        g.widget(modrinthButton, mouseX, mouseY, delta);
    }

    /** Position a button in extract-space and fade it with the card. */
    private void layOut(WLButton b, float bx, float by, float bw, float bh, float a) {
        // Bounds are rounded to whole pixels because the button stores integer positions and
        // sizes.
        b.setX(Math.round(bx)); b.setY(Math.round(by)); b.setWidth(Math.round(bw)); b.setHeight(Math.round(bh));
        // A radius of half the height gives capsule-shaped buttons.
        b.setCornerRadius(bh / 2f);
        b.setAlpha(a);
    }

    /** An info chip (current/latest version); returns its width. */
    private float pill(WLGraphics2D g, String text, float x, float centerY, float size, int color, float a) {
        // Width is the measured text plus PILL_PAD_X on both sides; the caller adds it to its
        // cursor.
        float w = Fonts.SFPRO_DISPLAY_MEDIUM.width(text, size) + s(PILL_PAD_X) * 2f, h = pillHeight();
        int fill = ColorUtils.withAlpha(ColorUtils.withAlpha(color, PILL_FILL_ALPHA), a);
        // Radius h/2 makes the chip a capsule of height pillHeight.
        g.fillRoundedGradient(x, centerY - h / 2f, x + w, centerY + h / 2f, fill, fill, fill, fill, h / 2f);
        drawText(g, Fonts.SFPRO_DISPLAY_MEDIUM, text, x + s(PILL_PAD_X), centerY, size, ColorUtils.withAlpha(color, a));
        return w;
    }

    /**
     * True once an install may start: nothing blocks the update and it is neither downloading nor done.
     */
    private boolean canInstall() {
        // FAILED and NONE both allow an install, so a failed install can be retried unless a
        // blocked reason is set.
        return update.blockedReason() == null
                && update.installState() != ModUpdate.Install.DOWNLOADING
                && update.installState() != ModUpdate.Install.DONE;
    }

    private String eyebrow() {
        // The switch covers all four install states; the same four-way split drives installLabel,
        // statusText and the colour methods.
        return switch (update.installState()) {
            case DOWNLOADING -> "DOWNLOADING";
            case DONE -> "READY AFTER RESTART";
            case FAILED -> "INSTALL FAILED";
            case NONE -> "UPDATE AVAILABLE";
        };
    }

    /** The eyebrow tint follows the install state (accent while downloading, destructive when failed, green otherwise). */
    private int eyebrowColor() {
        return switch (update.installState()) {
            case DOWNLOADING -> Theme.get().accent();
            case FAILED -> Theme.get().destructive();
            // Both NONE and DONE fall through to green.
            default -> ModUpdateBanner.green();
        };
    }

    private String installLabel() {
        return switch (update.installState()) {
            case DOWNLOADING -> "Downloading...";
            case DONE -> "Installed";
            case FAILED -> "Try Again";
            case NONE -> "Install " + update.latestVersion();
        };
    }

    private String statusText() {
        return switch (update.installState()) {
            case DOWNLOADING -> "Downloading from Modrinth...";
            case DONE -> "";
            // The error text is appended as-is after the fixed prefix.
            case FAILED -> "That did not work: " + update.installError();
            // Before any install runs, the reason the update is blocked (if any) takes the status line.
            case NONE -> {
                String blocked = update.blockedReason();
                yield blocked != null ? blocked : "";
            }
        };
    }

    private int statusColor() {
        return switch (update.installState()) {
            case DONE -> ModUpdateBanner.green();
            case FAILED -> Theme.get().destructive();
            // NONE and DOWNLOADING use the secondary label colour.
            default -> Theme.get().secondaryLabel();
        };
    }

    private static void drawText(WLGraphics2D g, MsdfFont font, String text, float x, float centerY, float size, int color) {
        // Text is placed by its vertical centre: the baseline is set at centerY plus size ×
        // 0.59043 / 2, an offset that grows with the text size.
        font.extract(g, text, x, font.topForBaseline(centerY + size * 0.59043f * 0.5f, size), size, color);
    }

    // Forward clicks to the two hero controls, each hit-tested by its current (extract-space) rect.
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        // The install button is tested first, so it wins if the two rects ever overlap; a click
        // outside both returns false.
        if (installButton.isMouseOver(click.x(), click.y())) return installButton.mouseClicked(click, doubleClick);
        if (modrinthButton.isMouseOver(click.x(), click.y())) return modrinthButton.mouseClicked(click, doubleClick);
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Both buttons receive the release before the results are combined, because the two calls
        // run ahead of the ||, which would otherwise skip the second.
        boolean install = installButton.mouseReleased(click);
        boolean modrinth = modrinthButton.mouseReleased(click);
        return install || modrinth;
    }
}
