package main.walksy.lib.api.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import main.walksy.lib.core.WalksyLib;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Node;

/**
 * User images copied into the library's cache and registered as textures. Cached images get ids
 * under {@code walksylib:cache/}; they load in the background.
 */
public final class CachedTextures {
    /** File-dialog patterns for the images that can be imported. */
    public static final String[] IMAGE_FILTER_PATTERNS = {"*.png", "*.jpg", "*.jpeg", "*.gif"};

    private static final String NAMESPACE = "walksylib";
    private static final String CACHE_PATH = "cache/";
    private static final String GIF_FORMAT = "javax_imageio_gif_image_1.0";
    /** Browsers show GIF frames asking for less than 20 ms for 100 ms; so do these. */
    private static final int MIN_FRAME_MS = 20;
    private static final int DEFAULT_FRAME_MS = 100;

    /** Sizes of the loaded images. The maps below are used on the client thread only. */
    private static final Map<Identifier, int[]> SIZES = new HashMap<>();
    private static final Map<Identifier, List<Runnable>> LOADING = new HashMap<>();
    private static final Set<Identifier> FAILED = new HashSet<>();

    private record Frame(NativeImage image, int delayMs) {
    }

    private CachedTextures() {
    }

    /** Whether {@code id} names a cached user image rather than a resource. */
    public static boolean isCacheBacked(Identifier id) {
        return NAMESPACE.equals(id.getNamespace()) && id.getPath().startsWith(CACHE_PATH);
    }

    /**
     * Copies the image at {@code file} into the cache and returns its id. The name is the hash of
     * the contents, so importing the same image twice gives the same id.
     */
    public static Identifier importFile(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        for (Frame frame : decode(bytes)) frame.image().close();
        String name = file.getFileName().toString();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!extension.matches("[a-z0-9]+")) extension = "img";
        String cached = sha1(bytes) + "." + extension;
        Path target = cacheDir().resolve(cached);
        if (!Files.exists(target)) {
            Files.createDirectories(target.getParent());
            Files.write(target, bytes);
        }
        return Identifier.fromNamespaceAndPath(NAMESPACE, CACHE_PATH + cached);
    }

    /**
     * Loads the cached image {@code id} as a texture in the background, then runs
     * {@code onLoaded}; {@code force} reloads an image that is already loaded. The textures are
     * registered and {@code onLoaded} runs on the client thread; a load that fails is logged and
     * runs nothing.
     */
    public static void load(Identifier id, boolean force, Runnable onLoaded) {
        Minecraft minecraft = Minecraft.getInstance();
        List<Runnable> waiting = LOADING.get(id);
        if (waiting != null) {
            waiting.add(onLoaded);
            return;
        }
        if (!force && SIZES.containsKey(id)) {
            minecraft.schedule(onLoaded);
            return;
        }
        FAILED.remove(id);
        List<Runnable> callbacks = new ArrayList<>();
        callbacks.add(onLoaded);
        LOADING.put(id, callbacks);
        Path file = cacheDir().resolve(id.getPath().substring(CACHE_PATH.length()));
        CompletableFuture.supplyAsync(() -> {
            try {
                return decode(Files.readAllBytes(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).whenComplete((frames, error) -> minecraft.schedule(() -> finish(minecraft, id, frames, error)));
    }

    /** Starts loading {@code id} unless it is loaded or loading. */
    public static void ensureLoaded(@Nullable Identifier id) {
        // An empty cropped texture restores with no id: nothing to load.
        if (id != null && isCacheBacked(id) && !SIZES.containsKey(id) && !LOADING.containsKey(id) && !FAILED.contains(id)) {
            load(id, false, () -> {
            });
        }
    }

    /** Whether {@code id} can be drawn: a loaded cached image, or any resource texture. */
    public static boolean isReady(Identifier id) {
        return !isCacheBacked(id) || SIZES.containsKey(id);
    }

    /** {@code {width, height}} of a loaded image, or {@code null}. */
    public static int @Nullable [] size(Identifier id) {
        if (isCacheBacked(id)) {
            int[] size = SIZES.get(id);
            return size == null ? null : size.clone();
        }
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        return texture.getTexture() == null ? null : new int[] {texture.getTexture().getWidth(0), texture.getTexture().getHeight(0)};
    }

    private static void finish(Minecraft minecraft, Identifier id, @Nullable List<Frame> frames, @Nullable Throwable error) {
        List<Runnable> callbacks = LOADING.remove(id);
        if (error != null) {
            FAILED.add(id);
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            WalksyLib.getLogger().err("Failed to load image " + id + ": " + cause.getMessage());
            return;
        }
        // Frame 0 is the image's own id; later frames hang under it.
        List<Identifier> ids = new ArrayList<>(frames.size());
        int[] delays = new int[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            Identifier frameId = i == 0 ? id : Identifier.fromNamespaceAndPath(NAMESPACE, id.getPath() + "/" + i);
            minecraft.getTextureManager().register(frameId, new DynamicTexture(frameId::toString, frames.get(i).image()));
            ids.add(frameId);
            delays[i] = frames.get(i).delayMs();
        }
        AnimatedTextures.register(id, ids, delays);
        NativeImage first = frames.getFirst().image();
        SIZES.put(id, new int[] {first.getWidth(), first.getHeight()});
        callbacks.forEach(Runnable::run);
    }

    private static Path cacheDir() {
        return FabricLoader.getInstance().getConfigDir().resolve(NAMESPACE).resolve("cache");
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The image's frames: one for a still image, every frame composed onto the canvas for a GIF. */
    private static List<Frame> decode(byte[] bytes) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) throw new IOException("Not a readable image");
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                int count = reader.getNumImages(true);
                if (count < 1) throw new IOException("The image has no frames");
                if (count == 1 || !"gif".equalsIgnoreCase(reader.getFormatName())) {
                    return List.of(new Frame(toNative(reader.read(0)), 0));
                }
                return gifFrames(reader, count);
            } finally {
                reader.dispose();
            }
        }
    }

    /** GIF frames cover parts of the canvas and say what to do with it afterwards. */
    private static List<Frame> gifFrames(ImageReader reader, int count) throws IOException {
        BufferedImage first = reader.read(0);
        BufferedImage canvas = null;
        List<Frame> frames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BufferedImage image = i == 0 ? first : reader.read(i);
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree(GIF_FORMAT);
            Node descriptor = root.getElementsByTagName("ImageDescriptor").item(0);
            int left = attribute(descriptor, "imageLeftPosition");
            int top = attribute(descriptor, "imageTopPosition");
            Node control = root.getElementsByTagName("GraphicControlExtension").item(0);
            int delay = control == null ? 0 : attribute(control, "delayTime") * 10;
            String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
            if (canvas == null) {
                canvas = new BufferedImage(Math.max(first.getWidth(), left + image.getWidth()),
                        Math.max(first.getHeight(), top + image.getHeight()), BufferedImage.TYPE_INT_ARGB);
            }
            BufferedImage before = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
            Graphics2D g = canvas.createGraphics();
            g.drawImage(image, left, top, null);
            frames.add(new Frame(toNative(canvas), delay < MIN_FRAME_MS ? DEFAULT_FRAME_MS : delay));
            if ("restoreToBackgroundColor".equals(disposal)) {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(left, top, image.getWidth(), image.getHeight());
            }
            g.dispose();
            if (before != null) canvas = before;
        }
        return frames;
    }

    private static int attribute(Node node, String name) {
        return Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue());
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    private static NativeImage toNative(BufferedImage image) {
        NativeImage out = new NativeImage(NativeImage.Format.RGBA, image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                out.setPixel(x, y, image.getRGB(x, y));
            }
        }
        return out;
    }
}
