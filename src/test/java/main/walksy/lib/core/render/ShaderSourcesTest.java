/*
 * Checks the GLSL shader sources in two ways. Each .vsh and .fsh file under the shader folder must
 * compile with glslangValidator. Each static WLPipelineSpec field of four renderer classes must
 * point at existing sources that declare its uniform blocks and samplers, read only the attributes
 * of its vertex format, and have a fragment stage that reads only what the vertex stage writes.
 */
package main.walksy.lib.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import main.walksy.lib.core.render.font.msdf.MsdfRenderQueue;
import main.walksy.lib.core.render.glass.LiquidGlassPipelines;
import main.walksy.lib.core.render.glass.LiquidGlassPrecomputeRuntime;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;

import org.junit.jupiter.api.Test;

class ShaderSourcesTest {
    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    private static final Path SHADERS = Path.of("src/main/resources/assets/walksylib/shaders");
    /**
     * Captures the name in declarations such as "in vec2 UV0;"; qualified declarations written
     * another way are not matched.
     */
    private static final Pattern INPUT = Pattern.compile("(?m)^\\s*in\\s+\\w+\\s+(\\w+)\\s*;");
    private static final Pattern OUTPUT = Pattern.compile("(?m)^\\s*out\\s+\\w+\\s+(\\w+)\\s*;");

    @Test
    void everyShaderSourceCompiles() throws Exception {
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(SHADERS)) {
            // Sorted so sources compile, and errors appear, in a fixed order.
            sources = walk.filter(p -> p.toString().endsWith(".vsh") || p.toString().endsWith(".fsh")).sorted().toList();
        }
        assertFalse(sources.isEmpty(), "no shader sources under " + SHADERS);
        StringBuilder errors = new StringBuilder();
        for (Path source : sources) {
            String stage = source.toString().endsWith(".vsh") ? "vert" : "frag";
            Process process;
            try {
                // -S sets the stage explicitly, and the error stream is merged so one read gets
                // all messages.
                process = new ProcessBuilder("glslangValidator", "-S", stage, source.toString())
                        .redirectErrorStream(true).start();
            } catch (IOException e) {
                // A missing validator fails the test instead of skipping every source.
                fail("glslangValidator is not installed (Debian package glslang-tools)", e);
                return;
            }
            // The output is read fully before waitFor, so the process cannot block on a full pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) errors.append(output).append('\n');
        }
        // Every failing source's output is gathered, so one assertion shows all errors.
        assertEquals("", errors.toString());
    }

    @Test
    void everyPipelineSpecFindsItsSourcesBlocksSamplersAndVertexFormat() throws Exception {
        List<WLPipelineSpec> specs = new ArrayList<>();
        // Reflection collects specs, so a new static spec in these classes is checked without
        // being listed here.
        for (Class<?> owner : List.of(ContentStratum.class, LiquidGlassPrecomputeRuntime.class,
                LiquidGlassPipelines.class, MsdfRenderQueue.class)) {
            for (Field field : owner.getDeclaredFields()) {
                if (field.getType() == WLPipelineSpec.class && Modifier.isStatic(field.getModifiers())) {
                    // The fields may be private; get(null) works because they are static.
                    field.setAccessible(true);
                    specs.add((WLPipelineSpec) field.get(null));
                }
            }
        }
        assertTrue(specs.size() >= 13, "pipeline specs found: " + specs.size());
        for (WLPipelineSpec spec : specs) {
            Path vertex = SHADERS.resolve(spec.vertexShader() + ".vsh");
            Path fragment = SHADERS.resolve(spec.fragmentShader() + ".fsh");
            assertTrue(Files.isRegularFile(vertex), spec.name() + ": no " + vertex);
            assertTrue(Files.isRegularFile(fragment), spec.name() + ": no " + fragment);
            String vsh = Files.readString(vertex);
            String fsh = Files.readString(fragment);
            for (String block : spec.uniformBlocks()) {
                // A uniform block may be declared in either stage.
                assertTrue(Pattern.compile("uniform\\s+" + block + "\\s*\\{").matcher(vsh + fsh).find(),
                        spec.name() + " binds uniform block " + block);
            }
            for (String sampler : spec.samplers()) {
                // Samplers are only looked for in the fragment source.
                assertTrue(Pattern.compile("uniform\\s+sampler2D\\s+" + sampler + "\\s*;").matcher(fsh).find(),
                        spec.name() + " binds sampler " + sampler);
            }
            Set<String> attributes = switch (spec.format()) {
                case POSITION -> Set.of("Position");
                case POSITION_COLOR -> Set.of("Position", "Color");
                case POSITION_TEX_COLOR -> Set.of("Position", "UV0", "Color");
            };
            // Vertex inputs must be a subset of the format's attributes; fewer is allowed.
            assertTrue(attributes.containsAll(names(INPUT, vsh)), spec.name() + ": vertex inputs outside " + spec.format());
            // Every fragment input must be written as a vertex output.
            assertTrue(names(OUTPUT, vsh).containsAll(names(INPUT, fsh)),
                    spec.name() + ": " + spec.fragmentShader() + " reads what " + spec.vertexShader() + " does not write");
        }
    }

    private static List<String> names(Pattern declaration, String source) {
        // Names in source order, with duplicates kept.
        List<String> names = new ArrayList<>();
        Matcher matcher = declaration.matcher(source);
        while (matcher.find()) names.add(matcher.group(1));
        return names;
    }
}
