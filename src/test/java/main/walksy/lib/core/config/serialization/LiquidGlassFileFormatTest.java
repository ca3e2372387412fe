/*
 * Round-trips a LiquidGlass look through ConfigSerializer.GSON and checks that fields which cannot
 * be read fall back to defaults instead of failing. Colours are written as hex strings, both the
 * tint and colour values inside "advanced".
 */
package main.walksy.lib.core.config.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import main.walksy.lib.api.config.value.GlassParam;
import main.walksy.lib.api.config.value.LiquidGlass;

import org.junit.jupiter.api.Test;

class LiquidGlassFileFormatTest {

    @Test
    void lookSurvivesTheConfigFileAndBadFieldsFallBack() {
        LiquidGlass look = LiquidGlass.DARK.withTint(0x1E90FF).withCornerRadius(9)
                .withAdvanced(GlassParam.SHADOW_SIZE, 12f).withAdvanced(GlassParam.SHADOW_COLOR, 0x123456);
        JsonObject written = ConfigSerializer.GSON.toJsonTree(look, LiquidGlass.class).getAsJsonObject();
        // The tint 0x1E90FF is written as the six-digit string "#1E90FF", without an alpha byte.
        assertEquals("#1E90FF", written.get("tint").getAsString());
        assertEquals("#123456", written.getAsJsonObject("advanced").get(GlassParam.SHADOW_COLOR.id()).getAsString());
        assertEquals(look, ConfigSerializer.GSON.fromJson(written, LiquidGlass.class));

        JsonObject bad = JsonParser.parseString("{\"blur\":\"lots\",\"tint\":\"theme\",\"shadows\":\"yes\",\"refraction\":12.6,"
                + "\"advanced\":{\"noSuchParam\":3," + '"' + GlassParam.SHADOW_COLOR.id() + "\":\"zz\"}}").getAsJsonObject();
        // A bad blur and shadows fall back to the POPOVER look, the refraction 12.6 rounds to 13,
        // the tint "theme" maps to THEME_TINT, and both the unknown parameter and the unreadable
        // colour "zz" are dropped from advanced.
        LiquidGlass read = ConfigSerializer.GSON.fromJson(bad, LiquidGlass.class);
        assertEquals(LiquidGlass.POPOVER.blur(), read.blur());
        assertEquals(LiquidGlass.POPOVER.shadows(), read.shadows());
        assertEquals(13, read.refraction());
        assertEquals(LiquidGlass.THEME_TINT, read.tint());
        assertEquals(0, read.advanced().size());
    }
}
