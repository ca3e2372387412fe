package main.walksy.lib.core.platform;

import java.util.function.Consumer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;

/**
 * The system's native file dialogs. A dialog blocks until the player answers, so it runs on its
 * own thread and the answer comes back on the client thread.
 */
public final class TinyFileDialogs {

    private TinyFileDialogs() {
    }

    /**
     * Asks for one file to open. {@code onPicked} gets the chosen path on the client thread; it is
     * not called when the dialog is cancelled.
     *
     * @param filterPatterns    file name patterns such as {@code *.png}
     * @param filterDescription the name shown for the patterns
     */
    public static void openFile(String title, String[] filterPatterns, String filterDescription, Consumer<String> onPicked) {
        Thread thread = new Thread(() -> {
            String picked;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer patterns = stack.mallocPointer(filterPatterns.length);
                for (String pattern : filterPatterns) {
                    patterns.put(stack.UTF8(pattern));
                }
                patterns.flip();
                picked = org.lwjgl.util.tinyfd.TinyFileDialogs.tinyfd_openFileDialog(title, null, patterns,
                        filterDescription, false);
            }
            if (picked != null) {
                WLClient.schedule(() -> onPicked.accept(picked));
            }
        }, "WalksyLib file dialog");
        thread.setDaemon(true);
        thread.start();
    }
}
