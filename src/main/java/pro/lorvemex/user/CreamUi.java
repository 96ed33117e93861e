/*
 * Builds the app's themed Android views: capsule and gradient buttons, cards, headers, banners,
 * tiles, a search bar and small labels. Every builder reads its colours from activity.theme and
 * turns dp into pixels with activity.dp. The composite builders are assembled from the small
 * helpers (row, column, text, art, capsuleChip) and the ripple drawables near the top. No state is
 * kept, and colours are copied into each view when it is built, so views created before a theme
 * switch keep their old colours until they are rebuilt.
 */
package pro.lorvemex.user;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * 奶油空间视觉样式工厂：胶囊按钮、渐变主按钮、插画、奶油卡片、搜索条、
 * 统一 Ripple 点击态。调色板来自 {@link MainActivity#theme}，因此深夜模式一并生效。
 */
final class CreamUi {

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private CreamUi() {
    }

    // ===================== 颜色辅助 =====================

    /** 品牌底上承接的主文字色（深夜下为墨底，否则纯白）。 */
    static int onBrand(MainActivity activity) {
        // On a dark theme the text on brand surfaces takes the page background colour. Otherwise
        // it is opaque white.
        return activity.theme.isDark ? activity.theme.background : 0xFFFFFFFF;
    }

    /** 主按钮背景：浅 -> 主 -> 深的斜向渐变。点按走 Ripple 而不是 StateListAnimator。 */
    static Drawable primaryGradient(MainActivity activity, int radiusDp) {
        // The diagonal fill runs from top-left to bottom-right through brandLight, brand and
        // brandDeep.
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{activity.theme.brandLight, activity.theme.brand, activity.theme.brandDeep});
        fill.setCornerRadius(activity.dp(radiusDp));
        // The ripple is white at alpha 0x28 (40 of 255). The third argument is the mask: an opaque
        // rounded shape with the same radius, which keeps the ripple inside the rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(0x28FFFFFF),
                fill,
                CreamTheme.rounded(0xFFFFFFFF, activity.dp(radiusDp)));
    }

    /** 柔和水波纹包装：给纯色圆角控件加点按反馈，stroke 为 0 时不描边。 */
    static Drawable softRipple(MainActivity activity, int backgroundColor, int radiusDp, int strokeColor) {
        // A strokeColor of 0 means no border at all, because the stroke width becomes 0. Any other
        // colour draws a 1dp border.
        Drawable base = CreamTheme.rounded(backgroundColor, activity.dp(radiusDp),
                strokeColor == 0 ? 0 : activity.dp(1), strokeColor);
        // The press colour is the brand colour at alpha 28, about 11% opacity, so the feedback
        // stays faint on light fills.
        return new RippleDrawable(ColorStateList.valueOf(alpha(activity.theme.brand, 28)),
                base, CreamTheme.rounded(0xFFFFFFFF, activity.dp(radiusDp)));
    }

    // ===================== 结构助手 =====================

    static LinearLayout column(MainActivity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * CENTER_VERTICAL lines up children of different heights on a shared midline, which the
     * headers rely on when they place a chip next to two lines of text.
     */
    static LinearLayout row(MainActivity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Width and height take pixels or the MATCH_PARENT/WRAP_CONTENT constants, and topMargin is in
     * pixels, so callers must convert dp first.
     */
    static LinearLayout.LayoutParams lp(int width, int height, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = topMargin;
        return params;
    }

    /**
     * A zero width plus a weight makes the child share the leftover width of a horizontal
     * LinearLayout. Callers pass -2 (WRAP_CONTENT) as the height.
     */
    static LinearLayout.LayoutParams weight(float weight, int height) {
        return new LinearLayout.LayoutParams(0, height, weight);
    }

    /**
     * setTextSize(float) reads the size as sp, so it scales with the user's font setting. When
     * bold is false the default typeface stays.
     */
    static TextView text(MainActivity activity, String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    // ===================== 插画 =====================

    /**
     * 居中插画，不参与无障碍朗读。
     * sizeDp 为 0 时沿用调用方布局。
     */
    static ImageView art(MainActivity activity, int drawableRes, int sizeDp) {
        ImageView view = new ImageView(activity);
        view.setImageResource(drawableRes);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // With sizeDp at 0 or below no layout params are set, and the params passed to the
        // parent's addView decide the size.
        if (sizeDp > 0) view.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(sizeDp), activity.dp(sizeDp)));
        return view;
    }

    // ===================== 卡片 / 表头 / 按钮 =====================

    /** 奶油卡片：底 surface、淡色描边、品牌深色淡影。 */
    static LinearLayout card(MainActivity activity, int paddingDp) {
        // The card has 24dp corners, a 1dp line-coloured border and 2dp elevation, and the padding
        // is the same on all four sides.
        LinearLayout layout = column(activity);
        layout.setBackground(CreamTheme.rounded(activity.theme.surface, activity.dp(24),
                activity.dp(1), activity.theme.line));
        layout.setPadding(activity.dp(paddingDp), activity.dp(paddingDp), activity.dp(paddingDp), activity.dp(paddingDp));
        layout.setElevation(activity.dp(2));
        // Shadow colours can only be set from API 28 up. Older devices use the system's default
        // shadow colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 影子取品牌深色。
            layout.setOutlineAmbientShadowColor(alpha(activity.theme.brandDeep, 45));
            layout.setOutlineSpotShadowColor(alpha(activity.theme.brandDeep, 45));
        }
        return layout;
    }

    /** 渐变卡：左色到右色横渐变，配淡描边，点按走 Ripple。 */
    static LinearLayout gradientCard(MainActivity activity, int left, int right, int radiusDp) {
        // The ripple only shows while the view is pressed, so callers attach a click listener, as
        // bannerCard does. The stroke is drawn on the gradient itself, so border and fill share
        // one drawable.
        LinearLayout layout = row(activity);
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{left, right});
        base.setCornerRadius(activity.dp(radiusDp));
        base.setStroke(activity.dp(1), activity.theme.line);
        layout.setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(activity.theme.brand, 26)),
                base, CreamTheme.rounded(0xFFFFFFFF, activity.dp(radiusDp))));
        layout.setElevation(activity.dp(2));
        return layout;
    }

    /** 页面抬头：大标题、轻副字，右侧可选动作视图。 */
    static LinearLayout pageHeader(MainActivity activity, String title, String subtitle, View action) {
        // The label column gets weight 1, so it takes the free width and pushes the optional
        // action to the end edge.
        LinearLayout bar = row(activity);
        bar.setPadding(0, activity.dp(6), 0, activity.dp(6));
        LinearLayout labels = column(activity);
        labels.addView(text(activity, title, 28, activity.theme.text, true));
        // A null or empty subtitle adds no second line, so the header is one line high.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView tagline = text(activity, subtitle, 12, activity.theme.muted, false);
            tagline.setPadding(0, activity.dp(2), 0, 0);
            labels.addView(tagline);
        }
        bar.addView(labels, weight(1, -2));
        if (action != null) bar.addView(action);
        return bar;
    }

    /** 分区表头：标题 + 副标题 + 右侧可选轻胶囊动作。 */
    static LinearLayout sectionHeader(MainActivity activity, String title, String hint,
                                      String actionText, Runnable onAction) {
        // Same layout as pageHeader, but with a smaller title and a capsule chip instead of an
        // arbitrary view.
        LinearLayout bar = row(activity);
        LinearLayout labels = column(activity);
        labels.addView(text(activity, title, 19, activity.theme.text, true));
        if (hint != null && !hint.isEmpty()) {
            TextView tagline = text(activity, hint, 12, activity.theme.muted, false);
            tagline.setPadding(0, activity.dp(2), 0, 0);
            labels.addView(tagline);
        }
        bar.addView(labels, weight(1, -2));
        // The chip is added only when the label is non-empty and a callback exists. It is always
        // built unselected.
        if (actionText != null && !actionText.isEmpty() && onAction != null) {
            bar.addView(capsuleChip(activity, actionText, false, onAction));
        }
        return bar;
    }

    /** 主按钮：品牌渐变底、onBrand 字色。 */
    static Button primaryButton(MainActivity activity, String text, Runnable onClick) {
        // onClick is run directly in the listener, so a null Runnable throws NullPointerException
        // at the first tap, not here.
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(onBrand(activity));
        button.setMinHeight(activity.dp(48));
        button.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10));
        // Clearing the tint list stops the theme's button tint from recolouring the gradient
        // background.
        button.setBackgroundTintList(null);
        button.setBackground(primaryGradient(activity, 24));
        // 用 Ripple 的水波纹做按下反馈；默认 StateListAnimator 会把按钮轻微压扁
        button.setStateListAnimator(null);
        // Removing the StateListAnimator also removes its elevation changes, so a fixed 3dp
        // elevation keeps the button raised.
        button.setElevation(activity.dp(3));
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    /** 次级轻色按钮：奶油纯色 + 淡描边 + 柔和水波纹。 */
    static Button softButton(MainActivity activity, String text, Runnable onClick) {
        // Unlike primaryButton this button is flat (elevation 0) and draws its text in the theme's
        // text colour on the surface colour.
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(activity.theme.text);
        button.setMinHeight(activity.dp(44));
        button.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        button.setBackgroundTintList(null);
        button.setBackground(softRipple(activity, activity.theme.surface, 22, activity.theme.line));
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    /** 胶囊按钮：选中为品牌渐变底 + 粗体，未选为浅底描边 + 淡字；selected 同步给无障碍。 */
    static Button capsuleChip(MainActivity activity, String text, boolean selected, Runnable onClick) {
        // The selected state switches three things together: bold versus normal text, onBrand
        // versus muted text colour, and gradient versus bordered surface. Both backgrounds use a
        // 20dp radius.
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        button.setTextColor(selected ? onBrand(activity) : activity.theme.muted);
        // TextView's min height and View's minimum height are separate limits. Both are set, and
        // both minimum widths are zeroed, so the button style's defaults cannot enlarge the chip
        // beyond its 38dp height and text plus padding.
        button.setMinHeight(activity.dp(38));
        button.setMinimumHeight(activity.dp(38));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(activity.dp(15), activity.dp(7), activity.dp(15), activity.dp(7));
        button.setBackgroundTintList(null);
        button.setBackground(selected
                ? primaryGradient(activity, 20)
                : softRipple(activity, activity.theme.surface, 20, activity.theme.line));
        button.setStateListAnimator(null);
        button.setElevation(0f);
        // setSelected exposes the state to accessibility services and to any state-based
        // drawables. It does not change the styling chosen above.
        button.setSelected(selected);
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    // ===================== 复合组件 =====================

    /**
     * 品牌横幅：固定高度，插画铺满作底，左侧叠横向渐变承托文字（深夜下取深底色）。
     * tags 可选，每个成一个小胶囊。
     */
    static FrameLayout heroBanner(MainActivity activity, int artDrawable, String title, String subtitle,
                                  int heightDp, String[] tags) {
        // The fixed-height banner stacks three layers in a FrameLayout: full art, a horizontal
        // veil, then the text column.
        FrameLayout banner = new FrameLayout(activity);
        banner.setBackground(CreamTheme.rounded(
                activity.theme.isDark ? activity.theme.surface : 0xFFFAF0E2, activity.dp(25)));
        // Clipping to the rounded background's outline trims the art and veil to the 25dp corners.
        banner.setClipToOutline(true);
        banner.setElevation(activity.dp(3));

        // 插画铺满底部。
        ImageView fullArt = new ImageView(activity);
        fullArt.setImageResource(artDrawable);
        fullArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        fullArt.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        banner.addView(fullArt, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 横渐变：左侧近不透明、向右渐隐，托住左侧文字。
        int veil = activity.theme.isDark ? (activity.theme.surface & 0xFFFFFF) : 0xFBEFE0;
        View fade = new View(activity);
        // The four stops are evenly spaced at 0, 1/3, 2/3 and 1, with alpha 0xF6 (246), 0x92
        // (146), 0 and 0. The veil is nearly opaque at the left edge, fades by two-thirds of the
        // width, and leaves the last third fully clear.
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF6000000 | veil,
                          0x92000000 | veil,
                          veil, veil}));
        banner.addView(fade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 文字固定宽度，左侧垂直居中浮于插画之上。
        LinearLayout labels = column(activity);
        // On a light theme the banner text uses fixed ink colours rather than the theme's, matched
        // to the fixed light veil.
        int ink = activity.theme.isDark ? activity.theme.text : 0xFF3A2E24;
        int inkMute = activity.theme.isDark ? activity.theme.muted : 0xFF705E51;
        labels.addView(text(activity, title, 21, ink, true));
        TextView tagline = text(activity, subtitle, 12, inkMute, false);
        tagline.setPadding(0, activity.dp(4), 0, 0);
        labels.addView(tagline);
        // A null or empty tags array adds no chip row. Each tag otherwise becomes a bold brandDeep
        // label with 6dp spacing at its end.
        if (tags != null && tags.length > 0) {
            LinearLayout chips = row(activity);
            chips.setPadding(0, activity.dp(10), 0, 0);
            for (String tag : tags) {
                TextView chip = text(activity, tag, 11, activity.theme.brandDeep, true);
                chip.setPadding(activity.dp(10), activity.dp(4), activity.dp(10), activity.dp(4));
                chip.setBackground(CreamTheme.rounded(
                        activity.theme.isDark ? activity.theme.brandSoft : 0xE8FFFFFF, activity.dp(12)));
                LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                chipLp.setMarginEnd(activity.dp(6));
                chips.addView(chip, chipLp);
            }
            labels.addView(chips);
        }
        // The text column is fixed at 205dp wide (-2 is WRAP_CONTENT height) and centred
        // vertically on the start side, 18dp in.
        FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(activity.dp(205), -2, Gravity.CENTER_VERTICAL | Gravity.START);
        textLp.setMarginStart(activity.dp(18));
        banner.addView(labels, textLp);
        // The banner sets its own LinearLayout params, which assumes it is added to a
        // LinearLayout. The height comes from heightDp.
        banner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(heightDp)));
        return banner;
    }

    /**
     * 插画格子：圆形渐变底的插画居中上 + 标题 + 副标签，点按走水波纹。
     * selected 同步给无障碍与描边。
     */
    static LinearLayout artTile(MainActivity activity, int artDrawable, String title, String caption,
                                boolean selected, Runnable onClick) {
        LinearLayout tile = column(activity);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(activity.dp(10), activity.dp(14), activity.dp(10), activity.dp(14));
        // When selected the tile gets a 2dp brand border, a brandSoft fill and 3dp elevation.
        // Otherwise it gets a 1dp line border, a surface fill and 1dp elevation.
        int stroke = selected ? activity.theme.brand : activity.theme.line;
        GradientDrawable base = CreamTheme.rounded(
                selected ? activity.theme.brandSoft : activity.theme.surface,
                activity.dp(22), activity.dp(selected ? 2 : 1), stroke);
        tile.setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(activity.theme.brand, 30)),
                base, CreamTheme.rounded(0xFFFFFFFF, activity.dp(22))));
        tile.setElevation(activity.dp(selected ? 3 : 1));

        // 图标徽：圆形渐变底
        FrameLayout icon = new FrameLayout(activity);
        // The 52dp art sits centred in a 64dp oval badge, leaving a 6dp gradient ring around it.
        GradientDrawable iconBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{activity.theme.brandSoft, activity.theme.surface});
        iconBg.setShape(GradientDrawable.OVAL);
        icon.setBackground(iconBg);
        icon.addView(art(activity, artDrawable, 52), new FrameLayout.LayoutParams(
                activity.dp(52), activity.dp(52), Gravity.CENTER));
        tile.addView(icon, new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)));

        TextView label = text(activity, title, 15, activity.theme.text, true);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, activity.dp(8), 0, activity.dp(2));
        tile.addView(label);
        TextView hint = text(activity, caption, 11, activity.theme.muted, false);
        hint.setGravity(Gravity.CENTER);
        // The caption is limited to one line and ends with an ellipsis, so long captions cannot
        // make tiles in a row uneven in height.
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(hint);
        // Only the title is read aloud. The art is hidden from accessibility and the caption is
        // not part of the description.
        tile.setContentDescription(title);
        tile.setSelected(selected);
        tile.setOnClickListener(v -> onClick.run());
        return tile;
    }

    /** 奶油搜索条：圆角输入 + 放大镜 + 清除钮，文字变化回调 onQuery。 */
    static LinearLayout searchBar(MainActivity activity, String hint, String initial,
                                  Consumer<String> onQuery) {
        // The bar's rounded surface replaces the field's own background, and the row holds the
        // icon, the weighted field and the clear button in that order.
        LinearLayout bar = row(activity);
        bar.setBackground(CreamTheme.rounded(activity.theme.surface, activity.dp(18),
                activity.dp(1), activity.theme.line));
        bar.setPadding(activity.dp(13), 0, activity.dp(6), 0);
        bar.setElevation(activity.dp(1));

        ImageView glass = new ImageView(activity);
        glass.setImageResource(android.R.drawable.ic_menu_search);
        glass.setImageTintList(ColorStateList.valueOf(activity.theme.brand));
        glass.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bar.addView(glass, new LinearLayout.LayoutParams(activity.dp(22), activity.dp(22)));

        // The field comes from the activity's input helper and is then restyled here.
        EditText field = activity.input(hint);
        field.setTextSize(14);
        field.setText(initial == null ? "" : initial);
        // With the field's background removed, only the bar's rounded border is visible.
        field.setBackground(null);
        field.setMinHeight(activity.dp(46));
        field.setPadding(activity.dp(8), 0, activity.dp(4), 0);
        field.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        bar.addView(field, weight(1, -2));

        ImageButton clear = new ImageButton(activity);
        clear.setContentDescription("清除搜索");
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setImageTintList(ColorStateList.valueOf(activity.theme.muted));
        clear.setBackground(null);
        // The clear button starts visible only when the initial text is non-empty, matching the
        // rule the watcher applies later.
        clear.setVisibility(initial == null || initial.isEmpty() ? View.GONE : View.VISIBLE);
        // Clearing the text fires the watcher below, which hides this button and reports "" to
        // onQuery.
        clear.setOnClickListener(v -> field.setText(""));
        bar.addView(clear, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36)));

        // The watcher is attached after setText(initial), so the initial text never triggers
        // onQuery. After that, onQuery gets the full text on every change.
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                onQuery.accept(s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });
        return bar;
    }

    /**
     * 模块横幅：左侧文字、右侧插画，渐变卡底与波纹。
     * onClick 命中整卡。
     */
    static LinearLayout bannerCard(MainActivity activity, String title, String body, String caption,
                                   int captionColor, int gradientRight, int artDrawable, int artDp,
                                   Runnable onClick) {
        // The card's gradient runs from the surface colour on the left to gradientRight, with 24dp
        // corners.
        LinearLayout banner = gradientCard(activity, activity.theme.surface, gradientRight, 24);
        banner.setPadding(activity.dp(18), activity.dp(12), activity.dp(10), activity.dp(12));
        LinearLayout labels = column(activity);
        labels.addView(text(activity, title, 19, activity.theme.text, true));
        TextView tagline = text(activity, body, 12, activity.theme.muted, false);
        tagline.setPadding(0, activity.dp(4), 0, activity.dp(4));
        labels.addView(tagline);
        // The caption line appears only when it is non-empty, drawn bold in captionColor.
        if (caption != null && !caption.isEmpty()) {
            TextView captionView = text(activity, caption, 12, captionColor, true);
            captionView.setPadding(0, activity.dp(2), 0, 0);
            labels.addView(captionView);
        }
        banner.addView(labels, weight(1, -2));
        // artDp sizes the art, and 0 leaves it wrapping its content. The weighted labels push the
        // art to the end edge.
        banner.addView(art(activity, artDrawable, artDp));
        banner.setOnClickListener(v -> onClick.run());
        return banner;
    }

    /**
     * 菜单格子：46dp 淡色圆角字符徽 + 一行标签，透明底无描边，点按走水波纹。
     */
    static LinearLayout menuTile(MainActivity activity, String icon, String caption, int iconColor, Runnable onClick) {
        LinearLayout tile = column(activity);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(8));
        // A transparent fill with strokeColor 0 leaves no visible box, so only the ripple shows
        // when the tile is pressed.
        tile.setBackground(softRipple(activity, 0x00000000, 16, 0));
        TextView glyph = text(activity, icon, 19, iconColor, true);
        glyph.setGravity(Gravity.CENTER);
        // The glyph's background is iconColor at alpha 30, about 12%, so each tile's badge is a
        // faint tint of its own glyph colour.
        glyph.setBackground(CreamTheme.rounded(alpha(iconColor, 30), activity.dp(15)));
        tile.addView(glyph, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
        TextView label = text(activity, caption, 12, activity.theme.text, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(0, activity.dp(6), 0, 0);
        tile.addView(label);
        tile.setContentDescription(caption);
        tile.setOnClickListener(v -> onClick.run());
        return tile;
    }

    /** 数字格：大数字 + 小标签。 */
    static LinearLayout statCell(MainActivity activity, String number, String caption) {
        // The cell has no size of its own. Centred gravity places the number and caption in the
        // middle of whatever space the caller gives it.
        LinearLayout cell = column(activity);
        cell.setGravity(Gravity.CENTER);
        cell.addView(text(activity, number, 17, activity.theme.text, true));
        TextView tag = text(activity, caption, 12, activity.theme.muted, false);
        tag.setPadding(0, activity.dp(2), 0, 0);
        cell.addView(tag);
        return cell;
    }

    /** 极淡竖分隔线。 */
    static View dividerVertical(MainActivity activity) {
        // No size is set here, so the caller must supply layout params giving the line its width
        // and height.
        View line = new View(activity);
        line.setBackgroundColor(activity.theme.line);
        return line;
    }

    /** 小标签：圆角底 + 彩字。 */
    static TextView badgePill(MainActivity activity, String value, int textColor, int bgColor) {
        TextView badge = text(activity, value, 11, textColor, true);
        badge.setPadding(activity.dp(9), activity.dp(4), activity.dp(9), activity.dp(4));
        badge.setBackground(CreamTheme.rounded(bgColor, activity.dp(12)));
        return badge;
    }

    /** 以 value（0-255）替换颜色的 alpha 通道。 */
    static int alpha(int color, int value) {
        // The low 24 colour bits are kept and the top byte is replaced. For example,
        // alpha(0xFF112233, 28) gives 0x1C112233. Values above 255 are masked, so 300 acts as 44.
        return (color & 0x00FFFFFF) | ((value & 0xFF) << 24);
    }
}
