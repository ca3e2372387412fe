/*
 * Shows an "Edit HUD" pill that opens the HUD editor for the option's HUD space. extractControl
 * recomputes the pill's bounds every frame and stores them in fields that isOverPill reads, so hit
 * tests use the last drawn geometry and match nothing before the first draw. A left press over the
 * uncovered pill arms a PressGate. A release over the pill replaces the current screen with a
 * HudEditScreen, passing the screen that was current at release. PressFeel draws the glass and the
 * label with press feedback, while hoverAnim eases toward the hover state.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.PressFeel;
import main.walksy.lib.core.gui.widget.PressGate;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.client.input.MouseButtonEvent;

/** a pill-shaped button (like ResetButton) that opens the HUD editor for its space. */
public final class HudSpaceOptionWidget extends OptionRowWidget<Runnable> {

    private final PressGate gate = new PressGate();
    private final PressFeel feel = new PressFeel();
    /**
     * The counter is shared by all rows and gives each row its own fade key, the first being
     * 9_263_823.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(9_263_822L);

    private static final String LABEL = "Edit HUD";
    private static final float PILL_H_PADDING = 8f;
    private static final float PILL_HEIGHT_RATIO = 0.8f;
    private static final float HOVER_SPEED = 14f;

    /** Knob style with its fade key, built once. */
    private final GlassStyle pillStyle =
            ResetButton.knobStyle(10).fadeKey(FADE_KEYS.incrementAndGet());

    /**
     * The pill bounds in screen pixels, written each frame by extractControl and read by
     * isOverPill.
     */
    private float pillX0;
    private float pillY0;
    private float pillW;
    private float pillH;
    private float hoverAnim;

    public HudSpaceOptionWidget(Option<Runnable> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float bandAlpha, boolean available) {
        float textSize = Type.FOOTNOTE.size() * uiScale;
        // For example, a label height of 20 gives pillH 16 and centers the pill 2 pixels below the
        // row top.
        pillH = rowLabelHeight() * PILL_HEIGHT_RATIO;
        // The width is the text width plus 8 scaled units on each side; text 40 wide at scale 1
        // gives 56.
        pillW = Fonts.SFPRO_DISPLAY.width(LABEL, textSize) + PILL_H_PADDING * 2 * uiScale;
        pillX0 = getX() + getWidth() - PADDING * uiScale - pillW;
        pillY0 = getY() + (rowLabelHeight() - pillH) / 2f;

        // Hover also needs availability, whereas the cursor request gets the raw overlap and the
        // availability separately.
        boolean hovered = available && isOverPill(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(isOverPill(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY), available);
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);

        feel.update(PressFeel.held(gate), mouseX, mouseY, pillX0, pillY0, pillW, pillH, uiScale);
        feel.glass(graphics, pillH / 2f).style(pillStyle.scaled(uiScale).opacity(bandAlpha)).hover(hoverAnim).extract();

        // 0.59043 of the text size is used as the cap height, so adding half of it to the pill
        // center centers the capitals vertically.
        float capHeight = textSize * 0.59043f;
        float baseline = pillY0 + pillH / 2f + capHeight * 0.5f;
        feel.content(graphics, () -> Fonts.SFPRO_DISPLAY.extract(graphics, LABEL,
                pillX0 + (pillW - Fonts.SFPRO_DISPLAY.width(LABEL, textSize)) / 2f,
                Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize,
                ColorUtils.withAlpha(Theme.get().label(), bandAlpha)));
    }

    private boolean isOverPill(double mx, double my) {
        // The pillW check rejects every point until a frame has set the bounds; each edge range
        // includes its start but not its end.
        return pillW > 0 && mx >= pillX0 && mx < pillX0 + pillW && my >= pillY0 && my < pillY0 + pillH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Arms on a left press over the pill; opens the editor on release over the pill.
        if (event.button() != 0 || !isInteractive() || !isOverPill(event.x(), event.y())
                || coveredByOverlay(event.x(), event.y())) {
            // Only the left button (0) over an uncovered pill on an interactive row can arm the
            // gate.
            return false;
        }
        // The screen passed as the editor's parent is read when the release fires, not at the
        // press.
        return gate.arm(this::isOverPill,
                () -> WLClient.setScreen(new HudEditScreen(WLClient.screen(), this.option.getHudSpace())));
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return gate.release(event.x(), event.y());
    }

}
