package main.walksy.lib.core.gui.widget.options;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.LiquidGlass;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.PopoverDemo;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.options.types.BooleanOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.ButtonOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.ColorOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.CroppedTextureOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.EnumOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.HudSpaceOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.InventoryOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.KeybindOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.LiquidGlassOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.ModLinksOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.NumberOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.PageListOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.PixelGridAnimationOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.PopoverDemoOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.PreviewOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.StringListOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.StringOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.TextureOptionWidget;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.resources.Identifier;

/**
 * Walks a {@link Category Category}'s {@link OptionGroup OptionGroups} and adds one widget per option
 * type into a {@link ScrollPanel ScrollPanel}.
 *
 * <p>The factory turns each group with a shown option into an {@link OptionGroupHeaderWidget}, then
 * adds one row widget per shown option inside it, then calls {@link ScrollPanel#relayout()} once.
 *
 * <p>Visibility is read through {@link Option#isShown()}; options that cannot hide
 * ({@link Option#canHide()} false) are always shown. The shown state read during a build is
 * watched, and once any of it changes the list is cleared and built again.
 */
public final class OptionWidgetFactory {

    private static final int GROUP_HEADER_HEIGHT_BASE = 18;
    /** Shared option row height. */
    public static final int ROW_HEIGHT_BASE = 22;
    /** Gap before each group header after the first, so groups don't run together. */
    private static final int GROUP_GAP_BASE = 14;

    /** Gap before each row inside a group. */
    private static final int ROW_GAP_BASE = 0;
    /** Between consecutive self-carded loose rows, so each one's card keeps a small breath. */
    private static final int LOOSE_ROW_GAP_BASE = 2;
    private static final String HIDDEN_FALLBACK_REASON = "";

    /**
     * Holds only static methods.
     */
    private OptionWidgetFactory() {}

    /**
     * Adds widgets for every option in {@code category} into {@code scroll}: each group under its
     * own header, followed by the category's {@linkplain Category#options() loose} options, each on
     * its own card.
     */
    public static void populate(ScrollPanel scroll, Category category, RowContext ctx) {
        populate(scroll, category, ctx, null);
    }

    /**
     * Like {@link #populate(ScrollPanel, Category, RowContext)}, but when nothing was added and no
     * options were hidden by availability, adds {@code emptyState} instead of leaving a blank scroll.
     */
    public static void populate(ScrollPanel scroll, Category category, RowContext ctx,
            ScrollPanel.ChildFactory<? extends AbstractWidget> emptyState) {
        populate(scroll, category.groups(), category.options(), ctx, emptyState);
    }

    /**
     * Adds one {@link OptionGroupHeaderWidget} per group with a shown option, headed by the group,
     * and one row per shown option inside it, falling back to {@code emptyState} when nothing is
     * added.
     */
    public static void populateGroups(ScrollPanel scroll, List<OptionGroup> groups, RowContext ctx,
            ScrollPanel.ChildFactory<? extends AbstractWidget> emptyState) {
        // There are no loose options here, so only group headers and the notice or empty state are
        // added.
        populate(scroll, groups, List.of(), ctx, emptyState);
    }

    /**
     * The one walk both {@link #populate} and {@link #populateGroups} share: grouped options under
     * their headers, then loose options on their own cards, then the hidden-options notice or the
     * empty state.
     */
    private static void populate(ScrollPanel scroll, List<OptionGroup> groups, List<Option<?>> looseOptions,
            RowContext ctx, ScrollPanel.ChildFactory<? extends AbstractWidget> emptyState) {
        float scale = WLScreen.uiScaleFactor();
        // Sizes are the base values times the UI scale, rounded half up. At scale 1.25 the header
        // is 23, a row 28, the group gap 18 and the loose gap 3. The row gap stays 0 at any scale.
        int groupHeaderHeight = Math.round(GROUP_HEADER_HEIGHT_BASE * scale);
        int rowHeight = Math.round(ROW_HEIGHT_BASE * scale);
        int groupGap = Math.round(GROUP_GAP_BASE * scale);
        int rowGap = Math.round(ROW_GAP_BASE * scale);
        int looseRowGap = Math.round(LOOSE_ROW_GAP_BASE * scale);

        // Rebuilds the whole list: clears every row and header and builds it again, deferred
        // through the scroll panel.
        Runnable rebuild = () -> scroll.defer(() -> {
            scroll.clear();
            populate(scroll, groups, looseOptions, ctx, emptyState);
        });
        // One watch spans the whole build.
        ShownWatch watch = new ShownWatch();

        boolean anyGroup = false;
        // Gather every hidden option that was hidden by availability and declared a helper text.
        List<Option<?>> hiddenByAvailability = new ArrayList<>();
        // Every grouped and loose option is read through the watch here, before any rows are
        // built, because the header loop's anyShown stops at the first shown option. Without this
        // pass, a later option's visibility change would not trigger a rebuild.
        for (OptionGroup group : groups) {
            collectHidden(group.getOptions(), watch, hiddenByAvailability);
        }
        collectHidden(looseOptions, watch, hiddenByAvailability);

        for (OptionGroup group : groups) {
            // A group whose options are all hidden gets no header, and it does not count toward
            // anyGroup's gap.
            if (!watch.anyShown(group.getOptions())) {
                continue;
            }
            int gapBefore = anyGroup ? groupGap : 0;
            anyGroup = true;
            OptionGroupHeaderWidget header = scroll.addChild(gapBefore,
                    (x, y, w) -> new OptionGroupHeaderWidget(group, x, y, w, groupHeaderHeight, ctx.cardLayer()));
            for (Option<?> option : group.getOptions()) {
                // A row can produce several widgets, so every widget it returns joins the card.
                for (AbstractWidget row : addRow(scroll, option, ctx, rowGap, rowHeight, rebuild, watch)) {
                    header.addRow(row);
                }
            }
        }
        // Loose options (a category's own, no group heading): each gets its own title-less card,
        // so consecutive ones are spaced by LOOSE_ROW_GAP_BASE instead of the grouped rows' gap.
        boolean firstLoose = true;
        for (Option<?> option : looseOptions) {
            if (!watch.shown(option)) {
                continue;
            }
            // The first loose card sits 0 below the top, or groupGap below the last group. Later
            // loose cards are looseRowGap apart. At scale 1.5 these are 21 and 3.
            int gapBefore = firstLoose ? (anyGroup ? groupGap : 0) : looseRowGap;
            OptionGroupHeaderWidget card = scroll.addChild(gapBefore,
                    (x, y, w) -> new OptionGroupHeaderWidget("", x, y, w, 0, ctx.cardLayer()));
            // The gap is 0 because the card itself was already spaced when it was added.
            for (AbstractWidget row : addRow(scroll, option, ctx, 0, rowHeight, rebuild, watch)) {
                card.addRow(row);
            }
            firstLoose = false;
        }
        // Options hidden by availability are announced: as the whole content when nothing else was
        // added, otherwise as a notice below the rows.
        if (!hiddenByAvailability.isEmpty()) {
            String title = hiddenTitle(hiddenByAvailability.size());
            String detail = hiddenReason(hiddenByAvailability);
            // This is checked after groups and loose options are added. If every option was
            // hidden, the notice takes the empty-state slot instead of sitting below nothing.
            if (scroll.children().isEmpty()) {
                scroll.addChild(0,
                    (x, y, w) -> new EmptyStateWidget(title, detail, x, y, w, EmptyStateWidget.preferredHeight()));
            } else {
                scroll.addChild(groupGap,
                    (x, y, w) -> new HiddenOptionsWidget(title, detail, x, y, w,
                        HiddenOptionsWidget.preferredHeight()));
            }
        } else if (emptyState != null && scroll.children().isEmpty()) {
            // Nothing was added and nothing was hidden by availability: the caller's empty state.
            scroll.addChild(0, emptyState);
        }
        // Rebuild once anything the watch read during this build has changed.
        scroll.rebuildWhenStale(watch, rebuild);

        scroll.relayout();
    }

    private static void collectHidden(List<Option<?>> options, ShownWatch watch, List<Option<?>> into) {
        for (Option<?> option : options) {
            String helper = option.getAvailabilityHelper();
            // watch.shown comes first so every option is read and recorded, including ones with no
            // availability helper.
            if (!watch.shown(option) && option.isHiddenByAvailability() && helper != null && !helper.isEmpty()) {
                into.add(option);
            }
        }
    }

    private static String hiddenTitle(int count) {
        return count == 1 ? "1 option hidden" : count + " options hidden";
    }

    /**
     * The reason shared by every hidden option, or an empty string when one has none or two of
     * them differ.
     */
    private static String hiddenReason(List<Option<?>> hidden) {
        // Example: helpers "x" and "x" give "x", while "x" and "y" give "". One null or empty
        // helper gives "".
        String common = null;
        for (Option<?> option : hidden) {
            String helper = option.getAvailabilityHelper();
            if (helper == null || helper.isEmpty()) {
                return "";
            }
            if (common == null) {
                common = helper;
            } else if (!common.equals(helper)) {
                return "";
            }
        }
        // common is still null only when the list is empty.
        return common == null ? "" : common;
    }

    /**
     * One search group: {@code category} contributes every option whose name matches, under its own
     * divider labelled {@code heading}.
     */
    public record SearchScope(String heading, Category category) { }

    /**
     * Searches {@code categories} in order, each under a divider carrying the category's name.
     * Returns {@code true} if anything matched.
     */
    @Deprecated
    public static boolean populateSearch(ScrollPanel scroll, List<Category> categories, String query, RowContext ctx) {
        // Each category becomes a scope headed by its own name.
        List<SearchScope> scopes = new ArrayList<>(categories.size());
        for (Category category : categories) {
            scopes.add(new SearchScope(category.name(), category));
        }
        return populateSearchScopes(scroll, scopes, query, ctx);
    }

    /**
     * Searches {@code scopes} in order and fills {@code scroll} with one group per scope that has a
     * match, each under a divider carrying the scope's {@link SearchScope#heading()}. Walks each
     * category's groups, then its loose options. Returns {@code true} if anything matched.
     *
     * <p>Filtering happens against {@link Option#getName() option names} only; the options on every
     * page of a {@link Option#hasPages() paged option} are searched too.
     */
    public static boolean populateSearchScopes(ScrollPanel scroll, List<SearchScope> scopes, String query,
                                               RowContext ctx) {
        return populateSearchScopes(scroll, scopes, query, ctx, null);
    }

    /**
     * Like {@link #populateSearchScopes(ScrollPanel, List, String, RowContext)}, adding
     * {@code emptyState} when nothing matched.
     */
    public static boolean populateSearchScopes(ScrollPanel scroll, List<SearchScope> scopes, String query,
                                               RowContext ctx,
                                               ScrollPanel.ChildFactory<? extends AbstractWidget> emptyState) {
        float scale = WLScreen.uiScaleFactor();
        int groupHeaderHeight = Math.round(GROUP_HEADER_HEIGHT_BASE * scale);
        int rowHeight = Math.round(ROW_HEIGHT_BASE * scale);
        int groupGap = Math.round(GROUP_GAP_BASE * scale);
        int rowGap = Math.round(ROW_GAP_BASE * scale);
        // Only the query is trimmed; names are lowercased but not trimmed. A blank query becomes
        // "", which every non-null name contains, so it lists every shown option.
        String needle = query.toLowerCase(Locale.ROOT).trim();

        // Same as the unfiltered path: a visibility change rebuilds the same query.
        Runnable rebuild = () -> scroll.defer(() -> {
            scroll.clear();
            populateSearchScopes(scroll, scopes, query, ctx, emptyState);
        });
        // One watch for the whole query.
        ShownWatch watch = new ShownWatch();

        boolean any = false;
        boolean first = true;
        for (SearchScope scope : scopes) {
            Category category = scope.category();
            List<Option<?>> matches = new ArrayList<>();
            for (OptionGroup group : category.groups()) {
                for (Option<?> option : group.getOptions()) {
                    collectMatches(option, needle, matches, watch);
                }
            }
            // Loose options join the same scope's matches.
            for (Option<?> option : category.options()) {
                collectMatches(option, needle, matches, watch);
            }
            if (matches.isEmpty()) {
                continue;
            }
            any = true;
            // The first scope sits flush; later ones are separated by the group gap.
            int gapBefore = first ? 0 : groupGap;
            first = false;
            OptionGroupHeaderWidget header = scroll.addChild(gapBefore,
                (x, y, w) -> new OptionGroupHeaderWidget(scope.heading(), x, y, w, groupHeaderHeight, ctx.cardLayer()));
            for (Option<?> option : matches) {
                for (AbstractWidget row : addRow(scroll, option, ctx, rowGap, rowHeight, rebuild, watch)) {
                    header.addRow(row);
                }
            }
        }
        // The search path adds no hidden-by-availability notice. emptyState is added only when no
        // scope matched at all.
        if (!any && emptyState != null) {
            scroll.addChild(0, emptyState);
        }
        // After the build for the same reason as in the unfiltered path.
        scroll.rebuildWhenStale(watch, rebuild);

        scroll.relayout();
        return any;
    }

    private static boolean matches(Option<?> option, String needle) {
        String name = option.getName();
        // An option with a null name never matches.
        return name != null && name.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Depth-first search: adds the option when its name matches, then searches the options on every
     * page of a paged option but the active page of a matched one.
     */
    private static void collectMatches(Option<?> option, String needle, List<Option<?>> matches, ShownWatch watch) {
        // A hidden option is skipped together with its pages.
        if (!watch.shown(option)) {
            return;
        }
        boolean added = matches(option, needle);
        if (added) {
            matches.add(option);
        }
        if (option.hasPages()) {
            // A matched option already adds its active page's rows, so that page is skipped.
            String skipPage = added ? option.getActivePageId() : null;
            for (var pageEntry : option.getPages().entrySet()) {
                if (pageEntry.getKey().equals(skipPage)) {
                    continue;
                }
                for (Option<?> nested : pageEntry.getValue()) {
                    collectMatches(nested, needle, matches, watch);
                }
            }
        }
    }

    /**
     * Adds the widget(s) for one option and returns the ones that belong on the caller's card. A
     * hidden option adds none.
     */
    private static List<AbstractWidget> addRow(ScrollPanel scroll, Option<?> option, RowContext ctx,
            int gap, int rowHeight, Runnable onPageChanged, ShownWatch watch) {
        if (!watch.shown(option)) {
            return List.of();
        }
        // Conflicts are tracked only after the shown check, so only keybind rows that are actually
        // added can make the watch stale.
        watch.trackConflicts(option);

        // An option that is both a page selector and a page list is handled as a selector.
        if (option.isPageSelector()) {
            return addPageRow(scroll, cast(option), ctx, gap, rowHeight, onPageChanged, watch);
        }
        if (option.isPageList()) {
            return addPageListRow(scroll, cast(option), ctx, gap, rowHeight, onPageChanged, watch);
        }
        AbstractWidget row = addSimpleRow(scroll, option, ctx, gap, rowHeight);
        // An option whose type has no widget adds nothing and contributes nothing to the card.
        return row == null ? List.of() : List.of(row);
    }

    /**
     * Adds the page list row, then the active page's options: under one header titled with the page
     * label, or, when the page has groups, one header per group with a shown option, the first
     * titled with the page label and the rest with their group's name. Only the list row is
     * returned.
     */
    private static List<AbstractWidget> addPageListRow(ScrollPanel scroll, Option<List<String>> option, RowContext ctx,
            int gap, int rowHeight, Runnable onPageChanged, ShownWatch watch) {
        // The list widget gets both the relayout and the full-rebuild callbacks.
        AbstractWidget listRow = scroll.addChild(gap, option,
            (x, y, w) -> new PageListOptionWidget(option, ctx, scroll::relayout, onPageChanged, x, y, w, rowHeight));
        List<Option<?>> page = option.getActivePageOptions();
        // A page with no shown options gets no block.
        if (!watch.anyShown(page)) {
            // Only the list row is returned. The page's options go on their own headers, not on
            // the caller's card.
            return List.of(listRow);
        }
        float scale = WLScreen.uiScaleFactor();
        int groupHeaderHeight = Math.round(GROUP_HEADER_HEIGHT_BASE * scale);
        int groupGap = Math.round(GROUP_GAP_BASE * scale);
        int nestedRowGap = Math.round(ROW_GAP_BASE * scale);
        String title = option.pageLabel(option.getActivePageId());
        List<OptionGroup> groups = option.getActivePageGroups();
        if (groups.isEmpty()) {
            OptionGroupHeaderWidget header = scroll.addChild(groupGap,
                (x, y, w) -> new OptionGroupHeaderWidget(title, x, y, w, groupHeaderHeight, ctx.cardLayer()));
            for (Option<?> child : page) {
                for (AbstractWidget row : addRow(scroll, child, ctx, nestedRowGap, rowHeight, onPageChanged, watch)) {
                    header.addRow(row);
                }
            }
            return List.of(listRow);
        }
        boolean first = true;
        for (OptionGroup group : groups) {
            if (!watch.anyShown(group.getOptions())) {
                continue;
            }
            // The first header carries the page label; every later header is its group's own name.
            String groupTitle = first ? title : group.getName();
            first = false;
            OptionGroupHeaderWidget header = scroll.addChild(groupGap,
                (x, y, w) -> new OptionGroupHeaderWidget(groupTitle, x, y, w, groupHeaderHeight, ctx.cardLayer()));
            for (Option<?> child : group.getOptions()) {
                for (AbstractWidget row : addRow(scroll, child, ctx, nestedRowGap, rowHeight, onPageChanged, watch)) {
                    header.addRow(row);
                }
            }
        }
        return List.of(listRow);
    }

    /**
     * Adds the page selector row, then the rows of the active page's options, which recurse through
     * {@link #addRow}. Returns the page's rows.
     */
    private static List<AbstractWidget> addPageRow(ScrollPanel scroll, Option<String> option, RowContext ctx,
            int gap, int rowHeight, Runnable onPageChanged, ShownWatch watch) {
        scroll.addChild(gap, option,
            (x, y, w) -> new OptionPageWidget(option, ctx, onPageChanged, x, y, w, rowHeight));
        List<AbstractWidget> rows = new ArrayList<>();
        for (Option<?> child : option.getActivePageOptions()) {
            // The recursion carries the watch and the rebuild too.
            rows.addAll(addRow(scroll, child, ctx, gap, rowHeight, onPageChanged, watch));
        }
        return rows;
    }

    /**
     * Emits the type-appropriate widget for one option and returns it, or {@code null} when the
     * option's runtime type has no widget: adding nothing is a valid outcome.
     */
    private static AbstractWidget addSimpleRow(ScrollPanel scroll, Option<?> option, RowContext ctx,
            int gap, int rowHeight) {
        Class<?> type = option.getType();
        // The types are compared with ==, so only the exact class matches. Enums are the one
        // exception, matched by isAssignableFrom. For example, a Long or Short option falls
        // through to null.
        if (type == Boolean.class) {
            Option<Boolean> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new BooleanOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == Integer.class || type == Double.class || type == Float.class) {
            Option<Number> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new NumberOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == String.class) {
            Option<String> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new StringOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        // Only the raw List class matches. Its elements are assumed to be Strings.
        if (type == List.class) {
            Option<List<String>> o = cast(option);
            return scroll.addChild(gap, option,
                (x, y, w) -> new StringListOptionWidget(o, ctx, scroll::relayout, x, y, w, rowHeight));
        }
        if (type == WLColor.class) {
            Option<WLColor> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new ColorOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == Identifier.class) {
            Option<Identifier> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new TextureOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == CroppedTexture.class) {
            Option<CroppedTexture> o = cast(option);
            return scroll.addChild(gap, option,
                (x, y, w) -> new CroppedTextureOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == LiquidGlass.class) {
            Option<LiquidGlass> o = cast(option);
            return scroll.addChild(gap, option,
                (x, y, w) -> new LiquidGlassOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == ItemInventory.class) {
            Option<ItemInventory> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new InventoryOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == PixelGridAnimation.class) {
            Option<PixelGridAnimation> o = cast(option);
            return scroll.addChild(gap, option,
                (x, y, w) -> new PixelGridAnimationOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == PopoverDemo.class) {
            Option<PopoverDemo> o = cast(option);
            return scroll.addChild(gap, option,
                (x, y, w) -> new PopoverDemoOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == Preview.class) {
            Option<Preview> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new PreviewOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == ModLinks.class) {
            Option<ModLinks> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new ModLinksOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == WLKeyMapping.class) {
            Option<WLKeyMapping> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new KeybindOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (type == Runnable.class) {
            Option<Runnable> o = cast(option);
            // A Runnable option with a HUD element gets the HUD-space widget instead of a plain
            // button.
            if (o.getHudElement() != null) {
                return scroll.addChild(gap, option, (x, y, w) -> new HudSpaceOptionWidget(o, ctx, x, y, w, rowHeight));
            }
            return scroll.addChild(gap, option, (x, y, w) -> new ButtonOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        if (Enum.class.isAssignableFrom(type)) {
            Option<Enum> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new EnumOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        return null;
    }

    /**
     * The one unchecked cast: callers pick the static type from the option's type or kind.
     */
    @SuppressWarnings("unchecked")
    private static <T> Option<T> cast(Option<?> option) {
        // A wrong choice is not caught here. It surfaces as a ClassCastException only where the
        // value is used.
        return (Option<T>) option;
    }

    /**
     * Records the shown state of every hideable option read during a build and the conflict set of
     * every keybind row added; reports {@code true} once any of them no longer matches.
     */
    private static final class ShownWatch implements BooleanSupplier {

        /**
         * Both maps are keyed by the Option objects themselves. A watch lives for one build only,
         * since each populate creates its own.
         */
        private final Map<Option<?>, Boolean> watched = new LinkedHashMap<>();
        private final Map<Option<?>, String> conflicts = new LinkedHashMap<>();

        private void trackConflicts(Option<?> option) {
            if (option.getType() == WLKeyMapping.class) {
                conflicts.put(option, conflictKey(option));
            }
        }

        private static String conflictKey(Option<?> option) {
            // The conflict list is joined in order, so a change in the set or its order changes
            // the key. A value that is not a WLKeyMapping yields "".
            return option.getValue() instanceof WLKeyMapping keymapping
                ? String.join(", ", WalksyLib.getInstance().getKeyBinds().conflictsFor(keymapping))
                : "";
        }

        /**
         * Options that cannot hide are always shown; the rest are read once per build and cached.
         */
        private boolean shown(Option<?> option) {
            if (!option.canHide()) {
                return true;
            }
            // The first read in a build wins, so every row in that build agrees even if isShown
            // changes midway.
            Boolean cached = watched.get(option);
            if (cached != null) {
                return cached;
            }
            boolean shown = option.isShown();
            watched.put(option, shown);
            return shown;
        }

        private boolean anyShown(List<Option<?>> options) {
            for (Option<?> option : options) {
                if (shown(option)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean getAsBoolean() {
            for (var entry : watched.entrySet()) {
                // isShown is read live and compared against the value cached when the build ran.
                // Options that cannot hide are never recorded, so they never make the watch stale.
                if (entry.getKey().isShown() != entry.getValue()) {
                    return true;
                }
            }
            for (var entry : conflicts.entrySet()) {
                if (!conflictKey(entry.getKey()).equals(entry.getValue())) {
                    return true;
                }
            }
            return false;
        }
    }

}
