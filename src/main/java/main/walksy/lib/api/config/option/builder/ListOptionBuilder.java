package main.walksy.lib.api.config.option.builder;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.value.ListEntries;

/**
 * Builder for a list of strings. Entries are typed freely unless a catalogue is set. Given pages,
 * the list becomes a page list: each entry names a page of options, made on first use by the page
 * factory (or from the page's groups).
 */
public final class ListOptionBuilder extends OptionBuilder<List<String>, ListOptionBuilder> {

    private ListEntries entries;
    private boolean reorderable;
    private boolean duplicates;
    private Function<String, List<Option<?>>> pageFactory;
    private Function<String, List<OptionGroup>> pageGroupFactory;
    private String newEntryName;
    private boolean namesOnly;
    private boolean readOnlyNames;
    private Consumer<String> onPageRemoved;
    private BiConsumer<String, String> onPageRenamed;

    public ListOptionBuilder(String name, Supplier<List<String>> getter, List<String> defaultValue,
                             Consumer<List<String>> setter) {
        super(name, getter, defaultValue, setter);
    }

    /** Entries are picked from {@code entries} instead of typed. */
    public ListOptionBuilder entries(ListEntries entries) {
        this.entries = entries;
        return this;
    }

    /** Entries can be dragged into another order. */
    public ListOptionBuilder reorderable() {
        this.reorderable = true;
        return this;
    }

    /** The same entry may be picked more than once. */
    public ListOptionBuilder allowDuplicates() {
        this.duplicates = true;
        return this;
    }

    /** Makes a page list whose page {@code id} holds the options {@code factory} makes for it. */
    public ListOptionBuilder pages(Function<String, List<Option<?>>> factory) {
        this.pageFactory = factory;
        return this;
    }

    /** Makes a page list whose page {@code id} holds the groups {@code factory} makes for it. */
    public ListOptionBuilder pageGroups(Function<String, List<OptionGroup>> factory) {
        this.pageGroupFactory = factory;
        return this;
    }

    /** The stem of a new page's name, numbered to stay unique ("Entry" when unset). */
    public ListOptionBuilder newEntryName(String stem) {
        this.newEntryName = stem;
        return this;
    }

    /** Pages are listed by name only and have no options to open. */
    public ListOptionBuilder namesOnly() {
        this.namesOnly = true;
        return this;
    }

    /** Page names are shown but not added, renamed or removed here. */
    public ListOptionBuilder readOnlyNames() {
        this.readOnlyNames = true;
        return this;
    }

    public ListOptionBuilder onPageRemoved(Consumer<String> onPageRemoved) {
        this.onPageRemoved = onPageRemoved;
        return this;
    }

    /** Runs with the old and the new name of a renamed page. */
    public ListOptionBuilder onPageRenamed(BiConsumer<String, String> onPageRenamed) {
        this.onPageRenamed = onPageRenamed;
        return this;
    }

    @Override
    public ListEntries listEntries() {
        return entries;
    }

    @Override
    public boolean isReorderable() {
        return reorderable;
    }

    @Override
    public boolean allowsDuplicates() {
        return duplicates;
    }

    @Override
    public boolean isContainer() {
        return pageFactory != null || pageGroupFactory != null || namesOnly || readOnlyNames;
    }

    @Override
    public Function<String, List<Option<?>>> pageFactory() {
        return pageFactory;
    }

    @Override
    public Function<String, List<OptionGroup>> pageGroupFactory() {
        return pageGroupFactory;
    }

    @Override
    public String newEntryName() {
        return newEntryName;
    }

    @Override
    public boolean isNamesOnly() {
        return namesOnly;
    }

    @Override
    public boolean hasReadOnlyNames() {
        return readOnlyNames;
    }

    @Override
    public Consumer<String> onPageRemoved() {
        return onPageRemoved;
    }

    @Override
    public BiConsumer<String, String> onPageRenamed() {
        return onPageRenamed;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Class<List<String>> valueType() {
        return (Class) List.class;
    }
}
