// Stand-in for the game's screen base class (net.minecraft.client.gui.screens.Screen): only what this project calls.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A full-window screen. Input goes to its children: a click to the first child that takes it, which
 * then holds the focus; drags, releases, keys and typed text to the focused child; scrolling to the
 * first child under the mouse. Escape closes the screen.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called when the screen is shown: takes the window's GUI size and builds the widgets. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.width = width;
        this.height = height;
        this.rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        this.children.clear();
        this.renderables.clear();
        this.setFocused(null);
        this.init();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.rebuildWidgets();
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    /** On while a world is loaded behind the screen. */
    public boolean isInGameUi() {
        return this.minecraft.level != null;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        this.renderables.add(widget);
        this.children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) {
            this.renderables.remove(renderable);
        }
        this.children.remove(widget);
        if (this.focused == widget) {
            this.setFocused(null);
        }
    }

    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    @Nullable
    public GuiEventListener getFocused() {
        return this.focused;
    }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (this.focused != null && this.focused != listener) {
            this.focused.setFocused(false);
        }
        this.focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.mouseClicked(event, doubleClick)) {
                this.setFocused(child);
                this.dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        this.dragging = false;
        return this.focused != null && this.focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return this.dragging && this.focused != null && this.focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            this.onClose();
            return true;
        }
        return this.focused != null && this.focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return this.focused != null && this.focused.charTyped(event);
    }

    /** Files dropped on the window while this screen is open; nothing takes them by default. */
    public void onFilesDrop(List<Path> paths) {
    }

    /** A frame of the screen as the game draws it: the background, then the screen over it. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.nextStratum();
        this.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the widgets, in the order they were added. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(this.renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Over a world only the transparent fill; otherwise the panorama, the blur and the menu
     * backdrop. The stand-in has no textures, so only the blur request reaches the extractor.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (this.isInGameUi()) {
            this.extractTransparentBackground(graphics);
        } else {
            this.extractPanorama(graphics, partialTick);
            this.extractBlurredBackground(graphics);
            this.extractMenuBackground(graphics, 0, 0, this.width, this.height);
        }
    }

    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
        graphics.blurBeforeThisStratum();
    }

    protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) {
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
    }

    protected void extractMenuBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
    }
}
