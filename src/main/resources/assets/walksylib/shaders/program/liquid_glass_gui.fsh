#version 330 core

// Liquid-glass composite for one render slot, drawn as a fullscreen quad under the slot's pass
// scissors. Every rectangle and length here is in bottom-up device pixels, like gl_FragCoord.
// Per pixel: the slot's widgets (rounded rectangles, merged by their smoothing) give the glass
// body; under it go the drop shadows and outlines, inside it the refracted, blurred and tinted
// backdrop with its edge lights; the overlay beds due at this slot go under or over the glass.
// The result replaces the scene, or, with BlendOut set, is written premultiplied over nothing.

uniform sampler2D Sampler0;  // base: the scene capture, or the first blurred view when blending over
uniform sampler2D Sampler1;  // unblurred backdrop for widgets without blur (bound to the base)
uniform sampler2D Sampler2;  // blurred backdrops for the slot's blur radii 0..3
uniform sampler2D Sampler3;
uniform sampler2D Sampler4;
uniform sampler2D Sampler5;
uniform sampler2D Sampler6;  // early text bed
uniform sampler2D Sampler7;  // content bed
uniform sampler2D Sampler8;  // content bed, blurred
uniform sampler2D Sampler9;  // popover bed
uniform sampler2D Sampler10; // popover bed, blurred
uniform sampler2D Sampler11; // early text bed, blurred

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform CustomUniforms {
    float Time;                 // seconds
    vec4 Cursor;                // xy: cursor position
    float CustomPad0;
    vec3 RimDirection;          // xy: direction toward the rim light
    vec4 RimColor;              // rgb, intensity
    float Mode;                 // 2 on every slot
    float DebugStep;
    float CustomPad1;
    float PixelatedGridSize;    // device px; above 1 the glass is drawn on that grid
    float HoverScalePx;
    float FocusScalePx;
    float FocusBorderWidthPx;
    float FocusBorderIntensity;
    float FocusBorderSpeed;
    float PopoverBoundary;
    float SlotIndex;
    float TextAtStart;          // overlay beds composited under this slot's glass
    float ContentAtStart;
    float PopoverAtStart;
    float TextAtEnd;            // early text composited over this slot's glass
    float CustomPad2;
    float PopoverAtEnd;         // popover bed composited over this slot's glass
    float TextComposited;
    float ContentComposited;
    float PopoverComposited;
    float BlendOut;             // 1: write premultiplied glass and shadows only
    float TextUsed;
    float BlendsOver;
    vec4 FastRect0;             // x0, y0, x1, y1 inside which only the fast widget matters
    vec4 FastRect1;
    vec4 InlineBlur;            // centre weight, side weight, side offset, 1 when present
};

layout(std140) uniform WidgetInfo {
    float WidgetCount;
    vec4 LayerRanges[24];       // per slot: first, count, layer, flags; tiles use spare entries
    vec4 WidgetRect[64];        // x, y, w, h
    vec4 WidgetRadius[64];      // corner radius
    vec4 WidgetTint[64];        // rgb, alpha
    vec4 WidgetRefraction[64];  // thickness, factor, dispersion, fresnel range
    vec4 WidgetFresnel[64];     // fresnel hardness, fresnel factor, glare range, glare hardness
    vec4 WidgetEdgeDarken[64];  // amount (negative: sides only), rgb
    vec4 WidgetMaterial[64];    // smoothing (fraction of the height), refraction strength, chroma, opacity
    vec4 WidgetScissor[64];     // x0, y0, x1, y1
    vec4 WidgetShadow[64];      // expand (negative: outline width), factor, x offset (outline: spread), y offset
    vec4 WidgetShadowColor[64]; // rgb, alpha
    vec4 WidgetState[64];       // blur code, hover, focus, refraction shift
    vec4 WidgetRim[64];         // rgb, intensity (negative: inset rim, below -1 all round)
    vec4 WidgetGlare[64];       // angle, convergence, opposite, directional factor; or the edge profile
    vec4 WidgetBevel[64];       // bevel height, refraction reach, bright edge, edge softness
    vec4 WidgetLens[64];        // inner shadow, lens fold code, tone floor, tone ceiling
    vec4 WidgetText[64];        // text scale, text refraction code, stretch x, stretch y
    vec4 WidgetTextTint[64];    // rgb, amount
};

layout(std140) uniform BgConfig {
    float BgShadowExpand;
    float BgShadowFactor;
    vec2 BgShadowOffset;        // default shadow offset; its x serves outline-mode drop shadows
};

in vec2 texCoord;

out vec4 fragColor;

vec4 over(vec4 top, vec4 bottom) {
    return top + (1.0 - top.a) * bottom;
}

bool inRect(vec2 p, vec4 r) {
    return p.x >= r.x && p.y >= r.y && p.x <= r.z && p.y <= r.w;
}

float sdRoundRect(vec2 p, vec2 halfSize, float r) {
    r = clamp(r, 0.0, min(halfSize.x, halfSize.y));
    vec2 q = abs(p) - halfSize + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

vec2 roundRectNormal(vec2 p, vec2 halfSize, float r) {
    r = clamp(r, 0.0, min(halfSize.x, halfSize.y));
    vec2 q = abs(p) - halfSize + r;
    vec2 n = (q.x > 0.0 && q.y > 0.0) ? normalize(q) : (q.x > q.y ? vec2(1.0, 0.0) : vec2(0.0, 1.0));
    return n * vec2(p.x < 0.0 ? -1.0 : 1.0, p.y < 0.0 ? -1.0 : 1.0);
}

float smin(float a, float b, float k) {
    float h = clamp(0.5 + 0.5 * (b - a) / k, 0.0, 1.0);
    return mix(b, a, h) - k * h * (1.0 - h);
}

// Hover and focus grow the shape; the stretch pulls it toward the stretch vector.
void widgetShape(int i, out vec2 center, out vec2 halfSize, out float radius) {
    vec4 rect = WidgetRect[i];
    vec2 stretch = WidgetText[i].zw;
    float grow = HoverScalePx * WidgetState[i].y + FocusScalePx * WidgetState[i].z;
    center = rect.xy + 0.5 * rect.zw + 0.5 * stretch;
    halfSize = 0.5 * abs(rect.zw) + 0.5 * abs(stretch) + grow;
    radius = WidgetRadius[i].x + grow;
}

vec4 inlineBlurred(vec2 uv) {
    vec2 texel = InlineBlur.z / OutSize;
    vec4 color = vec4(0.0);
    for (int j = -1; j <= 1; j++) {
        for (int i = -1; i <= 1; i++) {
            float w = (i == 0 ? InlineBlur.x : InlineBlur.y) * (j == 0 ? InlineBlur.x : InlineBlur.y);
            color += textureLod(Sampler0, uv + vec2(i, j) * texel, 0.0) * w;
        }
    }
    return color;
}

// Blur index -1 reads the unblurred backdrop; 0..3 the slot's blurred views.
vec4 backdrop(int idx, vec2 uv) {
    if (idx < 0) return textureLod(Sampler1, uv, 0.0);
    if (InlineBlur.w > 0.5) return inlineBlurred(uv);
    if (idx == 0) return textureLod(Sampler2, uv, 0.0);
    if (idx == 1) return textureLod(Sampler3, uv, 0.0);
    if (idx == 2) return textureLod(Sampler4, uv, 0.0);
    return textureLod(Sampler5, uv, 0.0);
}

// The overlay beds that composite at this slot's start (premultiplied, bottom to top).
vec4 bedsUnder(vec2 uv, vec2 textUv, bool blurred, vec4 textTint) {
    vec4 beds = vec4(0.0);
    if (ContentAtStart > 0.5) {
        beds = blurred ? textureLod(Sampler8, uv, 0.0) : textureLod(Sampler7, uv, 0.0);
    }
    if (TextAtStart > 0.5) {
        vec4 text = blurred ? textureLod(Sampler11, textUv, 0.0) : textureLod(Sampler6, textUv, 0.0);
        text.rgb = mix(text.rgb, textTint.rgb * text.a, textTint.a);
        beds = over(text, beds);
    }
    if (PopoverAtStart > 0.5) {
        beds = over(blurred ? textureLod(Sampler10, uv, 0.0) : textureLod(Sampler9, uv, 0.0), beds);
    }
    return beds;
}

// Drop shadow, or outline ring and its drop shadow, of widget i (premultiplied).
vec4 widgetShadow(int i, vec2 p, vec2 c, vec2 h, float r, float d, float opacity) {
    vec4 sh = WidgetShadow[i];
    vec4 color = WidgetShadowColor[i];
    if (color.a <= 0.0) return vec4(0.0);
    bool outline = sh.x < 0.0;
    float spread = outline ? sh.z : sh.x;
    vec2 offset = outline ? vec2(BgShadowOffset.x, -sh.w) : vec2(sh.z, -sh.w);
    float alpha = 0.0;
    if (spread > 0.0) {
        float ds = sdRoundRect(p - c - offset, h, r);
        alpha = color.a * 0.6 * abs(sh.y) * exp(-max(ds, 0.0) / spread);
    }
    vec3 rgb = color.rgb;
    if (outline) {
        float ring = clamp(d + 0.5, 0.0, 1.0) * clamp(-sh.x - d + 0.5, 0.0, 1.0) * color.a;
        if (sh.y < 0.0) {
            // Directional outline: lit from the rim light, taking its light from the smallest blur.
            vec2 n = roundRectNormal(p - c, h, r);
            vec2 light = length(RimDirection.xy) > 0.0 ? normalize(RimDirection.xy) : vec2(0.0, 1.0);
            float lit = 0.5 + 0.5 * dot(n, light);
            vec3 glow = min(textureLod(Sampler2, p / OutSize, 0.0).rgb + 0.25, 1.0);
            rgb = mix(rgb, glow, lit * ring / max(max(ring, alpha), 1e-4));
        }
        alpha = max(alpha, ring);
    }
    alpha = clamp(alpha * opacity, 0.0, 1.0);
    return vec4(rgb * alpha, alpha);
}

void main() {
    vec2 p = gl_FragCoord.xy;
    vec2 uv = p / OutSize;
    vec2 sp = PixelatedGridSize > 1.0 ? (floor(p / PixelatedGridSize) + 0.5) * PixelatedGridSize : p;

    int slot = int(SlotIndex + 0.5);
    vec4 own = LayerRanges[slot];
    int first = int(own.x + 0.5);
    int count = min(int(own.y + 0.5), int(WidgetCount + 0.5));
    int flags = int(own.w + 0.5);
    bool anyShadow = (flags & 2) != 0;
    int tiles = (flags / 16) % 16;
    if (tiles > 0) {
        // Each tile takes a rectangle entry and then a range entry from the top, skipping our own.
        count = 0;
        int entry = 23;
        for (int t = 0; t < tiles; t++) {
            if (entry == slot) entry--;
            vec4 tileRect = LayerRanges[entry--];
            if (entry == slot) entry--;
            vec4 tileRange = LayerRanges[entry--];
            if (inRect(p, tileRect)) {
                first = int(tileRange.x + 0.5);
                count = int(tileRange.y + 0.5);
                break;
            }
        }
    }
    if (inRect(p, FastRect0) || inRect(p, FastRect1)) {
        first = flags / 256;
        count = 1;
    }

    float field = 1e5;
    float bestD = 1e5;
    int best = -1;
    vec4 shadow = vec4(0.0);
    vec4 ring = vec4(0.0);
    for (int k = 0; k < count; k++) {
        int i = first + k;
        if (i >= 64) break;
        float opacity = clamp(WidgetMaterial[i].w, 0.0, 1.0);
        if (opacity <= 0.0) continue;
        vec2 c;
        vec2 h;
        float r;
        widgetShape(i, c, h, r);
        // Outside its scissor a widget draws nothing, except the shadow of a body the scissor
        // leaves whole.
        vec4 scissor = WidgetScissor[i];
        bool inScissor = inRect(p, scissor);
        bool bodyWhole = inRect(c - h, scissor + vec4(-0.5, -0.5, 0.5, 0.5)) && inRect(c + h, scissor + vec4(-0.5, -0.5, 0.5, 0.5));
        if (!inScissor && !bodyWhole) continue;
        float d = sdRoundRect(sp - c, h, r);
        if (anyShadow) {
            shadow = over(widgetShadow(i, sp, c, h, r, d, opacity), shadow);
        }
        if (!inScissor) continue;
        if (d < bestD) {
            bestD = d;
            best = i;
        }
        float smoothPx = WidgetMaterial[i].x * OutSize.y;
        field = smoothPx > 0.0 ? smin(field, d, smoothPx) : min(field, d);
        float focus = WidgetState[i].z;
        if (focus > 0.0 && FocusBorderWidthPx > 0.0) {
            float band = clamp(d + 0.5, 0.0, 1.0) * clamp(FocusBorderWidthPx - d + 0.5, 0.0, 1.0);
            float pulse = 0.75 + 0.25 * sin(Time * FocusBorderSpeed * 6.2831853);
            float a = clamp(focus * FocusBorderIntensity * pulse * band * opacity, 0.0, 1.0);
            ring = over(vec4(vec3(a), a), ring);
        }
    }

    vec4 scene = BlendOut > 0.5 ? vec4(0.0)
            : over(bedsUnder(uv, uv, false, vec4(0.0)), textureLod(Sampler0, uv, 0.0));
    vec4 glass = vec4(0.0);
    if (best >= 0) {
        int i = best;
        vec2 c;
        vec2 h;
        float r;
        widgetShape(i, c, h, r);
        vec4 refr = WidgetRefraction[i];
        vec4 fres = WidgetFresnel[i];
        vec4 material = WidgetMaterial[i];
        vec4 bevel = WidgetBevel[i];
        vec4 lens = WidgetLens[i];
        vec4 state = WidgetState[i];
        float soft = max(bevel.w, 0.5);
        float coverage = clamp(0.5 - field / (2.0 * soft), 0.0, 1.0);
        if (coverage > 0.0) {
            vec2 local = sp - c;
            vec2 n = roundRectNormal(local, h, r);
            float depth = max(-field, 0.0);

            // Refraction: the rim band bends the backdrop inward, the bevel adds its own band,
            // the lens (reach, flattened by the fold) magnifies the whole body, the shift lifts it.
            float foldCode = lens.y >= 0.0 ? lens.y : -lens.y - 1.0;
            float fold = clamp(foldCode >= 2.0 ? foldCode - 2.0 : foldCode, 0.0, 1.0);
            float edge = 1.0 - clamp(depth / max(refr.x, 1e-3), 0.0, 1.0);
            vec2 offset = -n * edge * edge * refr.x * refr.y * material.y;
            if (bevel.x > 0.0) {
                offset -= n * (1.0 - clamp(depth / bevel.x, 0.0, 1.0)) * bevel.x * refr.y;
            }
            offset -= local * bevel.y * 0.25 * (1.0 - fold);
            offset.y += state.w;

            int code = int(floor(state.x + 0.5));
            bool falloff = code >= 8;
            int idx = falloff ? code - 8 : code;
            vec2 suv = (sp + offset) / OutSize;
            vec2 spread = offset * refr.z / OutSize;
            vec3 back = vec3(backdrop(idx, suv + spread).r, backdrop(idx, suv).g, backdrop(idx, suv - spread).b);
            if (falloff && idx >= 0) {
                // Blur falloff: full blur at the top edge, none at the bottom.
                float t = clamp((sp.y - (c.y - h.y)) / max(2.0 * h.y, 1.0), 0.0, 1.0);
                back = mix(textureLod(Sampler1, suv, 0.0).rgb, back, t);
            }

            // Text under the glass is scaled about the centre and refracted when the glass bakes it.
            vec4 text = WidgetText[i];
            bool bakes = lens.y >= 0.0;
            float textScale = bakes ? max(abs(text.x), 0.05) : 1.0;
            float textRefract = bakes ? mod(text.y, 2.0) : 0.0;
            vec2 textUv = (c + local / textScale + offset * textRefract) / OutSize;
            vec3 col = over(bedsUnder(suv, textUv, idx >= 0, WidgetTextTint[i]), vec4(back, 1.0)).rgb;

            vec4 tint = WidgetTint[i];
            col = mix(col, tint.rgb, clamp(tint.a, 0.0, 1.0));
            float luma = dot(col, vec3(0.2126, 0.7152, 0.0722));
            col = max(mix(vec3(luma), col, material.z), 0.0);
            if (lens.w > lens.z) {
                col = mix(vec3(lens.z), vec3(lens.w), clamp(col, 0.0, 1.0));
            }

            vec4 darken = WidgetEdgeDarken[i];
            float darkBand = max(refr.x, 0.25 * min(h.x, h.y));
            float darkEdge = 1.0 - clamp(depth / max(darkBand, 1e-3), 0.0, 1.0);
            if (darken.x < 0.0) darkEdge *= abs(n.x);
            col = mix(col, darken.yzw, clamp(abs(darken.x) * darkEdge, 0.0, 1.0));

            vec4 sh = WidgetShadow[i];
            vec4 shColor = WidgetShadowColor[i];
            float innerSpread = sh.x < 0.0 ? sh.z : sh.x;
            if (lens.x > 0.0 && innerSpread > 0.0) {
                vec2 innerOffset = sh.x < 0.0 ? vec2(0.0, -sh.w) : vec2(sh.z, -sh.w);
                float inside = sdRoundRect(local - innerOffset, h, r);
                float inner = shColor.a * 0.6 * abs(sh.y) * lens.x * exp(-max(-inside, 0.0) / innerSpread);
                col = mix(col, shColor.rgb, clamp(inner, 0.0, 1.0));
            }

            // Edge lights, all scaled by the bright edge strength.
            vec2 light = length(RimDirection.xy) > 0.0 ? normalize(RimDirection.xy) : vec2(0.0, 1.0);
            vec4 rim = WidgetRim[i];
            vec4 glare = WidgetGlare[i];
            float fresnelEdge = 1.0 - clamp(depth / max(refr.w, 1e-3), 0.0, 1.0);
            float highlight = fres.y / 100.0 * pow(fresnelEdge, 1.0 + max(fres.x, 0.0) / 100.0);
            float rimBand = 1.0 - clamp(depth / 1.5, 0.0, 1.0);
            float rimLight;
            if (rim.w >= 0.0) {
                vec2 toward = vec2(cos(glare.x), sin(glare.x));
                float glareEdge = pow(1.0 - clamp(depth / max(fres.z, 1e-3), 0.0, 1.0), 1.0 + max(fres.w, 0.0) / 100.0);
                float facing = pow(max(dot(n, toward), 0.0), 1.0 + max(glare.y, 0.0) / 10.0);
                float away = pow(max(dot(n, -toward), 0.0), 1.0 + max(glare.y, 0.0) / 10.0);
                // The factors are percentages, as GlassParam shows and stores them.
                highlight += glareEdge * (facing + glare.z / 100.0 * away) * glare.w / 100.0;
                rimLight = rim.w * rimBand * max(dot(n, light), 0.0);
            } else {
                bool allRound = rim.w < -1.0;
                float strength = allRound ? -rim.w - 1.0 : -rim.w;
                float inset = 1.0 - clamp(abs(depth - 1.5) / 1.5, 0.0, 1.0);
                rimLight = strength * inset * (allRound ? 1.0 : max(dot(n, -light), 0.0));
                // Edge profile: glows in a band along the top and bottom, a ring along the bottom
                // and an outline whose width runs from the bottom value to the top value.
                float band = mod(glare.x, 32.0);
                float topGlow = floor(glare.x / 32.0) / 1000.0;
                float up = max(n.y, 0.0);
                float down = max(-n.y, 0.0);
                float glowEdge = band > 0.0 ? 1.0 - clamp(depth / band, 0.0, 1.0) : 0.0;
                float lineWidth = mix(floor(glare.w / 1000.0), mod(glare.w, 1000.0), 0.5 + 0.5 * n.y) / 100.0;
                highlight += glowEdge * (topGlow * up + glare.z * down)
                        + glare.y * rimBand * down
                        + clamp(lineWidth - depth, 0.0, 1.0);
            }
            col += (vec3(highlight) + rim.rgb * RimColor.rgb * RimColor.a * rimLight) * bevel.z;

            // Hovered glass brightens softly around the cursor.
            float reach = max(min(h.x, h.y), 1.0);
            col += vec3(0.08 * state.y * exp(-length(Cursor.xy - p) / reach));

            float alpha = coverage * clamp(material.w, 0.0, 1.0);
            glass = vec4(clamp(col, 0.0, 1.0) * alpha, alpha);
        }
    }

    vec4 result = over(ring, over(glass, over(shadow, scene)));
    if (TextAtEnd > 0.5) result = over(textureLod(Sampler6, uv, 0.0), result);
    if (PopoverAtEnd > 0.5) result = over(textureLod(Sampler9, uv, 0.0), result);
    fragColor = result;
}
