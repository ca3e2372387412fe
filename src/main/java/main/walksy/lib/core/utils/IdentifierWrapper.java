package main.walksy.lib.core.utils;

import java.util.Objects;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A user sprite: saved by its file name, drawn through the texture id it was loaded as, which is
 * rebuilt after each load.
 */
public final class IdentifierWrapper {

    private final String fileName;
    private @Nullable Identifier identifier;

    public IdentifierWrapper(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /** The texture the file was loaded as, or {@code null} before it is loaded. */
    public @Nullable Identifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }

    /** Sprites are equal when they name the same file. */
    @Override
    public boolean equals(Object o) {
        return o instanceof IdentifierWrapper other && Objects.equals(other.fileName, fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fileName);
    }
}
