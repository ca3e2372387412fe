// Stand-in for the mod loader's game class loader (the loader's own code, not its API): defines the game's and the
// mods' classes itself from the class path, passing their bytes through the transformer (Mixin) once it is set.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiFunction;

/**
 * Child-first: the game's, the mods', the loader's and Mixin's classes are defined here from the
 * parent's class path, so each launch has its own. The JDK, the plain libraries (LWJGL, whose
 * native libraries load once per process, ASM, Gson, JOML) and this class itself, which the
 * launcher on both sides must share, come from the parent.
 */
public final class HostClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.lwjgl.",
            "org.objectweb.", "com.google.", "org.joml.", "org.jetbrains.", "org.junit.", "org.opentest4j.",
            HostClassLoader.class.getName()};
    /** The loader's and Mixin's own classes are never transformed. */
    private static final String[] UNTRANSFORMED = {"net.fabricmc.loader.impl.", "org.spongepowered."};

    private volatile BiFunction<String, byte[], byte[]> transformer;

    static {
        registerAsParallelCapable();
    }

    public HostClassLoader(ClassLoader parent) {
        super("walksylib-game", parent);
    }

    /** Set once Mixin is ready; classes defined before then stay as they are. */
    public void setTransformer(BiFunction<String, byte[], byte[]> transformer) {
        this.transformer = transformer;
    }

    public boolean isClassLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /** The class file as it stands on the class path, or null. */
    public byte[] getClassBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (startsWithAny(name, PARENT_FIRST)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                type = findClass(name);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = getClassBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        BiFunction<String, byte[], byte[]> transform = this.transformer;
        if (transform != null && !startsWithAny(name, UNTRANSFORMED)) {
            // Mixin may also generate a class that has no file
            bytes = transform.apply(name, bytes);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    private static boolean startsWithAny(String name, String[] prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
