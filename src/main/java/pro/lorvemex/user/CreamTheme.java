/*
 * Holds six fixed colour palettes and builds a seventh, custom one from a single accent colour,
 * saving the choice in private shared preferences. load reads the saved preset id (or the custom
 * marker plus its saved accent) and falls back to LATTE when nothing usable is stored. select and
 * selectCustom write through commit(), so the value is on disk before they return. Palette forces
 * every colour fully opaque, which lets the tables list plain 0xRRGGBB values. The rounded helpers
 * build the flat rounded shapes other code draws with these colours.
 */
package pro.lorvemex.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Preset and custom colour palettes, with the chosen one kept in shared preferences.
 */
final class CreamTheme {
    /**
     * Preset id stored for the generated palette; custom() also gives that palette this id, so
     * comparing a palette's id against it tells custom from preset.
     */
    static final String CUSTOM = "custom";

    private static final String PREFERENCES = "maoyugou.theme";
    private static final String PRESET_KEY = "maoyugou.theme.preset";
    private static final String CUSTOM_ACCENT_KEY = "maoyugou.theme.customAccent";

    private static final Palette LATTE = new Palette(
        "latte", "奶油拿铁", "🥐", false, R.style.IslandThemeBase,
        0xfaf4ec, 0xf6e9da, 0xfffdfa, 0xfbf3ea,
        0xee8a4a, 0xe2733a, 0xf8b07a, 0xfdebdc, 0x6aa9d6,
        0xef7f7f, 0x6fbf95, 0x3b2e25, 0x8c7c70, 0xf0e4d6);

    private static final Palette STRAWBERRY = new Palette(
        "strawberry", "蜜桃草莓", "🍓", false, R.style.IslandThemeStrawberry,
        0xfff5f5, 0xfde4e6, 0xfffdfd, 0xfff0f1,
        0xf07a8e, 0xe05f76, 0xf8a6b3, 0xfde3e7, 0x7aaedc,
        0xee7e7e, 0x6fbf95, 0x43282f, 0x977b83, 0xf6dfe3);

    private static final Palette SEA_SALT = new Palette(
        "seaSalt", "海盐云朵", "🩵", false, R.style.IslandThemeSeaSalt,
        0xf3f8fc, 0xe2eef8, 0xfdfeff, 0xedf4fb,
        0x5b9fdb, 0x4787c4, 0x8fc0ea, 0xe0eefa, 0xf29a62,
        0xef7f7f, 0x5dbba0, 0x22344a, 0x6e8296, 0xdde9f4);

    private static final Palette MATCHA = new Palette(
        "matcha", "抹茶燕麦", "🍵", false, R.style.IslandThemeMatcha,
        0xf6f8ef, 0xe8f0dc, 0xfefffb, 0xf0f5e6,
        0x7fae5e, 0x67954a, 0xa8cc8c, 0xe6f1db, 0xe9a15f,
        0xec8080, 0x5fafa0, 0x2e3a26, 0x77856c, 0xe2ead5);

    private static final Palette TARO = new Palette(
        "taro", "芋泥奶盖", "🍇", false, R.style.IslandThemeTaro,
        0xf8f4fc, 0xece3f8, 0xfffdff, 0xf3edfb,
        0x9c7ddb, 0x8463c6, 0xbfa7ec, 0xede5fa, 0xf29a72,
        0xef7f9a, 0x5dbba0, 0x31284a, 0x80769a, 0xe8e0f4);

    private static final Palette NIGHT = new Palette(
        "night", "晚安暖夜", "🌙", true, R.style.IslandThemeDark,
        0x1c1815, 0x2a221c, 0x28221d, 0x332b24,
        0xf5a06a, 0xe88a51, 0xf8be92, 0x46342a, 0x7db8e3,
        0xf29292, 0x7ccba3, 0xfbefe2, 0xbfae9f, 0x3d342c);

    /**
     * Order here is the display order; the picker lays these out two per row.
     */
    private static final List<Palette> PRESETS = Collections.unmodifiableList(Arrays.asList(
        LATTE, STRAWBERRY, SEA_SALT, MATCHA, TARO, NIGHT));

    private CreamTheme() {
    }

    static List<Palette> presets() {
        return PRESETS;
    }

    /**
     * Reads through getAll() instead of getString() so that a value of another type under the key
     * gives LATTE instead of a ClassCastException; an unknown string also ends at LATTE through
     * preset().
     */
    static Palette load(Context context) {
        Object preference = preferences(context).getAll().get(PRESET_KEY);
        if (CUSTOM.equals(preference)) {
            return custom(customAccent(context));
        }
        if (preference instanceof String) {
            return preset((String) preference);
        }
        return LATTE;
    }

    /**
     * Default is LATTE's brand colour; a saved value is passed through opaque() again, so an
     * accent always has full alpha.
     */
    static int customAccent(Context context) {
        Object preference = preferences(context).getAll().get(CUSTOM_ACCENT_KEY);
        return preference instanceof Integer ? Palette.opaque((Integer) preference)
            : LATTE.brand;
    }

    /**
     * An unknown themeId resolves to LATTE, and palette.id (not themeId) is written, so only a
     * known preset id or CUSTOM is ever stored.
     */
    static Palette select(Context context, String themeId) {
        Palette palette = CUSTOM.equals(themeId) ? custom(customAccent(context))
            : preset(themeId);
        preferences(context).edit().putString(PRESET_KEY, palette.id).commit();
        return palette;
    }

    /**
     * The accent and the custom marker go in one edit, so load() never sees the marker without an
     * accent from this call; palette.brand is stored because the constructor has already made it
     * opaque.
     */
    static Palette selectCustom(Context context, int color) {
        Palette palette = custom(color);
        preferences(context).edit()
            .putInt(CUSTOM_ACCENT_KEY, palette.brand)
            .putString(PRESET_KEY, CUSTOM)
            .commit();
        return palette;
    }

    /**
     * Derives tints from the accent's hue: e.g. saturation .5, value .8 gives brandDeep (s .525, v
     * .704) and brandLight (s .30, v .864), while backgroundTop (s .06, v .97) and brandSoft (s
     * .075, v .98) stay near white. A grey accent has saturation 0, so every tint is grey. Colours
     * not derived from the accent are LATTE's.
     */
    private static Palette custom(int accent) {
        float[] hsv = new float[3];
        Color.colorToHSV(accent, hsv);
        float hue = hsv[0];
        float saturation = hsv[1];
        float value = hsv[2];
        Palette base = LATTE;
        return new Palette(CUSTOM, "自定义", "🎨", false,
            R.style.IslandThemeBase,
            base.background,
            hsv(hue, saturation * .12f, .97f),
            base.surface,
            hsv(hue, saturation * .06f, .985f),
            accent,
            hsv(hue, saturation * 1.05f, value * .88f),
            hsv(hue, saturation * .60f, value * 1.08f),
            hsv(hue, saturation * .15f, .98f),
            base.secondary,
            base.coral,
            base.mint,
            base.text,
            base.muted,
            base.line);
    }

    /**
     * Clamps to 1 because the multipliers above can exceed it: saturation 1 times 1.05, or value
     * .95 times 1.08 = 1.026.
     */
    private static int hsv(float hue, float saturation, float value) {
        return Color.HSVToColor(new float[] {hue, Math.min(saturation, 1f), Math.min(value, 1f)});
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Linear search over the preset list; LATTE is the fallback for null or unknown ids.
     */
    private static Palette preset(String id) {
        for (Palette palette : PRESETS) if (palette.id.equals(id)) return palette;
        return LATTE;
    }

    static GradientDrawable rounded(int color, float radius) {
        return rounded(color, radius, 0, 0);
    }

    static GradientDrawable rounded(int color, float radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // A width of 0 or less leaves the shape without any border.
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    static final class Palette {
        final String id;
        final String name;
        final String emoji;
        final boolean isDark;
        final int themeStyle;
        final int background;
        final int backgroundTop;
        final int surface;
        final int surfaceSoft;
        final int brand;
        final int brandDeep;
        final int brandLight;
        final int brandSoft;
        final int secondary;
        final int coral;
        final int mint;
        final int text;
        final int muted;
        final int line;
        final int teal;
        final int pink;
        final int yellow;

        /**
         * Colour arguments follow the field order; every literal passes through opaque(), and
         * teal, pink and yellow are aliases of mint, coral and secondary, not separate colours.
         */
        private Palette(String id, String name, String emoji, boolean isDark,
                int themeStyle, int background, int backgroundTop, int surface,
                int surfaceSoft, int brand, int brandDeep, int brandLight,
                int brandSoft, int secondary, int coral, int mint,
                int text, int muted, int line) {
            this.id = id;
            this.name = name;
            this.emoji = emoji;
            this.isDark = isDark;
            this.themeStyle = themeStyle;
            this.background = opaque(background);
            this.backgroundTop = opaque(backgroundTop);
            this.surface = opaque(surface);
            this.surfaceSoft = opaque(surfaceSoft);
            this.brand = opaque(brand);
            this.brandDeep = opaque(brandDeep);
            this.brandLight = opaque(brandLight);
            this.brandSoft = opaque(brandSoft);
            this.secondary = opaque(secondary);
            this.coral = opaque(coral);
            this.mint = opaque(mint);
            this.text = opaque(text);
            this.muted = opaque(muted);
            this.line = opaque(line);
            this.teal = this.mint;
            this.pink = this.coral;
            this.yellow = this.secondary;
        }

        /**
         * Sets the alpha byte to 0xff and keeps RGB; e.g. 0xee8a4a becomes 0xffee8a4a.
         */
        private static int opaque(int rgb) {
            return rgb | 0xff000000;
        }
    }
}
