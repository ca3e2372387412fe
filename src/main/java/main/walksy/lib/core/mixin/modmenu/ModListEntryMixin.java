/*
 * Changes ModMenu list entries for this library and for the mods it lists as entry points. The
 * constructor hook decides once whether an entry qualifies and builds a content extractor for it.
 * Qualifying rows are drawn through that extractor, except while the panel screen is open.
 * Clicking their config opens WalksyLibPanelScreen instead of ModMenu's own screen, animating from
 * the row's highlight rectangle. Both hooks take the row bounds from the same four helpers.
 */
package main.walksy.lib.core.mixin.modmenu;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;
import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;
import com.terraformersmc.modmenu.util.mod.Mod;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.ModListEntryContentExtractor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModListEntry.class)
public abstract class ModListEntryMixin extends ObjectSelectionList.Entry<ModListEntry> {

    @Unique
    private ModListEntryContentExtractor extractor;

    @Unique
    private boolean depends;

    @Unique
    private boolean isLibrary;

    @Shadow
    @Final
    public Mod mod;

    @Shadow
    @Final
    protected ModListWidget list;

    @Shadow
    public abstract int getXOffset();

    @Shadow
    public abstract int getYOffset();

    @Inject(method = "<init>", at = @At("TAIL"))
    private void init(Mod mod, ModListWidget list, CallbackInfo ci) {
        // Depends is computed once, at construction, so later changes to the entry point list are
        // not seen by entries that already exist. The library's own entry always counts as
        // dependent.
        this.isLibrary = "walksylib".equals(this.mod.getId());
        this.depends = this.isLibrary
                || WalksyLib.getInstance().getModEntryPointList().contains(this.mod.getId());
        this.extractor = new ModListEntryContentExtractor(this.mod, this.list);
    }

    @Inject(method = "extractContent", at = @At("HEAD"), cancellable = true)
    public void renderIconGlass(GuiGraphicsExtractor drawContext, int mouseX, int mouseY, boolean hovered,
                                float delta, CallbackInfo ci) {
        // Ci is never cancelled here, so ModMenu's own content still draws after the extractor.
        // Non-dependent rows, and every row while the panel screen is showing, get only the
        // original rendering.
        if (!this.depends || WLClient.screen() instanceof WalksyLibPanelScreen) {
            return;
        }
        // Selection is an identity check against the list's selected entry. The cast through
        // Object is needed because this mixin class does not extend ModListEntry at compile time.
        this.extractor.extract(
                GuiContext.graphics(drawContext),
                this.walksylib$left(),
                this.walksylib$contentTop(),
                this.walksylib$right(),
                this.walksylib$bottom(),
                hovered,
                this.list.getSelected() == (ModListEntry) (Object) this,
                delta
        );
    }

    @Inject(method = "openConfig", at = @At("HEAD"), cancellable = true)
    private void openWalksyConfigOnClick(CallbackInfo ci) {
        // Entries that don't depend on the library fall through to ModMenu's original openConfig.
        if (!this.depends) {
            return;
        }
        LiquidRect origin = ModListEntryContentExtractor.highlightRect(
                this.walksylib$left(),
                this.walksylib$contentTop(),
                this.walksylib$right(),
                this.walksylib$bottom()
        );
        WalksyLibPanelScreen screen = new WalksyLibPanelScreen(
                WLClient.screen(),
                this.mod.getName(),
                origin,
                ModListEntryContentExtractor.style()
        );
        // The current screen becomes the panel's parent. The library's own row opens on all mods,
        // and any other row preselects its own mod id.
        WLClient.setScreen(this.isLibrary ? screen.openOnAllMods() : screen.preselect(this.mod.getId()));
        // Cancelling stops ModMenu from also opening its own config screen.
        ci.cancel();
    }

    @Unique
    private int walksylib$left() {
        return this.getX() + this.getXOffset();
    }

    @Unique
    private int walksylib$contentTop() {
        return this.getContentY() + this.getYOffset();
    }

    @Unique
    private int walksylib$right() {
        // Right is left plus the row width. For example, x 10, offset 5 and width 200 give left 15
        // and right 215.
        return this.getX() + this.getXOffset() + this.getWidth();
    }

    @Unique
    private int walksylib$bottom() {
        // Top comes from the content Y, but bottom uses the row's Y plus its height. With y 40,
        // offset 0 and height 36, bottom is 76 whatever the content inset is.
        return this.getY() + this.getYOffset() + this.getHeight();
    }
}
