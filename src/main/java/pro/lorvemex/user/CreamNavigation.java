/*
 * Builds a bottom tab bar with five tabs as a FrameLayout. An elevated rounded pill view sits
 * behind a taller, transparent row of equally weighted tab cells, so the center tab's raised round
 * button can rise above the pill. Each tab is built from its index into TABS. It marks itself
 * selected when its label equals the current name passed to the constructor, and on click it calls
 * the activity's showTab with that label. Icons are drawn by the nested Glyph view on a 24-unit
 * grid, picked by the same index. The messages tab also hosts an unread badge, which setUnread
 * updates and the constructor calls once with zero.
 */
package pro.lorvemex.user;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CreamNavigation extends FrameLayout {
    static final String HOME = "猫狗圈";
    static final String SERVICES = "服务";
    static final String CREATE = "发布";
    static final String MESSAGES = "消息";
    static final String PROFILE = "我的";
    /**
     * Order matters: a tab's index here picks its glyph, index 2 becomes the raised center button,
     * and index 3 receives the unread badge.
     */
    private static final String[] TABS = {HOME, SERVICES, CREATE, MESSAGES, PROFILE};

    /**
     * Holds the tab cell at index 3 so setUnread can rewrite its content description.
     */
    private final FrameLayout messageTab;
    private final TextView badge;

    CreamNavigation(MainActivity activity, String current) {
        super(activity);
        CreamTheme.Palette theme = activity.theme;
        // Clipping is turned off here, in the row and in each tab, so the raised center button and
        // the badge can draw outside their parents' bounds.
        setClipChildren(false);
        setClipToPadding(false);
        // For example, a 360-wide screen gives a width of 332, and any screen wider than 638 is
        // capped at 610.
        float width = Math.min(activity.getResources().getConfiguration().screenWidthDp - 28, 610);

        // This view only draws the rounded pill and its brand-colored shadow. The tabs live in the
        // separate row added after it.
        View shadow = new View(activity);
        shadow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        shadow.setElevation(activity.dp(4f));
        if (Build.VERSION.SDK_INT >= 28) {
            shadow.setOutlineAmbientShadowColor(theme.brandDeep);
            shadow.setOutlineSpotShadowColor(theme.brandDeep);
        }
        shadow.setBackground(CreamTheme.rounded(theme.surface, activity.dp(30f), activity.dp(1f), theme.line));
        LayoutParams shadowLp = new LayoutParams(activity.dp(width), activity.dp(63f),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        shadowLp.bottomMargin = activity.dp(4f);
        addView(shadow, shadowLp);

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(activity.dp(7f), 0, activity.dp(7f), 0);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        // The row has no background, so its higher elevation mainly orders it above the pill,
        // letting the tabs receive touches and draw on top.
        row.setElevation(activity.dp(6f));
        // Both views are bottom-aligned with the same margin, but the row is 78 tall against the
        // pill's 63, leaving 15 above the pill for the center button.
        LayoutParams rowLp = new LayoutParams(activity.dp(width), activity.dp(78f),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        rowLp.bottomMargin = activity.dp(4f);
        addView(row, rowLp);

        badge = new TextView(activity);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(9);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setMinWidth(activity.dp(17f));
        badge.setPadding(activity.dp(3f), 0, activity.dp(3f), 0);
        badge.setBackground(CreamTheme.rounded(theme.coral, activity.dp(12f)));
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout messages = null;
        for (int i = 0; i < TABS.length; i++) {
            FrameLayout tab = tab(activity, i, TABS[i].equals(current));
            row.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
            // The unread badge sits on the messages tab
            if (i == 3) {
                // The badge hangs from the top of the tab, 19 down and shifted 15 right of centre,
                // so it overlaps the upper right of the 44-wide icon that starts at 24.
                LayoutParams badgeLp = new LayoutParams(-2, activity.dp(17f), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                badgeLp.topMargin = activity.dp(19f);
                badge.setTranslationX(activity.dp(15f));
                tab.addView(badge, badgeLp);
                messages = tab;
            }
        }
        // messageTab has to be assigned before setUnread runs, because setUnread writes to it.
        messageTab = messages;
        setUnread(0);
    }

    void setUnread(int count) {
        // Zero or negative counts hide the badge, but its text is still updated.
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        // The spoken description uses the raw count, even when the badge text is capped at 99+.
        messageTab.setContentDescription(count > 0 ? "消息，" + count + " 条未读" : "消息");
    }

    private FrameLayout tab(MainActivity activity, int index, boolean active) {
        CreamTheme.Palette theme = activity.theme;
        // Only the create tab at index 2 gets the large round gradient button. Every other tab
        // gets a smaller icon area, which has a soft background only when active.
        boolean center = index == 2;
        FrameLayout tab = new FrameLayout(activity) {
            @Override
            public CharSequence getAccessibilityClassName() {
                return Button.class.getName();
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(info);
                info.setSelected(isSelected());
            }
        };
        tab.setClipChildren(false);
        tab.setSelected(active);
        tab.setContentDescription(TABS[index]);
        tab.setFocusable(true);
        // The ripple is placed in the foreground, so it draws over the icon and label and stays
        // clipped to a 23-radius rounded shape.
        tab.setForeground(new RippleDrawable(ColorStateList.valueOf(theme.brandSoft), null,
                CreamTheme.rounded(Color.WHITE, activity.dp(23f))));
        tab.setOnClickListener(v -> activity.showTab(TABS[index]));

        FrameLayout icon = new FrameLayout(activity);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int color = active ? theme.brandDeep : theme.muted;
        // The center icon is 52 square and starts 1 from the top of the tab. Other icons are 44 by
        // 31 and start 24 down, above the label at the bottom.
        LayoutParams iconLp = new LayoutParams(activity.dp(center ? 52 : 44), activity.dp(center ? 52 : 31),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        iconLp.topMargin = activity.dp(center ? 1 : 24);
        if (center) {
            GradientDrawable fab = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{theme.brandLight, theme.brand, theme.brandDeep});
            fab.setCornerRadius(activity.dp(26f));
            // A semi-opaque white ring separates the raised button from whatever it overlaps.
            fab.setStroke(activity.dp(3f), 0xCCFFFFFF);
            icon.setBackground(fab);
            icon.setElevation(activity.dp(4f));
            if (Build.VERSION.SDK_INT >= 28) {
                icon.setOutlineAmbientShadowColor(theme.brand);
                icon.setOutlineSpotShadowColor(theme.brand);
            }
        } else if (active) {
            icon.setBackground(CreamTheme.rounded(theme.brandSoft, activity.dp(16f)));
        }
        int iconSize = activity.dp(center ? 24f : 22f);
        // The glyph on the center button is always white on its gradient. Other glyphs follow the
        // active or muted color, which the label uses too.
        icon.addView(new Glyph(activity, index, center ? Color.WHITE : color), new LayoutParams(iconSize, iconSize, Gravity.CENTER));
        tab.addView(icon, iconLp);

        TextView label = new TextView(activity);
        label.setText(TABS[index]);
        label.setTextSize(10);
        label.setTextColor(color);
        label.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
        label.setGravity(Gravity.CENTER);
        // The label and icon are hidden from accessibility because the tab's content description
        // already speaks the same name.
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams labelLp = new LayoutParams(-1, -2, Gravity.BOTTOM);
        labelLp.bottomMargin = activity.dp(7f);
        tab.addView(label, labelLp);
        return tab;
    }

    /**
     * Draws one tab icon with a single paint, in 24-by-24 grid coordinates that are scaled to the
     * view's size.
     */
    private static final class Glyph extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int type;

        Glyph(MainActivity activity, int type, int color) {
            super(activity);
            this.type = type;
            paint.setColor(color);
            // This width is in grid units and is scaled along with the drawing. On a 22-pixel
            // view, for example, it becomes about 1.65 pixels.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Saving and restoring keeps the scale from leaking into anything else drawn on the
            // canvas.
            canvas.save();
            // Icons are drawn on a 24x24 grid
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            // The style is reset on every draw because case 2 switches the shared paint to fill.
            paint.setStyle(Paint.Style.STROKE);
            switch (type) {
                case 0:
                    // The point list ends on its starting point (3, 11), which is how this
                    // polyline closes its shape.
                    outline(canvas, 3, 11, 12, 3, 21, 11, 19, 11, 19, 21, 14, 21, 14, 15, 10, 15, 10, 21, 5, 21, 5, 11, 3, 11);
                    break;
                case 1:
                    canvas.drawRoundRect(4, 3, 20, 21, 3, 3, paint);
                    Path book = new Path();
                    book.moveTo(12, 14);
                    book.cubicTo(3, 8, 10, 5, 12, 9);
                    book.cubicTo(14, 5, 21, 8, 12, 14);
                    canvas.drawPath(book, paint);
                    canvas.drawLine(8, 17, 16, 17, paint);
                    break;
                case 2:
                    // Index 2 is the only filled glyph, which suits the white icon on the gradient
                    // button.
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawOval(3, 6, 8, 12, paint);
                    canvas.drawOval(8, 3, 12, 9, paint);
                    canvas.drawOval(12, 3, 16, 9, paint);
                    canvas.drawOval(16, 6, 21, 12, paint);
                    Path pad = new Path();
                    pad.moveTo(6, 17);
                    pad.cubicTo(5, 14, 10, 10, 12, 10);
                    pad.cubicTo(14, 10, 19, 14, 18, 17);
                    pad.cubicTo(18, 22, 14, 19, 12, 19);
                    pad.cubicTo(10, 19, 6, 22, 6, 17);
                    canvas.drawPath(pad, paint);
                    break;
                case 3:
                    canvas.drawRoundRect(2, 3, 17, 15, 4, 4, paint);
                    outline(canvas, 6, 15, 5, 18, 9, 15);
                    Path bubble = new Path();
                    bubble.moveTo(19, 8);
                    bubble.quadTo(22, 9, 22, 12);
                    bubble.lineTo(22, 16);
                    bubble.quadTo(22, 19, 19, 19);
                    bubble.lineTo(20, 22);
                    bubble.lineTo(15, 19);
                    bubble.lineTo(12, 19);
                    bubble.quadTo(10, 19, 10, 17);
                    canvas.drawPath(bubble, paint);
                    break;
                // Covers index 4 and any other index.
                default:
                    canvas.drawCircle(12, 12, 9, paint);
                    canvas.drawCircle(12, 9, 2.7f, paint);
                    canvas.drawArc(6, 14, 18, 22, 192, 156, false, paint);
                    break;
            }
            canvas.restore();
        }

        /**
         * Draws an open polyline through the given points. Points must come as x, y pairs with at
         * least one pair, since each lineTo reads the value after the x.
         */
        private void outline(Canvas canvas, float... points) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            canvas.drawPath(path, paint);
        }
    }
}
