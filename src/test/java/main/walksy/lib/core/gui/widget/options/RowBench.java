package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/**
 * Drives an option row directly, for the jobs that happen inside a popover: the row is drawn and
 * clicked, the popover it opens is caught from its row context and then drawn and clicked as its
 * host does, with its panel at 0,0.
 */
public final class RowBench {

    public final WLGraphics2D graphics = GuiContext.graphics(new GuiGraphicsExtractor(new GuiRenderState(), 427, 240));
    /** The popover the row opened last, and its panel size. */
    public PopoverHost.PopoverContent popover;
    public int panelW, panelH;
    public final RowContext ctx = new RowContext(o -> {}, (anchor, content) -> popover = content,
            (anchor, content) -> popover = content, (anchor, x, y, content) -> popover = content, () -> popover = null);

    public RowBench() {
        Fonts.load();
    }

    /** One frame as the game draws it, so nothing drawn here is left queued for a later frame. */
    private static void frame(Runnable body) {
        WLRenderSystem.beginFrame();
        body.run();
        WLRenderSystem.renderGlass();
        WLRenderSystem.finishGuiFrame();
        WLRenderSystem.flushText();
    }

    public void draw(AbstractWidget row) {
        frame(() -> graphics.widget(row, -1, -1, 0f));
    }

    /** A left click with its release, after a frame that lays the row out. */
    public void click(AbstractWidget row, double x, double y) {
        draw(row);
        row.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        row.mouseReleased(new MouseButtonEvent(x, y, 0));
    }

    /** Draws the open popover in a {@code w} by {@code h} panel at 0,0, inside its clip. */
    public void drawPopover(int w, int h) {
        panelW = w;
        panelH = h;
        frame(() -> {
            graphics.enableScissor(0, 0, w, h);
            popover.extract(graphics, 0, 0, w, h, -1, -1, 1f, 1f);
            graphics.disableScissor();
        });
    }

    /** A popover click with {@code button} and its release, each after a frame unless it closed the popover. */
    public void clickPopover(double x, double y, int button) {
        drawPopover(panelW, panelH);
        PopoverHost.PopoverContent content = popover;
        content.mouseClicked(new MouseButtonEvent(x, y, button), false, 0, 0, panelW, panelH);
        content.mouseReleased(new MouseButtonEvent(x, y, button));
        if (popover != null) drawPopover(panelW, panelH);
    }

    public void clickPopover(double x, double y) {
        clickPopover(x, y, 0);
    }

    /** A press at {@code x,y} dragged to {@code toX,toY} and released there. */
    public void dragPopover(double x, double y, double toX, double toY) {
        drawPopover(panelW, panelH);
        PopoverHost.PopoverContent content = popover;
        content.mouseClicked(new MouseButtonEvent(x, y, 0), false, 0, 0, panelW, panelH);
        content.mouseDragged(new MouseButtonEvent(toX, toY, 0), toX - x, toY - y, 0, 0, panelW, panelH);
        content.mouseReleased(new MouseButtonEvent(toX, toY, 0));
        if (popover != null) drawPopover(panelW, panelH);
    }

    public void type(String text) {
        text.chars().forEach(c -> popover.charTyped(new CharacterEvent(c, 0)));
    }

    public void key(int key, int modifiers) {
        popover.keyPressed(new KeyEvent(key, 0, modifiers));
    }
}
