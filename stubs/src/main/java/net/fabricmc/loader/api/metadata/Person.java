// Stand-in for the mod loader's author entry (net.fabricmc.loader.api.metadata.Person): only what this project calls.
package net.fabricmc.loader.api.metadata;

public final class Person {
    private final String name;

    public Person(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
