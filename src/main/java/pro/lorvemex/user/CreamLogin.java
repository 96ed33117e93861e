/*
 * Builds a login screen into a caller's vertical body layout: a cropped hero image with a fading
 * scrim and a title, followed by a rounded card that starts with a headline. The constructor adds
 * both. The caller then fills the card through field, link, action and add, and views appear in
 * call order, each with a top margin. The card's side margin is derived from the screen width, so
 * the card and the hero text share the same left and right edges. All colors come from the
 * activity's theme palette, and all sizes pass through the activity's dp.
 */
package pro.lorvemex.user;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CreamLogin {
    private final MainActivity activity;
    private final CreamTheme.Palette theme;
    /**
     * Package-visible so callers can reach the card. link and action only return their buttons, so
     * the caller must pass those to add, whereas field adds its own row.
     */
    final LinearLayout card;

    CreamLogin(MainActivity activity, LinearLayout body, String title) {
        this.activity = activity;
        theme = activity.theme;
        // The card is centred at about 552 wide, with a floor of 24 per side. For a 360-wide
        // screen, (360 - 552) / 2 is negative, so the margin is 24. For 800, (800 - 552) / 2 gives
        // 124.
        int margin = dp(Math.max(24, (activity.getResources().getConfiguration().screenWidthDp - 552) / 2));
        body.setPadding(0, 0, 0, dp(30));
        // The hero frame is 268 tall, but the image inside it is 320 tall, so the frame crops the
        // image.
        body.addView(hero(margin), new LinearLayout.LayoutParams(-1, dp(268)));

        card = column();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(CreamTheme.rounded(theme.surface, dp(22), dp(1), theme.line));
        // Cards in dark themes get no elevation and rely on the outline stroke alone.
        if (!theme.isDark) card.setElevation(dp(4));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
        cardLp.setMargins(margin, dp(22), margin, 0);
        body.addView(card, cardLp);

        TextView headline = text(title, 22, theme.text, true);
        if (Build.VERSION.SDK_INT >= 28) headline.setAccessibilityHeading(true);
        card.addView(headline);
    }

    /**
     * Appends a full-width, wrap-height view below everything already in the card. topDp is the
     * gap above it.
     */
    void add(View v, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(topDp);
        card.addView(v, lp);
    }

    /**
     * Returns the bare EditText so the caller can read it, while the styled row around it goes
     * into the card. A null autofillHint leaves autofill hints unset.
     */
    EditText field(String hint, int icon, int input, String autofillHint, int topDp) {
        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setInputType(input);
        edit.setTypeface(Typeface.DEFAULT);
        edit.setTextSize(17);
        edit.setTextColor(theme.text);
        edit.setHintTextColor(theme.muted);
        edit.setHint(hint);
        // Removing the stock background and padding lets the row's rounded background act as the
        // field's only frame.
        edit.setBackground(null);
        edit.setPadding(0, 0, 0, 0);
        if (autofillHint != null) edit.setAutofillHints(autofillHint);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(49));
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setBackground(CreamTheme.rounded(theme.background, dp(14)));
        ImageView iconView = icon(icon, theme.brand);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(18), dp(18));
        iconLp.setMarginEnd(dp(8));
        row.addView(iconView, iconLp);
        // Zero width with weight 1 gives the text field all the row width left after the icon.
        row.addView(edit, new LinearLayout.LayoutParams(0, -2, 1));
        // Tapping anywhere on the row focuses the field and opens the keyboard
        row.setOnClickListener(v -> {
            edit.requestFocus();
            activity.getSystemService(InputMethodManager.class).showSoftInput(edit, 0);
        });
        // Only the EditText inside stays visible to accessibility services, so the row is not
        // announced as a second element.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        add(row, topDp);
        return edit;
    }

    Button link(String label, int size, Runnable action) {
        Button button = bareButton(label, size, theme.brandDeep, action);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinimumHeight(dp(44));
        // The View minimum height and the TextView minimum height are enforced separately during
        // measuring, so both are set to keep the 44 tap target.
        button.setMinHeight(dp(44));
        return button;
    }

    Button action(String label, Runnable action) {
        // The label needs contrast against the gradient, so it takes the page background color in
        // dark themes and white otherwise.
        Button button = bareButton(label, 17, theme.isDark ? theme.background : Color.WHITE, action);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(50));
        button.setMinHeight(dp(50));
        float radius = dp(17);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{theme.brand, theme.coral});
        gradient.setCornerRadius(radius);
        // The white rounded mask clips the press ripple to the same corner radius as the gradient,
        // so it does not spill past the corners.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x35FFFFFF), gradient,
                CreamTheme.rounded(Color.WHITE, radius)));
        return button;
    }

    /**
     * Strips the platform button styling so only the label and a press ripple remain. Callers then
     * add their own gravity, heights and, in action's case, a background.
     */
    private Button bareButton(String label, int size, int color, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextColor(color);
        button.setTextSize(size);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setElevation(0);
        // A null animator removes the default press elevation change, which would otherwise undo
        // the zero elevation set above.
        button.setStateListAnimator(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        // Clearing the tint keeps the theme from recoloring the custom ripple background.
        button.setBackgroundTintList(null);
        // With null content, the button has no background at rest and only shows the soft brand
        // ripple, inside a 12-radius rounded mask.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(theme.brandSoft), null,
                CreamTheme.rounded(Color.WHITE, dp(12))));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private FrameLayout hero(int margin) {
        FrameLayout frame = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.art_hero_home);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Bottom gravity aligns the 320-tall image with the 268-tall frame's bottom, so the
        // image's top 52 is the part cut off.
        frame.addView(image, new FrameLayout.LayoutParams(-1, dp(320), Gravity.BOTTOM));

        // Fades the hero image into the page background
        View scrim = new View(activity);
        // The third stop is the background color with its alpha replaced by 0x66, so the image
        // fades from clear, to partly covered, to the solid page color at the bottom edge.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, (theme.background & 0x00FFFFFF) | 0x66000000,
                        theme.background}));
        frame.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout copy = column();
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(text("猫屿狗", 34, theme.text, true));
        LinearLayout.LayoutParams pawLp = new LinearLayout.LayoutParams(dp(20), dp(20));
        pawLp.setMarginStart(dp(8));
        title.addView(icon(R.drawable.ic_auth_paw, theme.text), pawLp);
        copy.addView(title);
        TextView caption = text("和毛孩子一起，住进温柔小岛", 15, theme.muted, false);
        LinearLayout.LayoutParams capLp = new LinearLayout.LayoutParams(-2, -2);
        capLp.topMargin = dp(4);
        copy.addView(caption, capLp);

        // The copy block is pinned to the bottom start of the hero and uses the card's margin so
        // its text lines up with the card.
        FrameLayout.LayoutParams copyLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.START);
        copyLp.setMarginStart(margin);
        copyLp.setMarginEnd(margin);
        copyLp.bottomMargin = dp(4);
        frame.addView(copy, copyLp);
        return frame;
    }

    /**
     * Tints a drawable and hides it from accessibility services, since the icon is decorative next
     * to its text.
     */
    private ImageView icon(int drawable, int tint) {
        ImageView image = new ImageView(activity);
        image.setImageResource(drawable);
        image.setImageTintList(ColorStateList.valueOf(tint));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Dropping the font padding makes the text's height and the margins around it match the
        // sizes given here.
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Forwards to the activity's dp so every size in this class goes through one place.
     */
    private int dp(int value) { return activity.dp(value); }
}
