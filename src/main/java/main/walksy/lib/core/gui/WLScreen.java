package main.walksy.lib.core.gui;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.screen.ScreenBridge;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Base of the library's screens. Each frame it draws the screen's own content, then its widgets
 * under the content transform at the content opacity, then the overlay, inside one screen frame
 * (the cursor the frame asked for is applied at its end). A focused widget sees Escape before
 * the screen closes on it. Closing returns to the screen it was opened from.
 */
public abstract class WLScreen extends ScreenBridge {

    private final Screen parent;

    private boolean contentTransformActive;

    protected WLScreen(Screen parent, String title) {
        super(Component.literal(title));
        this.parent = parent;
    }

    /** The UI scale from the Appearance page (1 = 100%). */
    public static float uiScaleFactor() {
        return WalksyLib.getInstance().getAppearancePage().uiScale();
    }

    /** How much larger than its base size a panel is drawn; it follows the UI scale. */
    public static float sizeMultiplier() {
        return uiScaleFactor();
    }

    /** One device pixel, in GUI units. */
    public static float hairlinePx() {
        return 1f / DevicePixels.perLogicalY();
    }

    /** {@code y} snapped to the nearest device pixel, in GUI units. */
    public static float snapPhysical(float y) {
        float perLogical = DevicePixels.perLogicalY();
        return Math.round(y * perLogical) / perLogical;
    }

    @Override
    protected final void renderFrame(WLGraphics2D graphics, int mouseX, int mouseY, float deltaTicks) {
        WLRenderSystem.beginScreenFrame();
        extract(graphics, mouseX, mouseY, deltaTicks);

        float opacity = contentOpacity();
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.setAlpha(opacity);
            }
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        contentTransformActive = true;
        try {
            applyContentTransform(pose);
            renderChildren(graphics, mouseX, mouseY, deltaTicks);
        } finally {
            contentTransformActive = false;
            pose.popMatrix();
        }

        extractOverlay(graphics, mouseX, mouseY, deltaTicks);
        WLRenderSystem.endScreenFrame(graphics);
    }

    /** Draws the screen's own content, before its widgets. */
    public abstract void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta);

    /** Draws over the widgets. Nothing by default. */
    protected void extractOverlay(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
    }

    /** Moves the widgets while the screen animates. Nothing by default. */
    protected void applyContentTransform(Matrix3x2fStack pose) {
    }

    /** Whether the widgets are being drawn under {@link #applyContentTransform}. */
    protected boolean isContentTransformActive() {
        return contentTransformActive;
    }

    /** The alpha every widget is drawn at. */
    protected float contentOpacity() {
        return 1f;
    }

    /** Whether anything on the screen is still moving. */
    protected boolean isAnimating() {
        return false;
    }

    /** Readies the screen for a frame drawn ahead of time, before it is shown. */
    protected void prepareWarmFrame() {
    }

    /** Hands files dropped on the window to the library's drop targets. */
    @Override
    public void onFilesDrop(List<Path> paths) {
        WalksyLib.getInstance().onFileDrop(paths);
    }

    /** A focused text field takes Escape to drop its focus; otherwise Escape closes the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && getFocused() != null && getFocused().keyPressed(event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    /** Leaves the cursor as the game had it. */
    @Override
    public void removed() {
        super.removed();
        WLRenderSystem.cursors().reset();
    }

    /** Returns to the screen this one was opened from. */
    @Override
    public void onClose() {
        WLClient.setScreen(parent);
    }
}
