/*
 * Builds the home screen as a tree of views appended to the activity's body container, then lets
 * callers update parts of it through setters. The constructor adds sections in a fixed
 * top-to-bottom order: header, search field, hero card, four quick actions, booking card, lost-pet
 * banner, feed heading, channel strip and an empty posts column. Clicks and text edits either run
 * the callbacks passed to the constructor or call activity methods directly. All sizes go through
 * activity.dp, and colours come from the shared theme palette. The row, column, label, action,
 * chip and art helpers build every view the same way.
 */
package pro.lorvemex.user;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class CreamHome {
    /**
     * Index i here matches channelButtons[i], and selectChannel compares channel strings against
     * these exact values with equals.
     */
    static final String[] CHANNELS = {"推荐", "关注", "同城", "猫咪", "狗狗"};

    private final MainActivity activity;
    private final CreamTheme.Palette theme;
    /**
     * Held as fields because setNickname, setPet and setLostCount rewrite these views after
     * construction.
     */
    private final TextView greeting, pet, lostStatus;
    private final Button petAction;
    private final Button[] channelButtons = new Button[CHANNELS.length];
    /**
     * Left empty by the constructor and visible within the package, so feed entries can be added
     * to it from outside the class.
     */
    final LinearLayout posts;

    /**
     * query and channel set the initial search text and the highlighted channel. Tapping a channel
     * only calls selectChannel.accept, so the highlight moves only when the caller calls
     * selectChannel on this object. search receives every edit of the search text.
     */
    CreamHome(MainActivity activity, Runnable addPet, Runnable health, Runnable lost,
            String query, String channel,
            Consumer<String> search,
            Consumer<String> selectChannel) {
        this.activity = activity;
        theme = activity.theme;
        LinearLayout body = activity.body();

        LinearLayout header = row();
        LinearLayout titles = column();
        greeting = label("Hi, 岛友", 26, theme.text, true);
        greeting.setSingleLine(true);
        greeting.setEllipsize(TextUtils.TruncateAt.END);
        // setCompoundDrawablesRelative uses the drawable's existing bounds, which is why glyph
        // sets them; the paw sits at the end of the text.
        greeting.setCompoundDrawablesRelative(null, null,
                glyph(R.drawable.ic_cream_paw, theme.text, 18), null);
        greeting.setCompoundDrawablePadding(activity.dp(6));
        titles.addView(greeting, new LinearLayout.LayoutParams(-2, -2));
        titles.addView(label("愿每一天都和毛孩子更亲近", 13, theme.muted, false));
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(headerButton("主题装扮", R.drawable.ic_cream_palette, activity::pickTheme));
        header.addView(headerButton("宠物定位", R.drawable.ic_cream_location, activity::openTracking));
        // A height of -2 (WRAP_CONTENT) lets the header size itself; the top margin is 0 because
        // this is the first section.
        section(body, header, -2, 0);

        section(body, search(query, search), -2, 12);

        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(CreamHome.rounded(activity, 0xFFFAF0E2, 25, 0));
        // Clipping to the outline keeps the center-cropped art inside the rounded corners of the
        // background.
        hero.setClipToOutline(true);
        hero.setElevation(activity.dp(3));
        ImageView heroArt = art(R.drawable.art_hero_home);
        heroArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(heroArt, new FrameLayout.LayoutParams(-1, -1));
        View heroShade = new View(activity);
        // The alpha falls from F8 to 80 to 00 across four stops, so the left half is shaded and
        // the right half is clear. The text column sits on that left half.
        heroShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF8FBEFE0, 0x80FBEFE0, 0x00FBEFE0, 0x00FBEFE0}));
        hero.addView(heroShade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout petText = column();
        TextView petTitle = label("我的宝贝", 24, 0xFF3A2E24, true);
        petTitle.setCompoundDrawablesRelative(null, null,
                glyph(R.drawable.ic_cream_sparkles, theme.brand, 14), null);
        petTitle.setCompoundDrawablePadding(activity.dp(6));
        petText.addView(petTitle, new LinearLayout.LayoutParams(-2, -2));
        petText.addView(label("记录成长 · 关爱相伴", 13, 0xFF705E51, false));
        petAction = action("添加宠物", 0xFF3A2E24, 0xFFFDF6EF, 0xFFE9D5C3, addPet);
        LinearLayout.LayoutParams petParams = new LinearLayout.LayoutParams(-2, -2);
        petParams.topMargin = activity.dp(9);
        petText.addView(petAction, petParams);
        // The text column is 164dp wide, starts 20dp from the start edge and is vertically
        // centered over the art.
        FrameLayout.LayoutParams petLeft = new FrameLayout.LayoutParams(
                activity.dp(164), -2, Gravity.CENTER_VERTICAL | Gravity.START);
        petLeft.setMarginStart(activity.dp(20));
        hero.addView(petText, petLeft);
        // The pet tag starts empty and hidden, and only setPet makes it visible. It is pinned 10dp
        // from the bottom-end corner.
        pet = label("", 14, 0xFF3A2E24, true);
        pet.setSingleLine(true);
        pet.setEllipsize(TextUtils.TruncateAt.END);
        // Single line plus end ellipsis within 142dp keeps a long name from running across the
        // art.
        pet.setMaxWidth(activity.dp(142));
        pet.setPadding(activity.dp(10), activity.dp(7), activity.dp(10), activity.dp(7));
        pet.setBackground(CreamHome.rounded(activity, 0xF9FFF7EE, 12, 0));
        pet.setVisibility(View.GONE);
        FrameLayout.LayoutParams petTag = new FrameLayout.LayoutParams(
                -2, -2, Gravity.BOTTOM | Gravity.END);
        petTag.setMarginEnd(activity.dp(10));
        petTag.bottomMargin = activity.dp(10);
        hero.addView(pet, petTag);
        // Unlike the other sections, the hero gets a fixed height already converted to pixels
        // (214dp) rather than -2.
        section(body, hero, activity.dp(214), 15);

        LinearLayout tabs = row();
        tabs.setBackground(CreamHome.rounded(activity, theme.surface, 23, theme.line));
        tabs.setPadding(activity.dp(3), activity.dp(14), activity.dp(3), activity.dp(14));
        quick(tabs, R.drawable.art_health, "健康档案", health);
        quick(tabs, R.drawable.art_grooming, "洗护美容",
                () -> activity.openServiceCategory("洗澡美容"));
        quick(tabs, R.drawable.art_tracker, "防走丢", activity::openTracking);
        quick(tabs, R.drawable.art_adoption, "安心领养", activity::openAdoptions);
        section(body, tabs, -2, 14);

        LinearLayout book = row();
        GradientDrawable bookBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{theme.surface, theme.brandSoft});
        bookBg.setCornerRadius(activity.dp(24));
        bookBg.setStroke(activity.dp(1), theme.line);
        book.setBackground(bookBg);
        book.setPadding(activity.dp(18), activity.dp(14), activity.dp(10), activity.dp(14));
        LinearLayout bookText = column();
        bookText.addView(label("预约专属服务", 20, theme.text, true));
        bookText.addView(label("专业服务 · 呵护成长", 12, theme.muted, false));
        LinearLayout.LayoutParams bookActionParams = new LinearLayout.LayoutParams(-2, -2);
        bookActionParams.topMargin = activity.dp(4);
        // The plain fill that action builds is replaced on the next line by the gradient, but
        // action still supplies the text size, padding, minimum height and click handler.
        Button bookNow = action("立即预约", onBrand(), theme.brand, 0,
                () -> activity.showTab("同城"));
        bookNow.setBackground(primaryButtonBackground());
        bookText.addView(bookNow, bookActionParams);
        book.addView(bookText, new LinearLayout.LayoutParams(0, -2, 1));
        book.addView(art(R.drawable.art_calendar),
                new LinearLayout.LayoutParams(activity.dp(112), activity.dp(112)));
        section(body, book, -2, 14);

        LinearLayout lostBanner = row();
        // The rounded drawable is the ripple's content and the mask is null, so the ripple shows
        // over the visible surface and stays within its bounds.
        lostBanner.setBackground(new RippleDrawable(ColorStateList.valueOf(0x16232222),
                CreamHome.rounded(activity, theme.surface, 20, theme.line), null));
        lostBanner.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
        // The fill keeps coral's RGB and replaces its alpha with 0x21. For example, 0xFFE07050
        // becomes 0x21E07050, a faint tint of the icon colour.
        ImageView bell = chip(R.drawable.ic_cream_megaphone, theme.coral,
                (theme.coral & 0x00FFFFFF) | 0x21000000, 14, 20, 44);
        LinearLayout.LayoutParams bellParams = new LinearLayout.LayoutParams(
                activity.dp(44), activity.dp(44));
        bellParams.setMarginEnd(activity.dp(13));
        lostBanner.addView(bell, bellParams);
        LinearLayout lostText = column();
        lostText.addView(label("附近走失互助", 16, theme.text, true));
        lostStatus = label(
                "暂无公开求助 · 发现走失可立即发布", 12, theme.muted, false);
        lostText.addView(lostStatus);
        lostBanner.addView(lostText, new LinearLayout.LayoutParams(0, -2, 1));
        lostBanner.addView(label("›", 22, theme.muted, true));
        lostBanner.setOnClickListener(view -> lost.run());
        // Focusable so the banner can be reached without touch; the content description names it
        // because the megaphone art is hidden from accessibility.
        lostBanner.setFocusable(true);
        lostBanner.setContentDescription("附近走失互助");
        section(body, lostBanner, -2, 14);

        LinearLayout feedHeader = row();
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                activity.dp(30), activity.dp(30));
        dotParams.setMarginEnd(activity.dp(8));
        feedHeader.addView(chip(R.drawable.ic_cream_sparkles, theme.brandDeep, theme.brandSoft, 10, 16, 30), dotParams);
        feedHeader.addView(label("猫狗圈动态", 19, theme.text, true));
        section(body, feedHeader, -2, 17);

        HorizontalScrollView channelScroll = new HorizontalScrollView(activity);
        channelScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout channelRow = row();
        channelScroll.addView(channelRow);
        for (int i = 0; i < CHANNELS.length; i++) {
            // The copy gives the lambda an effectively final index, and CHANNELS[index] is read
            // when the button is clicked.
            int index = i;
            channelButtons[i] = action(CHANNELS[i], theme.text, theme.surface, theme.line,
                    () -> selectChannel.accept(CHANNELS[index]));
            LinearLayout.LayoutParams channelButtonParams = new LinearLayout.LayoutParams(
                    -2, -2);
            channelButtonParams.setMarginEnd(activity.dp(7));
            channelRow.addView(channelButtons[i], channelButtonParams);
        }
        // This must come after the loop because selectChannel touches every channelButtons slot,
        // and they would still be null before it.
        selectChannel(channel);
        section(body, channelScroll, -2, 5);
        posts = column();
        section(body, posts, -2, 5);
    }

    /**
     * String concatenation turns a null nickname into "Hi, null".
     */
    void setNickname(String nickname) {
        greeting.setText("Hi, " + nickname);
    }

    /**
     * A non-empty detail joins the two with a middle dot, for example "Mochi" and "2 yrs" give
     * "Mochi · 2 yrs"; an empty detail shows just "Mochi". detail must not be null. Once shown,
     * the tag is never hidden again here. The button text changes, but its click still runs the
     * addPet runnable.
     */
    void setPet(String name, String detail) {
        pet.setText(detail.isEmpty() ? name : name + " · " + detail);
        pet.setVisibility(View.VISIBLE);
        petAction.setText("宠物档案");
    }

    /**
     * Zero restores the same text the constructor sets; any other value, negative included, goes
     * into the count message, for example 3 gives a message containing "3".
     */
    void setLostCount(int count) {
        lostStatus.setText(count == 0 ? "暂无公开求助 · 发现走失可立即发布"
                : "当前有 " + count + " 条公开求助 · 一起送它回家");
    }

    /**
     * A channel that matches no entry, null included, leaves every button unselected, since equals
     * is called on the array value. Each call builds new backgrounds, so no two buttons share one
     * drawable's state.
     */
    void selectChannel(String channel) {
        for (int i = 0; i < CHANNELS.length; i++) {
            Button button = channelButtons[i];
            boolean active = CHANNELS[i].equals(channel);
            button.setSelected(active);
            button.setTextColor(active ? onBrand() : theme.muted);
            button.setBackground(active ? primaryButtonBackground()
                    : new RippleDrawable(ColorStateList.valueOf(0x22333333),
                            CreamHome.rounded(activity, theme.surface, 21, theme.line), null));
        }
    }

    /**
     * The query text is set before the watcher is attached, so the initial text does not reach the
     * callback. Later edits do, including the clear button's setText(""), which passes an empty
     * string.
     */
    private View search(String query, Consumer<String> callback) {
        LinearLayout row = row();
        row.setBackground(CreamHome.rounded(activity, theme.surface, 24, theme.line));
        row.setPadding(activity.dp(13), 0, activity.dp(4), 0);
        ImageView searchIcon = art(android.R.drawable.ic_menu_search);
        searchIcon.setImageTintList(ColorStateList.valueOf(theme.muted));
        row.addView(searchIcon, new LinearLayout.LayoutParams(activity.dp(23), activity.dp(23)));
        EditText input = activity.input("搜索宠物、话题和同城动态");
        input.setTextSize(14);
        input.setText(query);
        input.setBackground(null);
        input.setMinHeight(activity.dp(48));
        input.setPadding(activity.dp(8), 0, 0, 0);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        row.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton clear = headerButton("清除搜索", android.R.drawable.ic_menu_close_clear_cancel,
                () -> input.setText(""));
        // The clear button is shown only when there is text; query must be non-null for isEmpty.
        clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        row.addView(clear);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                clear.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
                callback.accept(value.toString());
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Only the search key is consumed. It hides the keyboard and drops focus, and it does not
        // call the callback again because every edit has already been delivered. Any other action
        // returns false for default handling.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            InputMethodManager manager = activity.getSystemService(InputMethodManager.class);
            if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            input.clearFocus();
            return true;
        });
        return row;
    }

    private void quick(LinearLayout row, int icon, String text, Runnable action) {
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER);
        item.setMinimumHeight(activity.dp(88));
        // The content is null and the rounded white drawable is only the mask, so the item has no
        // resting background; the mask only shapes the pressed ripple.
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x16333333), null,
                CreamHome.rounded(activity, 0xFFFFFFFF, 16, 0)));
        FrameLayout iconBadge = new FrameLayout(activity);
        GradientDrawable badgeBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{theme.brandSoft, theme.surface});
        badgeBackground.setShape(GradientDrawable.OVAL);
        // A radial gradient over a 34dp radius, from brandSoft at the center to surface at the
        // edge, in an oval 62dp badge around a 50dp image.
        badgeBackground.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        badgeBackground.setGradientRadius(activity.dp(34));
        iconBadge.setBackground(badgeBackground);
        iconBadge.addView(art(icon), new FrameLayout.LayoutParams(
                activity.dp(50), activity.dp(50), Gravity.CENTER));
        item.addView(iconBadge, new LinearLayout.LayoutParams(activity.dp(62), activity.dp(62)));
        TextView label = label(text, 12, theme.text, true);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, activity.dp(6), 0, 0);
        item.addView(label);
        item.setContentDescription(text);
        item.setOnClickListener(view -> action.run());
        item.setFocusable(true);
        // Width 0 with weight 1 gives each of the four items an equal share of the row.
        row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private ImageButton headerButton(String description, int icon, Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(theme.text));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        button.setContentDescription(description);
        // The 3dp inset draws the rounded background about 42dp across inside the 48dp touch area.
        button.setBackground(new InsetDrawable(
                new RippleDrawable(ColorStateList.valueOf(0x22333333),
                        CreamHome.rounded(activity, theme.surface, 21, theme.line), null),
                activity.dp(3)));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                activity.dp(48), activity.dp(48));
        params.setMarginStart(activity.dp(5));
        button.setLayoutParams(params);
        return button;
    }

    private Button action(String text, int color, int fill, int stroke, Runnable click) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(13);
        button.setAllCaps(false);
        // TextView and View each keep their own minimum size, so both are set; zero widths let
        // short labels shrink to their padding.
        button.setMinHeight(activity.dp(44));
        button.setMinimumHeight(activity.dp(44));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(activity.dp(13), 0, activity.dp(13), 0);
        button.setTextColor(color);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22333333),
                CreamHome.rounded(activity, fill, 22, stroke), null));
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Returns a new drawable on each call, because a drawable instance holds state for one view;
     * the gradient runs diagonally through three brand shades.
     */
    private RippleDrawable primaryButtonBackground() {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{theme.brandLight, theme.brand, theme.brandDeep});
        background.setCornerRadius(activity.dp(22));
        return new RippleDrawable(ColorStateList.valueOf(0x22333333), background, null);
    }

    /**
     * Picks dark text on a light brand and white on a dark one. For example, a luminance of 1.0
     * gives 0xFF241F1D and 0.05 gives white.
     */
    private int onBrand() {
        return Color.luminance(theme.brand) >= 0.18 ? 0xFF241F1D : 0xFFFFFFFF;
    }

    private Drawable glyph(int res, int color, int size) {
        // mutate keeps the tint from changing the state shared with other drawables loaded from
        // the same resource.
        Drawable drawable = activity.getDrawable(res).mutate();
        drawable.setTint(color);
        int px = activity.dp(size);
        drawable.setBounds(0, 0, px, px);
        return drawable;
    }

    private ImageView chip(int icon, int iconColor, int fill, int radius, int iconDp, int containerDp) {
        ImageView badge = art(icon);
        badge.setImageTintList(ColorStateList.valueOf(iconColor));
        badge.setBackground(CreamHome.rounded(activity, fill, radius, 0));
        // Half the leftover space goes on each side to center the icon: the bell gets (44 - 20) /
        // 2 = 12dp and the feed dot gets (30 - 16) / 2 = 7dp.
        int padding = activity.dp((containerDp - iconDp) / 2f);
        badge.setPadding(padding, padding, padding, padding);
        return badge;
    }

    /**
     * Wraps activity.label, adding colour and a 2dp/3dp vertical padding; strong switches to bold
     * rounded sans.
     */
    private TextView label(String value, int sp, int color, boolean strong) {
        TextView text = activity.label(value, sp);
        text.setTextColor(color);
        text.setPadding(0, activity.dp(2), 0, activity.dp(3));
        if (strong) text.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
        return text;
    }

    private ImageView art(int res) {
        ImageView image = new ImageView(activity);
        image.setImageResource(res);
        // The images are decorative, so clickable parents carry the spoken description instead.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    private LinearLayout column() {
        LinearLayout v = new LinearLayout(activity);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    /**
     * Every section spans the full width (-1). h is either -2 or a pixel value the caller already
     * converted, while top is in dp and converted here.
     */
    private void section(LinearLayout parent, View child, int h, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, h);
        p.topMargin = activity.dp(top);
        parent.addView(child, p);
    }

    /**
     * radius is in dp, and stroke is a colour, not a width: 0 means no border, and any other value
     * draws a 1dp line in that colour.
     */
    static GradientDrawable rounded(MainActivity activity, int color, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(activity.dp(radius));
        if (stroke != 0) d.setStroke(activity.dp(1), stroke);
        return d;
    }
}
