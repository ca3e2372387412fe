// Stand-in for the mod loader's contact links (net.fabricmc.loader.api.metadata.ContactInformation): only what this project calls.
package net.fabricmc.loader.api.metadata;

import java.util.Map;
import java.util.Optional;

/** The {@code contact} object of a mod file: {@code homepage}, {@code sources}, {@code issues}, ... */
public final class ContactInformation {
    private final Map<String, String> entries;

    public ContactInformation(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(entries.get(key));
    }
}
