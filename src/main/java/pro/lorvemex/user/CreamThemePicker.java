/*
 * Bottom-sheet dialog that lets the user pick a preset palette or build a custom accent colour.
 * Every change rebuilds the whole view tree through render(), which reads the current palette from
 * activity.theme, so activity.selectTheme or selectCustomTheme must run first for the new colours
 * to show. The scroll position is carried across rebuilds through the scroll field. A custom
 * colour is edited with RGB sliders in a separate AlertDialog into draft, and it is applied only
 * when the user taps the "use" button.
 */
package pro.lorvemex.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

final class CreamThemePicker {
    private final MainActivity activity;
    /**
     * One Dialog for the picker's lifetime; each render() swaps its content view rather than
     * creating a new dialog.
     */
    private final Dialog sheet;
    /**
     * ScrollView from the latest render(); click handlers read its offset so the rebuilt sheet
     * opens at the same place.
     */
    private ScrollView scroll;
    /**
     * Candidate custom accent, starting from the saved one; changed by the RGB dialog and saved
     * only through the "use" button.
     */
    private int draft;

    CreamThemePicker(MainActivity activity) {
        this.activity = activity;
        this.draft = CreamTheme.customAccent(activity);
        sheet = new Dialog(activity);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Window settings come after show(). Width is capped at 600dp; height is screen height minus
     * 32dp, clamped to 140–684dp: 800 gives 684, 400 gives 368, 150 gives 140.
     */
    void show() {
        render(0);
        sheet.show();
        Window window = sheet.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setDimAmount(.28f);
        Configuration configuration = activity.getResources().getConfiguration();
        int width = dp(Math.min(configuration.screenWidthDp, 600));
        int height = dp(Math.min(Math.max(140, configuration.screenHeightDp - 32), 684));
        window.setLayout(width, height);
    }

    /**
     * Rebuilds the entire sheet from activity.theme and draft; scrollY is the offset to restore,
     * and 0 leaves the new ScrollView at the top.
     */
    private void render(int scrollY) {
        CreamTheme.Palette theme = activity.theme;
        LinearLayout root = column();
        GradientDrawable sheetBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {theme.backgroundTop, theme.background});
        float topRadius = dp(28);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded.
        sheetBackground.setCornerRadii(new float[] {topRadius, topRadius, topRadius, topRadius,
            0f, 0f, 0f, 0f});
        root.setBackground(sheetBackground);
        if (Build.VERSION.SDK_INT >= 29) root.setForceDarkAllowed(false);

        FrameLayout header = new FrameLayout(activity);
        TextView title = label("主题装扮", 17, theme.text, true);
        header.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button done = button("完成", theme.brandDeep, sheet::dismiss);
        header.addView(done, new FrameLayout.LayoutParams(dp(64), -1, Gravity.END));
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(48)));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scroll = scrollView;
        // Zero height with weight 1 makes the scroll area take all height left under the 48dp
        // header.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout content = column();
        content.setPadding(dp(18), dp(12), dp(18), dp(18));
        scrollView.addView(content);

        LinearLayout hero = row();
        ImageView art = new ImageView(activity);
        art.setImageResource(R.drawable.art_sleepy);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(art, new LinearLayout.LayoutParams(dp(74), dp(74)));
        LinearLayout heroText = column();
        heroText.setPadding(dp(12), 0, 0, 0);
        heroText.addView(label("主题装扮", 22, theme.text, true));
        TextView intro = label("给小岛换一身喜欢的颜色，随时可以改回来",
            13, theme.muted, false);
        intro.setPadding(0, dp(4), 0, 0);
        heroText.addView(intro);
        hero.addView(heroText, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(hero);

        List<CreamTheme.Palette> presets = CreamTheme.presets();
        // Two cards per row via subList(index, index + 2), so the preset count must be even; the
        // six presets give three rows, the first 18dp below the hero and the rest 12dp apart.
        for (int index = 0; index < presets.size(); index += 2) {
            LinearLayout row = row();
            row.setGravity(Gravity.TOP);
            for (CreamTheme.Palette palette : presets.subList(index, index + 2)) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (row.getChildCount() > 0) params.setMarginStart(dp(12));
                row.addView(card(palette), params);
            }
            spacing(content, row, index == 0 ? 18 : 12);
        }

        LinearLayout custom = column();
        custom.setPadding(dp(16), dp(14), dp(16), dp(15));
        custom.setBackground(CreamTheme.rounded(theme.surface, dp(22), dp(1), theme.line));
        custom.addView(label("自定义主题色", 19, theme.text, true));
        // Opens the RGB dialog; the swatch added below shows draft, not the saved accent, until it
        // is applied.
        Button colorButton = button("挑一个你喜欢的颜色", theme.muted, this::chooseColor);
        colorButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        GradientDrawable swatch = CreamTheme.rounded(draft, dp(15), dp(1), theme.line);
        swatch.setBounds(0, 0, dp(30), dp(30));
        colorButton.setCompoundDrawablesRelative(null, null, swatch, null);
        custom.addView(colorButton, new LinearLayout.LayoutParams(-1, dp(48)));
        // Text colour is picked from the current brand's luminance because the button is painted
        // with the brand gradient.
        Button use = button("使用这个颜色", readableOn(theme.brand), () -> {
            activity.selectCustomTheme(draft);
            render(scroll.getScrollY());
        });
        use.setPadding(dp(16), 0, dp(16), 0);
        use.setBackground(ripple(primary(theme, 22), theme.brandSoft));
        if (CreamTheme.CUSTOM.equals(theme.id)) use.setSelected(true);
        custom.addView(use, new LinearLayout.LayoutParams(-2, dp(44)));
        spacing(content, custom, 18);

        sheet.setContentView(root);
        // Posted so the scroll runs after the new content has been laid out; until then the
        // ScrollView has no scroll range to move into.
        if (scrollY > 0) scrollView.post(() -> scrollView.scrollTo(0, scrollY));
    }

    /**
     * Builds one tappable preset card drawn in that palette's own colours; a tap saves the preset
     * through the activity and rebuilds the sheet at the same offset.
     */
    private View card(CreamTheme.Palette palette) {
        boolean selected = palette.id.equals(activity.theme.id);
        // Screens narrower than 360dp get smaller padding, text, dots and gaps so two cards fit
        // side by side.
        boolean compact = activity.getResources().getConfiguration().screenWidthDp < 360;
        LinearLayout card = column();
        card.setPadding(dp(compact ? 10 : 14), dp(12), dp(compact ? 10 : 14), dp(12));
        card.setBackground(ripple(CreamTheme.rounded(palette.surface, dp(20),
            dp(selected ? 2 : 1), selected ? palette.brand : palette.line), palette.brandSoft));
        card.setElevation(dp(selected ? 3 : 1));
        card.setFocusable(true);
        card.setSelected(selected);
        // The card carries the spoken label; its rows are hidden from accessibility below so the
        // card is read as one item.
        card.setContentDescription(palette.name + (selected ? "，已选中" : ""));
        card.setOnClickListener(view -> {
            activity.selectTheme(palette.id);
            render(scroll.getScrollY());
        });

        LinearLayout top = row();
        top.addView(label(palette.emoji, compact ? 16 : 18, palette.text, false));
        TextView name = label(palette.name, compact ? 13 : 15, palette.text, true);
        name.setPadding(dp(5), 0, 0, 0);
        top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        if (selected) {
            TextView check = label("✓", 12, readableOn(palette.brand), true);
            check.setGravity(Gravity.CENTER);
            check.setBackground(CreamTheme.rounded(palette.brand, dp(8)));
            top.addView(check, new LinearLayout.LayoutParams(dp(16), dp(16)));
        }
        top.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout swatchRow = row();
        int[] colors = {palette.background, palette.brandSoft, palette.brandLight,
            palette.brand, palette.secondary};
        for (int color : colors) {
            View dot = new View(activity);
            int size = dp(compact ? 15 : 20);
            // Radius of half the size makes each dot a circle; the stroke colour is black at a low
            // alpha, a faint outline so light dots show against the card.
            dot.setBackground(CreamTheme.rounded(color, size / 2f, dp(1), 0x14000000));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            if (swatchRow.getChildCount() > 0) params.setMarginStart(dp(compact ? 4 : 6));
            swatchRow.addView(dot, params);
        }
        swatchRow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        spacing(card, swatchRow, 10);

        View line = new View(activity);
        line.setBackground(primary(palette, 6));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, dp(10));
        lineParams.topMargin = dp(10);
        card.addView(line, lineParams);
        return card;
    }

    /**
     * The three channels share one array with the sliders and the preview, so each slider move
     * updates the hex label and swatch at once. Cancel leaves draft unchanged; OK copies the
     * channels into draft and rebuilds the sheet, without saving anything.
     */
    private void chooseColor() {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(10), dp(20), 0);
        TextView preview = label("", 17, activity.theme.text, true);
        preview.setGravity(Gravity.CENTER);
        form.addView(preview, new LinearLayout.LayoutParams(-1, dp(43)));
        int[] components = {Color.red(draft), Color.green(draft), Color.blue(draft)};
        Runnable updatePreview = () -> {
            int color = Color.rgb(components[0], components[1], components[2]);
            preview.setBackground(CreamTheme.rounded(color, dp(15)));
            preview.setTextColor(readableOn(color));
            // Masks off alpha and prints six hex digits, e.g. rgb(255, 128, 0) shows as #FF8000.
            preview.setText(String.format(Locale.ROOT, "#%06X", color & 0xffffff));
        };
        addSlider(form, "红色", components, 0, updatePreview);
        addSlider(form, "绿色", components, 1, updatePreview);
        addSlider(form, "蓝色", components, 2, updatePreview);
        updatePreview.run();
        new AlertDialog.Builder(activity)
            .setTitle("挑一个你喜欢的颜色")
            .setView(form)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", (dialog, which) -> {
                draft = Color.rgb(components[0], components[1], components[2]);
                render(scroll.getScrollY());
            })
            .show();
    }

    /**
     * The 0–255 range matches one colour channel. The listener is set after setProgress, so the
     * initial value does not trigger update; later changes, by touch or not, write
     * components[index] and refresh the preview.
     */
    private void addSlider(LinearLayout parent, String label, int[] components,
            int index, Runnable update) {
        TextView text = label(label, 14, activity.theme.text, true);
        text.setPadding(0, dp(10), 0, 0);
        parent.addView(text);
        SeekBar seek = new SeekBar(activity);
        seek.setMax(255);
        seek.setProgress(components[index]);
        seek.setContentDescription(label);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                components[index] = progress;
                update.run();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        parent.addView(seek, new LinearLayout.LayoutParams(-1, dp(42)));
    }

    /**
     * Minimum sizes and padding are zeroed so the layout params alone set the size; removing the
     * state animator drops the default press elevation.
     */
    private Button button(String text, int color, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);
        button.setBackground(ripple(CreamTheme.rounded(Color.TRANSPARENT, dp(20)), activity.theme.brandSoft));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        if (bold) label.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
        return label;
    }

    private GradientDrawable primary(CreamTheme.Palette theme, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] {theme.brandLight, theme.brand, theme.brandDeep});
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * The white rounded mask limits the ripple to a 20dp-rounded shape, whatever radius the
     * content has.
     */
    private RippleDrawable ripple(GradientDrawable content, int color) {
        return new RippleDrawable(ColorStateList.valueOf(color), content,
            CreamTheme.rounded(0xffffffff, dp(20)));
    }

    /**
     * Luminance of .18 or more gets dark text, anything darker gets white: white (1.0) gets dark,
     * black (0) gets white.
     */
    private int readableOn(int color) {
        return Color.luminance(color) >= .18 ? 0xff251d18 : 0xffffffff;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Adds child at full width and wrapped height with the given top margin in dp.
     */
    private void spacing(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private int dp(int value) {
        return activity.dp(value);
    }
}
