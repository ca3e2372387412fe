package main.walksy.lib.core;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.config.option.OptionChangeLogger;
import main.walksy.lib.api.config.value.OfflineRegistries;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.render.PreviewEntities;
import main.walksy.lib.core.commands.WalksyLibCommands;
import main.walksy.lib.core.config.TickableOptions;
import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.config.internal.ChangelogConfig;
import main.walksy.lib.core.config.internal.GlassTestConfig;
import main.walksy.lib.core.config.internal.LogsConfig;
import main.walksy.lib.core.config.internal.PerformanceConfig;
import main.walksy.lib.core.config.internal.UpdateConfig;
import main.walksy.lib.core.config.serialization.FavoriteColors;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.widget.options.types.CroppedTextureOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.TextureOptionWidget;
import main.walksy.lib.core.hud.HudSpaces;
import main.walksy.lib.core.input.WLMouseHandler;
import main.walksy.lib.core.keybinds.KeyBinds;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.ModEntryPointList;
import main.walksy.lib.core.mods.data.ShieldStateDataTracker;
import main.walksy.lib.core.mods.remote.Changelog;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.mods.remote.ModUpdates;
import main.walksy.lib.core.mods.remote.SuggestedMods;
import main.walksy.lib.core.mods.remote.SupersededJars;
import main.walksy.lib.core.network.ServerControlNetworking;
import main.walksy.lib.core.network.ServerOptOuts;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.perf.PanelWarmup;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.sound.SoundAttributors;
import main.walksy.lib.core.teams.GlobalTeams;
import main.walksy.lib.core.toast.WLToast;
import main.walksy.lib.core.toast.WLToastManager;
import main.walksy.lib.core.utils.log.WLLogger;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

import org.jetbrains.annotations.Nullable;

/// The library lifecycle: config loading and game-event dispatch run here,
/// while the hooks into the game stay thin callers of these entry points.
public final class WalksyLib {

    /// Shared logger for all walksy lib code.
    ///
    /// @see WLLogger
    private static final WLLogger LOGGER = new WLLogger();

    /// How long an update-available toast stays up
    private static final float LAUNCH_NOTICE_SECONDS = 10.0F;

    /// How long an install-result toast stays up
    private static final float INSTALL_NOTICE_SECONDS = 12.0F;

    /// Holds the lone instance for [#getInstance()] to hand out; built lazily on first access
    private static volatile @Nullable WalksyLib instance;
    private final SoundAttributors soundAttributors;
    private final OptionChangeLogger optionChangeLogger;
    private final OfflineRegistries offlineRegistries;
    private final FavoriteColors favoriteColors;
    private final PreviewEntities previewEntities;
    private final PanelWarmup panelWarmup;
    private final Changelog changelog;
    private final SuggestedMods suggestedMods;
    private final ChangelogConfig changelogPage;
    private final GlassTestConfig glassTestPage;
    private final LogsConfig logsPage;
    private final UpdateConfig updatePage;
    private final ShieldStateDataTracker shieldStateData;
    private final ModEntryPointList modEntryPointList;
    private final TickableOptions tickableOptions;
    private final WLToastManager toastManager;
    private final GlobalTeams globalTeams;
    private final AppearanceConfig appearancePage;
    private final PerformanceConfig performancePage;
    private final KeyBinds keyBinds;
    private final HudSpaces hudSpaces;
    private final ModUpdates modUpdates;
    private final ServerOptOuts serverOptOuts;
    private final ServerControlNetworking serverControl;
    private final WLMouseHandler mouseHandler;
    private boolean updateChecksRegistered;

    /// kept private so [#getInstance()] stays the only way in
    private WalksyLib() {
        //publish the instance first, then spin up the shared state in a fixed order
        instance = this;
        // Components built below may call getInstance(). Because `instance` is already set, they
        // get this object rather than recursing, but any field not yet assigned is still null.
        // Keep this order in mind when reordering.
        this.soundAttributors = new SoundAttributors();
        this.optionChangeLogger = new OptionChangeLogger();
        this.offlineRegistries = new OfflineRegistries();
        this.favoriteColors = new FavoriteColors();
        this.previewEntities = new PreviewEntities();
        this.panelWarmup = new PanelWarmup();
        this.changelog = new Changelog();
        this.suggestedMods = new SuggestedMods();
        this.changelogPage = new ChangelogConfig();
        this.glassTestPage = new GlassTestConfig();
        this.logsPage = new LogsConfig();
        this.updatePage = new UpdateConfig();
        this.shieldStateData = new ShieldStateDataTracker();
        this.modEntryPointList = new ModEntryPointList();
        this.tickableOptions = new TickableOptions();
        this.toastManager = new WLToastManager();
        this.globalTeams = new GlobalTeams();
        this.appearancePage = new AppearanceConfig();
        this.performancePage = new PerformanceConfig();
        this.keyBinds = new KeyBinds();
        this.hudSpaces = new HudSpaces();
        this.modUpdates = new ModUpdates();
        this.serverOptOuts = new ServerOptOuts();
        // This needs serverOptOuts, so it must stay after the line that builds it.
        this.serverControl = new ServerControlNetworking(this.serverOptOuts);
        this.mouseHandler = new WLMouseHandler();
    }

    /// Runs during client initialization
    public void onInitializeClient() {
        // loads every mod's config
        this.loadConfigs();

        // claims the hud spaces every installed mod put in its config
        this.registerHudSpaces();

        // collect every mod's ticker, add the global one the appearance options drive
        this.tickableOptions.collect(this.modEntryPointList);
        // The method reference calls appearancePage.config() each time it is invoked, not once
        // here.
        this.tickableOptions.add(this.appearancePage::config);

        // Both steps iterate the mod list that loadConfigs filled through retrieve(), so they must
        // run after it.
        this.registerServerControl();
        this.registerUpdateChecks();
    }

    /// Raised once the client is ready; loads and warms the fonts
    public void onClientReady() {
        Fonts.load();
        // Warming runs after loading, at the UI scale current at this moment.
        Fonts.warm(WLScreen.uiScaleFactor());
    }

    /// @see #onInitializeClient()
    public void onClientTickEnd(final Minecraft minecraft) {
        this.tickableOptions.tick();
        this.serverControl.tick();
    }

    /// @see #onInitializeClient()
    public void onClientStopping() {
        //save out the persisted state that lives outside every mod's config
        this.globalTeams.save();
        // The library's own state is saved before the mod configs, so a failure in a mod's save
        // cannot skip it.
        this.appearancePage.save();
        this.keyBinds.save();
        this.hudSpaces.save();

        //and every mod's config
        this.modEntryPointList.saveModConfigs();
    }

    /// @see #onInitializeClient()
    public void onKeyInput(final int key, final int action, final int scancode) {
        WLKeyMapping.handleLocalKey(key, action, scancode);
    }

    /// Hands a drag-and-drop file event to the texture pickers,
    /// giving each a shot at the files
    public void onFileDrop(final List<Path> paths) {
        // Both pickers receive the same list. Neither consumes the paths, so each sees every
        // dropped file.
        TextureOptionWidget.handleFileDrop(paths);
        CroppedTextureOptionWidget.handleFileDrop(paths);
    }

    /// Tells server control that the player joined a server
    public void onJoinedServer() {
        this.serverControl.onJoinedServer();
    }

    /// Settles the session that just ended, and drops the per-server caches so a new server
    /// never inherits the last one's shield states or sounds
    public void onLeftServer() {
        this.serverControl.onLeftServer();
        // The caches are cleared only after server control settles the session.
        this.shieldStateData.clear();
        this.soundAttributors.clear();
    }

    /// Only sounds raised on the client thread are attributed
    public void onSoundEvent(final Holder<SoundEvent> sound, final double x, final double y, final double z) {
        // Sounds from other threads are dropped, not queued for the client thread.
        if (Minecraft.getInstance().isSameThread()) {
            this.soundAttributors.onSound(sound, x, y, z);
        }
    }

    /// @see #onInitializeClient()
    public void onLocalPlayerTick() {
        this.soundAttributors.tick();
        this.shieldStateData.tick();
    }

    /// Loads the library's own configs and every mod's config, then registers the commands
    private void loadConfigs() {
        // This runs before any config is read, so key mappings are attached before configs that
        // may refer to them. retrieve() must precede loadModConfigs and every later loop over
        // getMods().
        WLKeyMapping.attachPending();
        this.modEntryPointList.retrieve();
        this.globalTeams.config();
        this.appearancePage.config();

        this.modEntryPointList.loadModConfigs();

        //then everything else that hangs off them
        this.keyBinds.config();

        //commands are registered last
        WalksyLibCommands.register();
    }

    /// every mod's hud space,
    /// now that all their configs are loaded to read them from
    private void registerHudSpaces() {
        // Mods with no config or no container claim no space.
        for (final Mod mod : this.modEntryPointList.getMods()) {
            final ModContainer container = mod.getContainer();
            if (mod.hasConfig() && container != null) {
                this.hudSpaces.registerFrom(container.getMetadata().getId(), mod.getConfig());
            }
        }

        //only once every mod has registered, so a warning means an unclaimed space
        this.hudSpaces.warnUnregistered();
    }

    /// Every mod enrolled before the listener goes live
    private void registerServerControl() {
        for (final Mod mod : this.modEntryPointList.getMods()) {
            this.serverOptOuts.register(mod);
        }
        this.serverControl.register();
    }

    /// Registers the library and every mod that wants update checks,
    /// then applies the current update setting
    private void registerUpdateChecks() {
        this.modUpdates.library();
        for (final Mod mod : this.modEntryPointList.getMods()) {
            final ModContainer container = mod.getContainer();
            // A mod without a container has no id to check, so it is skipped entirely.
            if (container == null) continue;
            //a mod without a config is always checked
            if (!mod.hasConfig() || mod.getConfig().checksForUpdates()) {
                this.modUpdates.registerIfPublished(container.getMetadata().getId());
            }
        }
        // This runs after every registration, so the sweep sees the full set of tracked ids.
        SupersededJars.sweepAsync(this.modUpdates.trackedIds());
        // The listener is attached before applyUpdateChecks can start an install path.
        this.modUpdates.onInstallFinished(this::notifyInstalled);
        // The flag must be set before the call below, or applyUpdateChecks returns without doing
        // anything.
        this.updateChecksRegistered = true;
        this.applyUpdateChecks();
    }

    /// reflects the appearance page's update setting so it takes effect now,
    /// not on the next launch
    public void applyUpdateChecks() {
        // Calls that arrive before registerUpdateChecks are ignored, so a settings change made
        // early never starts checks on an incomplete mod set.
        if (!this.updateChecksRegistered) return;
        if (this.appearancePage.checksForUpdates()) {
            this.modUpdates.checkAll(this::notifyOutdated);
            // The changelog is only fetched while update checks are on.
            this.changelog.ensureLoaded();
        } else {
            this.modUpdates.stopChecking();
        }
    }

    private void notifyInstalled(final ModUpdate update) {
        // A blank error message falls back to generic wording.
        if (update.installState() == ModUpdate.Install.FAILED) {
            // Failure and success toasts share one id per mod, which differs from the id used by
            // the outdated notice.
            this.toastManager.submit(WLToast.of(update.displayName() + " could not be updated",
                            update.installError().isBlank()
                                    ? "The download or the file swap did not go through."
                                    : update.installError())
                    .icon(Icons.UPDATE)
                    .id("walksylib:update-install:" + update.modId())
                    .seconds(INSTALL_NOTICE_SECONDS)
                    .error());
            return;
        }
        // Install states other than FAILED and DONE raise no toast.
        if (update.installState() != ModUpdate.Install.DONE) return;
        this.toastManager.submit(WLToast.of("Restart to finish updating " + update.displayName(),
                        update.displayName() + " " + update.latestVersion() + " is ready and loads the next time you launch the game.")
                .icon(Icons.UPDATE)
                .id("walksylib:update-install:" + update.modId())
                .seconds(INSTALL_NOTICE_SECONDS)
                .success());
    }

    private void notifyOutdated(final ModUpdate update) {
        // This toast stays up for LAUNCH_NOTICE_SECONDS, shorter than install-result toasts.
        this.toastManager.submit(WLToast.of(update.displayName() + " " + update.latestVersion() + " is out",
                        "You have " + update.currentVersion() + ". Open the WalksyLib panel to install it.")
                .icon(Icons.UPDATE)
                .id("walksylib:update:" + update.modId())
                .seconds(LAUNCH_NOTICE_SECONDS)
                .info());
    }

    /// @return the logger shared by all walksy lib code
    public static WLLogger getLogger() {
        return LOGGER;
    }

    /// Builds the instance on first access
    ///
    /// @return the shared instance, never null
    /// @see #WalksyLib()
    public static WalksyLib getInstance() {
        // `instance` is read once into a local, so the fast path does only one volatile read.
        final WalksyLib existing = instance;
        if (existing != null) return existing;
        synchronized (WalksyLib.class) {
            // The constructor assigns `instance` itself, so the new object is not kept here. The
            // return value is read back from the field.
            if (instance == null) new WalksyLib();
            return instance;
        }
    }

    /// Returns the shared instance without constructing it.
    ///
    /// @return the shared instance, or null if it was never created
    @Nullable
    public static WalksyLib getInstanceOrNull() {
        // This never constructs anything. It returns non-null from the constructor's first line
        // onward.
        return instance;
    }

    /// Sound attribution.
    ///
    /// @see SoundAttributors
    public SoundAttributors getSoundAttributors() {
        return this.soundAttributors;
    }

    /// The per-option change log.
    ///
    /// @see OptionChangeLogger
    public OptionChangeLogger getOptionChangeLogger() {
        return this.optionChangeLogger;
    }

    /// Offline access to the registries.
    ///
    /// @see OfflineRegistries
    public OfflineRegistries getOfflineRegistries() {
        return this.offlineRegistries;
    }

    /// Favorite colors.
    ///
    /// @see FavoriteColors
    public FavoriteColors getFavoriteColors() {
        return this.favoriteColors;
    }

    /// Cached preview entities for preview widgets.
    ///
    /// @see PreviewEntities
    public PreviewEntities getPreviewEntities() {
        return this.previewEntities;
    }

    /// The options panel's warmup.
    ///
    /// @see PanelWarmup
    public PanelWarmup getPanelWarmup() {
        return this.panelWarmup;
    }

    /// The version log
    ///
    /// @see Changelog
    public Changelog getChangelog() {
        return this.changelog;
    }

    /// Suggested mods
    public SuggestedMods getSuggestedMods() {
        return this.suggestedMods;
    }

    /// The changelog page.
    ///
    /// @see ChangelogConfig
    public ChangelogConfig getChangelogPage() {
        return this.changelogPage;
    }

    /// The glass-test page.
    ///
    /// @see GlassTestConfig
    public GlassTestConfig getGlassTestPage() {
        return this.glassTestPage;
    }

    /// The logs page.
    ///
    /// @see LogsConfig
    public LogsConfig getLogsPage() {
        return this.logsPage;
    }

    /// The update page.
    ///
    /// @see UpdateConfig
    public UpdateConfig getUpdatePage() {
        return this.updatePage;
    }

    /// The toast queue.
    ///
    /// @see WLToastManager
    public WLToastManager getToastManager() {
        return this.toastManager;
    }

    /// screen-scaled mouse info + click routing
    ///
    /// @see WLMouseHandler
    public WLMouseHandler getMouseHandler() {
        return this.mouseHandler;
    }

    /// The default shield state tracker
    ///
    /// @see ShieldStateDataTracker
    public ShieldStateDataTracker getShieldStateData() {
        return this.shieldStateData;
    }

    /// What the entrypoint scan found.
    ///
    /// @see ModEntryPointList
    public ModEntryPointList getModEntryPointList() {
        return this.modEntryPointList;
    }

    /// Cross-mod team definitions.
    ///
    /// @see GlobalTeams
    public GlobalTeams getGlobalTeams() {
        return this.globalTeams;
    }

    /// The appearance page.
    ///
    /// @see AppearanceConfig
    public AppearanceConfig getAppearancePage() {
        return this.appearancePage;
    }

    /// The performance page.
    ///
    /// @see PerformanceConfig
    public PerformanceConfig getPerformancePage() {
        return this.performancePage;
    }

    /// Global keybinds.
    ///
    /// @see KeyBinds
    public KeyBinds getKeyBinds() {
        return this.keyBinds;
    }

    /// Every registered hud space.
    ///
    /// @see HudSpaces
    public HudSpaces getHudSpaces() {
        return this.hudSpaces;
    }

    /// Tracked mod updates.
    ///
    /// @see ModUpdates
    public ModUpdates getModUpdates() {
        return this.modUpdates;
    }

    /// Per-mod server opt-outs.
    public ServerOptOuts getServerOptOuts() {
        return this.serverOptOuts;
    }
}
