package pro.lorvemex.user;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the island-resident screens on top of MainActivity `a`, reusing its body container, theme
 * and API client.
 */
final class IslandScreens {
    private final MainActivity a;
    private String me = "";

private void fillProfile(LinearLayout out, JSONObject profile) {
        // `me` keeps the current user's id for other screens in this class; it is overwritten on
        // every profile fill.
        JSONObject user = profile.optJSONObject("user"); me = str(user, "id"); JSONArray pets = profile.optJSONArray("pets");

        // The whole body is cleared and rebuilt on each call, so calling this again replaces the
        // screen rather than appending to it.
        LinearLayout body = a.body(); body.removeAllViews();

        // ── 岛民头像卡（surface 渐变 + 水印插画 + 头像圈 + ID + 编辑资料）──
        FrameLayout avatarCard = new FrameLayout(a);
        GradientDrawable avatarBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{a.theme.surface, a.theme.brandSoft});
        avatarBg.setCornerRadius(a.dp(26)); avatarBg.setStroke(a.dp(1), a.theme.line);
        // Clipping to the rounded background keeps the corner illustration inside the 26dp
        // corners.
        avatarCard.setBackground(avatarBg); avatarCard.setClipToOutline(true); avatarCard.setElevation(a.dp(3));
        ImageView decor = CreamUi.art(a, R.drawable.art_sleepy, 96); decor.setAlpha(0.92f);
        FrameLayout.LayoutParams decorLp = new FrameLayout.LayoutParams(a.dp(96), a.dp(96), Gravity.END | Gravity.BOTTOM);
        decorLp.setMarginEnd(a.dp(4)); avatarCard.addView(decor, decorLp);

        LinearLayout header = CreamUi.row(a); header.setGravity(Gravity.TOP); header.setPadding(a.dp(16), a.dp(16), a.dp(16), a.dp(18));
        String nick = name(user);
        // With an empty nickname the avatar falls back to "岛". Otherwise it shows the first char
        // of the nickname.
        TextView avatarInitial = CreamUi.text(a, nick.isEmpty() ? "岛" : nick.substring(0, 1), 26, a.theme.brandDeep, true);
        avatarInitial.setGravity(Gravity.CENTER);
        avatarInitial.setBackground(CreamTheme.rounded(a.theme.surface, a.dp(36), a.dp(2), a.theme.brandLight));
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(a.dp(70), a.dp(70)); avatarLp.setMarginEnd(a.dp(14));
        header.addView(avatarInitial, avatarLp);
        LinearLayout info = CreamUi.column(a); info.addView(CreamUi.text(a, nick, 22, a.theme.text, true));
        TextView idT = CreamUi.text(a, "岛民 ID  " + me, 12, a.theme.muted, false);
        idT.setTextIsSelectable(true); idT.setPadding(0, a.dp(3), 0, a.dp(4));
        info.addView(idT);
        String bio = str(user, "bio");
        // The 60dp end padding keeps the bio short of the end edge, where the 96dp illustration
        // sits at the bottom.
        if (!bio.isEmpty()) { TextView bT = CreamUi.text(a, bio, 13, a.theme.text, false); bT.setPadding(0, a.dp(2), a.dp(60), a.dp(6)); info.addView(bT); }
        info.addView(CreamUi.capsuleChip(a, "编辑资料", false, () -> editProfile(user)), CreamUi.lp(-2, -2, a.dp(4)));
        header.addView(info, CreamUi.weight(1, -2));
        // The header is added after the decor image, so the FrameLayout draws it on top of the
        // illustration.
        avatarCard.addView(header); add(avatarCard);

        // ── 关注 / 粉丝 / 获赞 / 毛孩子数 ──
        LinearLayout statsCard = CreamUi.card(a, 14);
        LinearLayout statsRow = CreamUi.row(a);
        statsRow.addView(CreamUi.statCell(a, String.valueOf(user.optInt("followingCount")), "关注"), CreamUi.weight(1, -2));
        statsRow.addView(CreamUi.dividerVertical(a), new LinearLayout.LayoutParams(a.dp(1), a.dp(28)));
        statsRow.addView(CreamUi.statCell(a, String.valueOf(user.optInt("followerCount")), "粉丝"), CreamUi.weight(1, -2));
        statsRow.addView(CreamUi.dividerVertical(a), new LinearLayout.LayoutParams(a.dp(1), a.dp(28)));
        statsRow.addView(CreamUi.statCell(a, String.valueOf(user.optInt("likeCount")), "获赞"), CreamUi.weight(1, -2));
        statsRow.addView(CreamUi.dividerVertical(a), new LinearLayout.LayoutParams(a.dp(1), a.dp(28)));
        // Counts every array entry, including non-object entries that the loop below skips, so
        // this number can exceed the cards shown. A missing array counts as 0.
        statsRow.addView(CreamUi.statCell(a, String.valueOf(pets == null ? 0 : pets.length()), "毛孩子"), CreamUi.weight(1, -2));
        statsCard.addView(statsRow); body.addView(statsCard, CreamUi.lp(-1, -2, a.dp(14)));

        // ── 我的毛孩子（章节标题 + 可左右滑的宠物档案卡；末尾「+ 绑定毛孩子」）──
        LinearLayout petsCard = CreamUi.card(a, 16);
        petsCard.addView(CreamUi.sectionHeader(a, "我的毛孩子", "名字、照片和生日都属于它", "健康档案", () -> petArchives(true)));
        HorizontalScrollView scroller = new HorizontalScrollView(a); scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = CreamUi.row(a); row.setGravity(Gravity.TOP);
        // The placeholder replaces pet cards only. The bind and adopt tiles below are appended in
        // both cases.
        if (pets == null || pets.length() == 0) {
            LinearLayout empty = CreamUi.column(a); empty.setGravity(Gravity.CENTER);
            empty.setBackground(CreamTheme.rounded(a.theme.surfaceSoft, a.dp(20)));
            empty.setPadding(a.dp(14), a.dp(16), a.dp(14), a.dp(16));
            empty.addView(CreamUi.art(a, R.drawable.art_sleepy, 56));
            empty.addView(CreamUi.text(a, "还没有绑定毛孩子", 13, a.theme.text, true));
            empty.addView(CreamUi.text(a, "添加照片、名字和生日", 11, a.theme.muted, false));
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(a.dp(168), a.dp(156)); ep.setMarginEnd(a.dp(10));
            row.addView(empty, ep);
        } else for (int i = 0; i < pets.length(); i++) {
            // Entries that are not JSON objects are skipped without a card.
            JSONObject p = pets.optJSONObject(i); if (p == null) continue; String pn = str(p, "name"), pid = str(p, "id");
            LinearLayout card = CreamUi.column(a);
            card.setBackground(CreamTheme.rounded(a.theme.surfaceSoft, a.dp(20), a.dp(1), a.theme.line));
            card.setPadding(a.dp(14), a.dp(14), a.dp(14), a.dp(14));
            // Only a kind of exactly "狗" gets the bath art; any other kind, including an empty
            // one, gets the sleepy art.
            boolean isDog = "狗".equals(str(p, "kind"));
            card.addView(CreamUi.art(a, isDog ? R.drawable.art_bath : R.drawable.art_sleepy, 50));
            TextView title = CreamUi.text(a, pn, 16, a.theme.text, true);
            title.setPadding(0, a.dp(6), 0, a.dp(2));
            card.addView(title);
            card.addView(CreamUi.text(a, str(p, "kind") + " · " + str(p, "breed"), 12, a.theme.muted, false));
            if (!str(p, "birthday").isEmpty()) card.addView(CreamUi.text(a, "生日 " + day(str(p, "birthday")), 11, a.theme.coral, true));
            LinearLayout actions = CreamUi.row(a); actions.setPadding(0, a.dp(8), 0, 0);
            if (!str(p, "photoObjectKey").isEmpty()) {
                // The lambda reads photoObjectKey again when tapped, from the same object that
                // passed the emptiness check above.
                Button photo = CreamUi.capsuleChip(a, "看照片", false, () -> mediaPreview(str(p, "photoObjectKey"), false));
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2); plp.setMarginEnd(a.dp(6));
                actions.addView(photo, plp);
            }
            // The delete chip appears only when idOk accepts the pet id. It confirms first, and a
            // successful delete rebuilds the whole screen through profile().
            if (idOk(pid)) actions.addView(CreamUi.capsuleChip(a, "删除档案", false, () -> ask("删除" + pn + "的档案？", "删除后，这个档案将不再出现在我的毛孩子里。", "删除", () -> request(null, () -> a.api.delete("/v1/pets/" + pid), x -> profile()))));
            card.addView(actions);
            // Tapping anywhere on the card outside its chips opens that pet's health records.
            card.setOnClickListener(v -> healthRecords(p));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(a.dp(178), -2); cp.setMarginEnd(a.dp(10));
            row.addView(card, cp);
        }
        // 末尾「+ 绑定毛孩子」与「领养毛孩子」入口
        LinearLayout add = CreamUi.column(a); add.setGravity(Gravity.CENTER);
        add.setBackground(CreamUi.softRipple(a, a.theme.brandSoft, 20, a.theme.brandLight));
        add.setPadding(a.dp(12), a.dp(18), a.dp(12), a.dp(18));
        add.addView(CreamUi.text(a, "+", 32, a.theme.brandDeep, true));
        add.addView(CreamUi.text(a, "绑定毛孩子", 13, a.theme.brandDeep, true));
        add.setContentDescription("绑定毛孩子"); add.setOnClickListener(v -> petForm());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(a.dp(124), a.dp(156)); ap.setMarginEnd(a.dp(10));
        row.addView(add, ap);
        LinearLayout adopt = CreamUi.column(a); adopt.setGravity(Gravity.CENTER);
        adopt.setBackground(CreamUi.softRipple(a, CreamUi.alpha(a.theme.coral, 26), 20, CreamUi.alpha(a.theme.coral, 90)));
        adopt.setPadding(a.dp(12), a.dp(18), a.dp(12), a.dp(18));
        adopt.addView(CreamUi.art(a, R.drawable.art_adoption, 46));
        adopt.addView(CreamUi.text(a, "领养毛孩子", 13, a.theme.coral, true));
        adopt.setContentDescription("领养毛孩子"); adopt.setOnClickListener(v -> a.openAdoptions());
        // As the last tile in the scroller, it gets no end margin.
        row.addView(adopt, new LinearLayout.LayoutParams(a.dp(124), a.dp(156)));
        scroller.addView(row); petsCard.addView(scroller, CreamUi.lp(-1, -2, a.dp(12)));
        body.addView(petsCard, CreamUi.lp(-1, -2, a.dp(14)));

        // ── 主题栏目卡（大 emoji + 名称 / 当前主题 / ›，点击 pickTheme）──
        LinearLayout themeCardBox = CreamUi.card(a, 14);
        LinearLayout themeRow = CreamUi.row(a);
        TextView themeIc = CreamUi.text(a, "🎨", 20, 0xFFFFFFFF, true);
        themeIc.setGravity(Gravity.CENTER);
        themeIc.setBackground(CreamUi.primaryGradient(a, 14));
        LinearLayout.LayoutParams tilp = new LinearLayout.LayoutParams(a.dp(44), a.dp(44));
        tilp.setMarginEnd(a.dp(12));
        themeRow.addView(themeIc, tilp);
        LinearLayout themeInfo = CreamUi.column(a);
        themeInfo.addView(CreamUi.text(a, "主题装扮", 16, a.theme.text, true));
        themeInfo.addView(CreamUi.text(a, "当前：" + a.theme.emoji + " " + a.theme.name, 12, a.theme.muted, false));
        themeRow.addView(themeInfo, CreamUi.weight(1, -2));
        themeRow.addView(CreamUi.text(a, "›", 22, a.theme.muted, true));
        themeCardBox.addView(themeRow);
        themeCardBox.setContentDescription("主题装扮");
        themeCardBox.setOnClickListener(v -> a.pickTheme());
        body.addView(themeCardBox, CreamUi.lp(-1, -2, a.dp(14)));

        // ── 订单与退款（横幅 + 「去看看 ›」→ 服务订单）──
        body.addView(CreamUi.bannerCard(a, "订单与退款", "查看服务订单与退款进度", "去看看 ›",
                a.theme.brandDeep, a.theme.brandSoft, R.drawable.art_shop, 84,
                a::openServiceOrders), CreamUi.lp(-1, -2, a.dp(14)));

        // ── 功能入口 2×4 ──
        LinearLayout tools = CreamUi.card(a, 12);
        LinearLayout trow1 = CreamUi.row(a);
        trow1.addView(CreamUi.menuTile(a, "📋", "服务订单", a.theme.brand, a::openServiceOrders), CreamUi.weight(1, -2));
        trow1.addView(CreamUi.menuTile(a, "🛍️", "商品商城", a.theme.coral, () -> a.showTab("商城")), CreamUi.weight(1, -2));
        trow1.addView(CreamUi.menuTile(a, "📍", "宠物定位", a.theme.secondary, a::openTracking), CreamUi.weight(1, -2));
        trow1.addView(CreamUi.menuTile(a, "🐾", "宠物档案", a.theme.brandDeep, () -> petArchives(false)), CreamUi.weight(1, -2));
        tools.addView(trow1);
        LinearLayout trow2 = CreamUi.row(a);
        trow2.addView(CreamUi.menuTile(a, "🩺", "健康档案", a.theme.mint, () -> petArchives(true)), CreamUi.weight(1, -2));
        trow2.addView(CreamUi.menuTile(a, "💛", "安心领养", a.theme.coral, a::openAdoptions), CreamUi.weight(1, -2));
        trow2.addView(CreamUi.menuTile(a, "🔔", "系统通知", a.theme.secondary, this::notifications), CreamUi.weight(1, -2));
        trow2.addView(CreamUi.menuTile(a, "🛡️", "实名认证", a.theme.mint, this::verifyIdentity), CreamUi.weight(1, -2));
        tools.addView(trow2, CreamUi.lp(-1, -2, a.dp(8)));
        body.addView(tools, CreamUi.lp(-1, -2, a.dp(14)));
        // ── 商家 / 服务者入驻（横幅）──
        body.addView(CreamUi.bannerCard(a, "成为服务者 / 商户入驻", "支持个人服务者、商家/门店与救助机构，审核通过后可登录商户端",
                "去申请 ›", a.theme.brandDeep, a.theme.brandSoft, R.drawable.art_hero_service, 84,
                this::providerApplication), CreamUi.lp(-1, -2, a.dp(14)));

        // The caller's container always goes last, below every card built here.
        body.addView(out, CreamUi.lp(-1, -2, a.dp(14)));
    }

    /**
     * Hands profile() to the verification flow as the step to run afterwards.
     */
    private void verifyIdentity() {
        identityVerification(this::profile);
    }

    /** 取得媒体对象的访问地址，并交给外部应用打开。 */
    private void mediaPreview(String objectKey, boolean video) {
        // Uri.encode also escapes '/', so a key containing slashes stays one path segment instead
        // of being split into extra route parts.
        a.runApi(() -> a.api.get("/v1/media/" + Uri.encode(objectKey) + "/url"), response -> {
            String url = str(response, "url");
            // An empty or missing url ends with a toast and no intent is built.
            if (url.isEmpty()) {
                a.toast("暂时无法打开媒体");
                return;
            }
            try {
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Only videos get an explicit MIME type so a video player is offered; other media
                // resolve by URI alone. setDataAndType sets the same URI again, so the data is
                // unchanged.
                if (video) open.setDataAndType(Uri.parse(url), "video/*");
                a.startActivity(open);
            } catch (Exception error) {
                a.toast("没有可打开此媒体的应用");
            }
        });
    }

    private void blockedUsers() {
        begin("blocked-users"); title("黑名单管理"); LinearLayout out = new LinearLayout(a); out.setOrientation(1); add(out); loadBlockedUsers(out, link(a.body(), "加载更多", () -> {}), "");
    }

}
