// Stand-in for the mod loader's mod description (net.fabricmc.loader.api.metadata.ModMetadata): only what this project calls.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.Version;

/** What a mod's {@code fabric.mod.json} says about it. */
public final class ModMetadata {
    private final String id;
    private final Version version;
    private final String name;
    private final String description;
    private final List<Person> authors;
    private final ContactInformation contact;
    private final String icon;

    public ModMetadata(String id, Version version, String name, String description, List<Person> authors,
                       ContactInformation contact, String icon) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.description = description;
        this.authors = List.copyOf(authors);
        this.contact = contact;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Collection<Person> getAuthors() {
        return authors;
    }

    public ContactInformation getContact() {
        return contact;
    }

    /** The mod file's single {@code icon} path, whatever {@code size} is asked for; empty without one. */
    public Optional<String> getIconPath(int size) {
        return Optional.ofNullable(icon);
    }
}
