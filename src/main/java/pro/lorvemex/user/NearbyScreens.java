/*
 * Drives the nearby-services part of the app: a filterable list of local service listings, a
 * detail page, reviews, zero-cost test bookings, the buyer's orders, and complaints about those
 * orders. Each screen clears `activity.body()` and rebuilds it, and records its name in `page` so
 * `back()` can choose the parent screen. Network calls go through `load`, which captures `epoch`
 * before the request; every screen change bumps `epoch`, so a late reply for a screen the user has
 * already left is dropped. The service list is fetched once per `showCategory` call and guarded by
 * its own counter, `servicesFetchEpoch`, so category taps and searches re-filter the cached
 * `services` array without refetching.
 */
package pro.lorvemex.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NearbyScreens {
    /**
     * Every booking time is picked in, and every timestamp is displayed in, this zone, whatever
     * the device's own zone is.
     */
    private static final ZoneId JINAN = ZoneId.of("Asia/Shanghai");
    /**
     * `withZone` lets this formatter print an `Instant` directly. Without a zone, formatting an
     * `Instant` with month and hour fields would throw.
     */
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA).withZone(JINAN);

    private final MainActivity activity;
    /**
     * Navigation generation. `heading`, `list` and `showCategory` increment it, and async
     * callbacks compare a captured copy against it to decide whether their screen is still
     * showing.
     */
    private int epoch;
    /**
     * `page` is read by `back()` and by the service-fetch callbacks. `selectedCategory` uses the
     * "全部" value to mean no category filter. `searchQuery` is matched against name, category and
     * district.
     */
    private String page = "", selectedCategory = "全部", searchQuery = "";
    /**
     * Cached response of the last successful service fetch. `renderServiceList` filters this array
     * on every call instead of hitting the network.
     */
    private JSONArray services = new JSONArray();
    /**
     * Listing whose detail page was shown last. `back()` returns to it from the booking and
     * reviews pages.
     */
    private JSONObject service;
    /**
     * Container that `renderServiceList` fills. It is null until `list()` builds a page, and after
     * `clear()`; rendering is skipped while it is null.
     */
    private LinearLayout listHost;
    /**
     * Separate from `epoch` because `list()` bumps `epoch` on every filter tap, and that must not
     * invalidate the in-flight fetch. Only a newer `showCategory` or `clear()` should do that.
     */
    private int servicesFetchEpoch;
    /**
     * Together with `servicesFailed`, this picks the empty-state message: loading, failed, or no
     * matches.
     */
    private boolean servicesLoaded;
    private boolean servicesFailed;

    NearbyScreens(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Resets all screen state to defaults. Bumping both counters means any request still in flight
     * is ignored when it completes, and nulling `listHost` stops a late render from touching
     * detached views.
     */
    void clear() {
        epoch += 1;
        servicesFetchEpoch += 1; page = "";
        servicesLoaded = false; servicesFailed = false;
        service = null; services = new JSONArray();
        selectedCategory = "全部"; searchQuery = "";
        listHost = null;
    }

    /**
     * Returns true when it handled the back press by showing a parent screen. It returns false on
     * the services list or an unknown page, so the caller can do its own back handling. Booking
     * and reviews go back to the detail page of the cached `service`; all complaint pages go back
     * to orders.
     */
    boolean back() {
        if ("detail".equals(page)) { list(); return true; }
        if ("booking".equals(page) || "reviews".equals(page)) { details(service); return true; }
        if ("complaints".equals(page) || "complaint-form".equals(page)
                || "complaint-detail".equals(page)) { orders(); return true; }
        if ("orders".equals(page)) { list(); return true; }
        return false;
    }

    void show() {
        showCategory("全部");
    }

    /**
     * Entry point that resets the filters, starts a fresh service fetch, and renders the list at
     * once in its loading state. `myFetch` is taken before the request, so a reply from an earlier
     * `showCategory` call is ignored once a newer fetch has started.
     */
    void showCategory(String category) {
        // A null or empty category is treated as no filter.
        selectedCategory = category == null || category.isEmpty() ? "全部" : category;
        searchQuery = "";
        servicesLoaded = false;
        servicesFailed = false;
        int myFetch = servicesFetchEpoch + 1;
        servicesFetchEpoch = myFetch;
        epoch += 1;
        page = "services";
        list();

        String uid;
        try {
            // The user id is read on the calling thread and handed to `withUser`, so the request
            // runs for the user who was current when the fetch began.
            uid = activity.api.currentUserId();
        } catch (IOException error) {
            servicesFailed = true;
            // Renders the failed state immediately, so the list does not stay in its loading
            // message.
            renderServiceList();
            // Rethrows the stored IOException inside a `runApi` task, so this failure goes through
            // the same `runApi` path as a failed request.
            activity.runApi(() -> { throw error; }, value -> {});
            return;
        }
        activity.runApi(() -> {
            try {
                return activity.api.withUser(uid,
                        () -> activity.api.get("/v1/services"));
            } catch (Exception e) {
                // The state change is posted with `runOnUiThread` because this catch runs inside
                // the `runApi` task. It only re-renders when this is still the newest fetch and
                // the list page is showing. The exception is then rethrown so `runApi` still sees
                // the failure.
                activity.runOnUiThread(() -> {
                    if (myFetch == servicesFetchEpoch) {
                        servicesFailed = true;
                        if ("services".equals(page)) renderServiceList();
                    }
                });
                throw e;
            }
        }, value -> {
            // A stale reply is dropped. A current reply is cached even if the user has moved to
            // another page, so returning to the list shows the data without a new fetch.
            if (myFetch != servicesFetchEpoch) return;
            services = array(value, "services");
            servicesLoaded = true;
            servicesFailed = false;
            if ("services".equals(page)) renderServiceList();
        });
    }

    /**
     * Shorthand for `load` when no button needs disabling during the request.
     */
    private void load(Callable<JSONObject> operation, Consumer<JSONObject> onSuccess) {
        load(null, operation, onSuccess);
    }

    /**
     * Runs `operation` for the current user through `runApi`, and calls `onSuccess` only if no
     * screen change happened in between. When `action` is given, it is disabled for the length of
     * the request and re-enabled in `finally` on the UI thread, whether the call succeeded or
     * threw. Failures are left to `runApi`; `onSuccess` is not called for them.
     */
    private void load(Button action, Callable<JSONObject> operation, Consumer<JSONObject> onSuccess) {
        // Captured before anything else, so a navigation that happens while the request is running
        // turns this reply into a no-op.
        int current = epoch;
        String uid;
        try {
            uid = activity.api.currentUserId();
        } catch (IOException error) {
            activity.runApi(() -> {
                throw error;
            }, value -> {});
            return;
        }
        if (action != null) action.setEnabled(false);
        activity.runApi(() -> {
            try {
                return activity.api.withUser(uid, operation);
            } finally {
                if (action != null) activity.runOnUiThread(() -> action.setEnabled(true));
            }
        }, value -> {
            if (current == epoch) onSuccess.accept(value);
        });
    }

    /**
     * Starts a new screen: bumps `epoch` (orphaning earlier `load` callbacks), records the page
     * name for `back()`, and replaces the body with a large title.
     */
    private void heading(String name, String text) {
        epoch += 1;
        page = name;
        activity.body().removeAllViews();
        activity.body().addView(activity.label(text, 28));
    }

    private void note(String text) {
        // Empty text adds nothing, so callers can pass optional server fields straight through.
        if (!text.isEmpty()) activity.body().addView(activity.label(text, 16));
    }

    private Button action(String text, Runnable callback) {
        Button button = activity.button(text, callback);
        activity.body().addView(button);
        return button;
    }

    /**
     * Returns the trimmed string at `key`, or "" when the object is null, the key is missing, or
     * the value is JSON null. Because of this, callers can pass `optJSONObject` results without
     * their own null checks.
     */
    private static String value(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    /**
     * Same as `value`, but a blank result becomes `fallback`. For example, a name of "  " yields
     * the fallback.
     */
    private static String field(JSONObject object, String key, String fallback) {
        String text = value(object, key);
        return text.isEmpty() ? fallback : text;
    }

    /**
     * Missing or non-array fields become an empty array, so loops over the result need no null
     * check.
     */
    private static JSONArray array(JSONObject object, String name) {
        JSONArray value = object.optJSONArray(name);
        return value == null ? new JSONArray() : value;
    }

    /**
     * A listing counts as local only when all three conditions hold: the city is 济南 or 济南市, the
     * status is exactly "approved", and `isOpen` is a JSON boolean true. A string "true" fails
     * `Boolean.TRUE.equals`. The argument must not be null, because `service.opt` is called on it
     * directly.
     */
    private static boolean local(JSONObject service) {
        String city = value(service, "city");
        return ("济南".equals(city) || "济南市".equals(city))
                && "approved".equals(value(service, "status"))
                && Boolean.TRUE.equals(service.opt("isOpen"));
    }

    /**
     * Also accepts null, which `local` alone would not.
     */
    private static boolean bookable(JSONObject service) {
        return service != null && local(service)
                && Boolean.TRUE.equals(service.opt("testBookingAvailable"));
    }

    /**
     * Missing or null `priceFrom` shows a contact-the-merchant text. Otherwise the amount is
     * formatted with Chinese locale grouping: `priceFrom` 1200.5 with `priceUnit` "次" gives
     * "¥1,200.5 起 · 次", and an empty unit drops the " · " part.
     */
    private static String price(JSONObject service) {
        if (service.isNull("priceFrom")) return "价格请联系商家";
        String unit = value(service, "priceUnit");
        return "¥" + NumberFormat.getNumberInstance(Locale.CHINA).format(service.optDouble("priceFrom", 0)) +
                " 起" + (unit.isEmpty() ? "" : " · " + unit);
    }

    private static String category(JSONObject service) {
        return ServiceCategories.normalize(value(service, "category"));
    }

    /**
     * Rebuilds the whole services page from the current `selectedCategory` and `searchQuery`, then
     * fills `listHost` from the cached `services`. It does not fetch.
     */
    private void list() {
        epoch += 1; page = "services";
        activity.body().removeAllViews();

        activity.body().addView(CreamUi.heroBanner(activity, R.drawable.art_hero_service,
                "用心呵护每一刻",
                "专业团队 · 安全安心 · 贴心服务",
                184, new String[]{"专业", "安心", "贴心"}));

        LinearLayout headerRow = CreamUi.sectionHeader(activity, "选择您需要的服务",
                "为爱宠选择合适的服务类型", "我的服务订单", this::orders);
        // Passes `dp(16)` to `CreamUi.lp` to set the spacing around the header row.
        activity.body().addView(headerRow, CreamUi.lp(-1, -2, activity.dp(16)));

        // Each entry is name then tagline. The name must equal the normalized category text for
        // the tile filter to match any listing in `renderServiceList`.
        String[][] serviceDefs = {
                {"洗澡美容", "深层清洁 呵护皮肤"},
                {"代喂食", "上门服务 省心省力"},
                {"寄养", "安心托付 不孤单"},
                {"宠物医院", "疫苗驱虫 健康守护"},
                {"按摩护理", "造型修剪 颜值升级"},
                {"宠物用品", "严选好物 放心用"},
                {"宠物丧葬", "体面告别 温暖送行"}};
        // Parallel to `serviceDefs` by index. Both arrays must keep the same length and order, or
        // tiles get the wrong art or the loop reads past the end.
        int[] serviceImages = {
                R.drawable.art_bath, R.drawable.art_feeding, R.drawable.art_boarding,
                R.drawable.art_health, R.drawable.art_grooming, R.drawable.art_shop,
                R.drawable.art_sleepy};

        // Lays tiles out two per row: seven entries give four rows, and the last row holds one
        // tile because index 7 hits the `break`.
        for (int rowStart = 0; rowStart < serviceDefs.length; rowStart += 2) {
            LinearLayout rowItems = CreamUi.row(activity);
            for (int col = 0; col < 2; col += 1) {
                int index = rowStart + col;
                if (index >= serviceDefs.length) break;
                String serviceName = serviceDefs[index][0];
                String serviceDesc = serviceDefs[index][1];
                int imageRes = serviceImages[index];
                LinearLayout tile = CreamUi.artTile(activity, imageRes,
                        serviceName, serviceDesc,
                        serviceName.equals(selectedCategory), () -> {
                            // Tapping the selected tile again toggles back to no filter. Any other
                            // tile selects its category.
                            selectedCategory = serviceName.equals(selectedCategory) ? "全部" : serviceName;
                            list();
                        });
                // Zero width with weight 1 makes the two tiles in a row share the width equally.
                // Only the left tile gets an end margin, as the gap.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                if (col == 0) lp.setMarginEnd(activity.dp(10));
                rowItems.addView(tile, lp);
            }
            activity.body().addView(rowItems, CreamUi.lp(-1, -2, activity.dp(10)));
        }

        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout quickActions = CreamUi.row(activity);
        String[] quickServices = {"全部", "遛宠", "上门陪伴", "宠物接送", "宠物托运", "健康配种"};
        for (String quickName : quickServices) {
            Button chip = CreamUi.capsuleChip(activity, quickName,
                    quickName.equals(selectedCategory), () -> {
                        // Unlike the tiles above, chips do not toggle. Tapping the selected chip
                        // keeps it selected.
                        selectedCategory = quickName;
                        list();
                    });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginEnd(activity.dp(8));
            quickActions.addView(chip, lp);
        }
        scroller.addView(quickActions);
        activity.body().addView(scroller, CreamUi.lp(-1, -2, activity.dp(12)));

        LinearLayout processCard = CreamUi.card(activity, 16);
        processCard.addView(CreamUi.text(activity, "服务流程", 17, activity.theme.text, true));
        LinearLayout stepsRow = CreamUi.row(activity);
        stepsRow.setPadding(0, activity.dp(12), 0, activity.dp(10));
        String[][] steps = {{"1", "选择服务"}, {"2", "填写信息"}, {"3", "确认订单"}, {"4", "享受服务"}};
        for (String[] step : steps) {
            LinearLayout stepCol = CreamUi.column(activity);
            stepCol.setGravity(Gravity.CENTER);
            TextView circle = CreamUi.text(activity, step[0], 15, activity.theme.brandDeep, true);
            circle.setGravity(Gravity.CENTER);
            circle.setBackground(CreamTheme.rounded(activity.theme.brandSoft, activity.dp(14)));
            stepCol.addView(circle, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
            TextView label = CreamUi.text(activity, step[1], 11, activity.theme.text, true);
            label.setPadding(0, activity.dp(6), 0, 0);
            stepCol.addView(label);
            stepsRow.addView(stepCol, CreamUi.weight(1, -2));
        }
        processCard.addView(stepsRow);

        LinearLayout tipsRow = CreamUi.row(activity);
        LinearLayout tipsText = CreamUi.column(activity);
        tipsText.addView(CreamUi.text(activity, "温馨提示", 13, activity.theme.text, true));
        TextView tipLines = CreamUi.text(activity,
                "· 请提前预约，方便商家安排时间\n· 特殊需求请在备注中说明",
                12, activity.theme.muted, false);
        tipLines.setPadding(0, activity.dp(4), 0, 0);
        tipsText.addView(tipLines);
        tipsRow.addView(tipsText, CreamUi.weight(1, -2));
        tipsRow.addView(CreamUi.art(activity, R.drawable.art_sleepy, 74));
        processCard.addView(tipsRow);
        activity.body().addView(processCard, CreamUi.lp(-1, -2, activity.dp(14)));

        LinearLayout adoptionBanner = CreamUi.bannerCard(activity, "安心领养",
                "实名发布 · 禁止售卖 · 7/30/90天回访", "给它一个家 ›",
                activity.theme.coral,
                CreamUi.alpha(activity.theme.coral, 28),
                R.drawable.art_adoption, 84, activity::openAdoptions);
        activity.body().addView(adoptionBanner, CreamUi.lp(-1, -2, activity.dp(14)));

        // The search callback re-renders only the list, not the page, so the search bar that holds
        // the typed text is not rebuilt.
        LinearLayout searchRow = CreamUi.searchBar(activity, "搜索医院、美容、喂养、托运…",
                searchQuery, value -> {
                    searchQuery = value;
                    renderServiceList();
                });
        activity.body().addView(searchRow, CreamUi.lp(-1, -2, activity.dp(14)));

        // The refresh action calls `show()`, which resets the category and the search to their
        // defaults and refetches.
        activity.body().addView(CreamUi.sectionHeader(activity, "服务列表",
                        "当前类别：" + selectedCategory, "刷新服务", this::show),
                CreamUi.lp(-1, -2, activity.dp(16)));
        listHost = CreamUi.column(activity);
        activity.body().addView(listHost, CreamUi.lp(-1, -2, activity.dp(8)));
        renderServiceList();
    }

    /**
     * Rebuilds the list cards from the cached array. Filters apply in order: local, then category,
     * then case-insensitive substring search over name, category and district. It shows a status
     * card when nothing passes.
     */
    private void renderServiceList() {
        LinearLayout host = listHost;
        if (host == null) return;
        host.removeAllViews();
        // The query is trimmed and lowercased in the root locale, matching how `searchable` is
        // lowercased. For example, a query of " Spa " matches a district containing "spa".
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        int visible = 0;
        for (int index = 0; index < services.length(); index += 1) {
            JSONObject current = services.optJSONObject(index);
            // Non-object entries and listings that fail `local` are never shown, whatever the
            // filter.
            if (current == null || !local(current)) continue;
            String categoryText = category(current);
            if (!"全部".equals(selectedCategory) && !selectedCategory.equals(categoryText)) continue;
            String name = field(current, "name", "宠物服务");
            String searchable = (name + " " + categoryText + " " + field(current, "district", ""))
                    .toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !searchable.contains(query)) continue;
            visible += 1;
            LinearLayout card = CreamUi.card(activity, 16);
            LinearLayout header = CreamUi.row(activity);
            header.addView(CreamUi.text(activity, name, 18, activity.theme.text, true),
                    CreamUi.weight(1, -2));
            header.addView(CreamUi.badgePill(activity, categoryText,
                    activity.theme.brandDeep, activity.theme.brandSoft));
            card.addView(header);

            String district = field(current, "district", "济南");
            // The rating is shown only when there is at least one review, so a missing rating is
            // not printed as 0.0.
            int reviews = current.optInt("reviewCount");
            String ratingPart = reviews > 0
                    ? String.format(Locale.CHINA, " · 评分 %.1f (%d)",
                    current.optDouble("rating"), reviews)
                    : "";
            TextView location = CreamUi.text(activity, district + ratingPart,
                    13, activity.theme.muted, false);
            location.setPadding(0, activity.dp(6), 0, activity.dp(8));
            card.addView(location);

            LinearLayout bottom = CreamUi.row(activity);
            bottom.addView(CreamUi.text(activity, price(current), 16, activity.theme.brandDeep, true),
                    CreamUi.weight(1, -2));
            Button detailButton = CreamUi.capsuleChip(activity, "查看服务", true,
                    () -> details(current));
            detailButton.setContentDescription("查看" + name);
            bottom.addView(detailButton);
            card.addView(bottom);
            card.setOnClickListener(v -> details(current));
            host.addView(card, CreamUi.lp(-1, -2, activity.dp(10)));
        }
        // Failure is checked before loading, so a failed fetch never shows the loading text.
        // Loaded-but-empty means the filters or the search excluded everything.
        if (visible == 0) {
            LinearLayout emptyCard = CreamUi.card(activity, 20);
            emptyCard.setGravity(Gravity.CENTER_HORIZONTAL);
            emptyCard.addView(CreamUi.art(activity, R.drawable.art_sleepy, 72));
            TextView emptyHint = CreamUi.text(activity,
                    servicesFailed
                            ? "加载同城服务失败，请点击右上角刷新重试"
                            : !servicesLoaded
                            ? "正在查找同城服务…"
                            : "当前没有匹配的同城服务",
                    14, activity.theme.muted, false);
            emptyHint.setPadding(0, activity.dp(8), 0, 0);
            emptyCard.addView(emptyHint);
            host.addView(emptyCard, CreamUi.lp(-1, -2, activity.dp(8)));
        }
    }

    /**
     * A null selection falls back to the list page. `service` is assigned before `heading` so that
     * `back()` from booking or reviews can return to this listing.
     */
    private void details(JSONObject selected) {
        if (selected == null) { list(); return; }
        service = selected; heading("detail", field(selected, "name", "服务详情"));
        note(category(selected) + " · " + price(selected));
        note(value(selected, "description"));
        JSONObject provider = selected.optJSONObject("provider");
        if (!value(provider, "nickname").isEmpty()) note("服务方：" + value(provider, "nickname"));
        if (!value(selected, "address").isEmpty()) note("地址：" + value(selected, "address"));
        if (!value(selected, "phone").isEmpty()) note("联系电话：" + value(selected, "phone"));
        if (!value(selected, "operatingHours").isEmpty()) note("营业时间：" + value(selected, "operatingHours"));
        if (selected.optInt("reviewCount") > 0) note(String.format(Locale.CHINA,
                "评分 %.1f · %d 条评价", selected.optDouble("rating"), selected.optInt("reviewCount")));
        else note("暂无评价");
        // The reviews button appears only for an id accepted by `WireRules.entityId`. `reviews`
        // applies the same check and bounces back here otherwise.
        if (WireRules.entityId(value(selected, "id")))
            action("查看评价", () -> reviews(selected));
        String providerId = value(provider, "id");
        // The contact button is offered only when the provider id has the `MYG` form and is not
        // the signed-in user. When the current user id cannot be read, `isCurrentUser` reports
        // true and the button is hidden.
        if (providerId.matches("MYG[0-9]{8}") && !isCurrentUser(providerId)) {
            // Created with an empty callback and wired afterwards, because the click handler
            // passes the button itself to `contactMerchant` for disabling and relabelling.
            Button contact = activity.button("联系商家", () -> {});
            contact.setOnClickListener(v -> contactMerchant(contact, providerId,
                    field(provider, "nickname", "商家")));
            activity.body().addView(contact);
        }
        // Only listings that are local and flagged `testBookingAvailable` get a booking action.
        // All others get a note instead.
        if (bookable(selected))
            action("预约零元内测服务", () -> booking(selected));
        else note("此服务暂不支持在线预约。");
        action("返回同城服务", this::list);
    }

    /**
     * Shows a listing's reviews. The status label stays in place and is switched to a no-reviews
     * text when the list is empty, or removed before the entries are added.
     */
    private void reviews(JSONObject selected) {
        String id = value(selected, "id");
        if (!WireRules.entityId(id)) { details(selected); return; }
        heading("reviews", "服务评价");
        note(field(selected, "name", "宠物服务"));
        action("返回服务详情", () -> details(selected));
        TextView status = activity.label("正在加载评价…", 16);
        activity.body().addView(status);
        action("刷新评价", () -> reviews(selected));
        load(() -> activity.api.get("/v1/services/" + id + "/reviews"), value -> {
            JSONArray comments = array(value, "reviews");
            if (comments.length() == 0) {
                status.setText("暂无评价");
                return;
            }
            activity.body().removeView(status);
            for (int index = 0; index < comments.length(); index += 1) {
                JSONObject comment = comments.optJSONObject(index);
                if (comment == null) continue;
                activity.body().addView(activity.label(field(comment, "author_name", "用户"), 20));
                int score = comment.optInt("overall_score");
                // Scores outside 1–5, including a missing score read as 0, are left out rather
                // than shown as a star count.
                String info = score >= 1 && score <= 5 ? score + " 星" : "";
                String createdAt = value(comment, "created_at");
                if (!createdAt.isEmpty()) {
                    try {
                        // A timestamp that `Instant.parse` rejects is skipped silently, leaving
                        // only the star text.
                        info += (info.isEmpty() ? "" : " · ") +
                                DISPLAY.format(Instant.parse(createdAt));
                    } catch (DateTimeParseException ignored) {
                    }
                }
                note(info);
                // The comment body falls back to the `text` key when `body` is blank.
                note(field(comment, "body", value(comment, "text")));
                String reply = value(comment, "merchant_reply");
                if (!reply.isEmpty()) {
                    activity.body().addView(activity.label("商家回复", 18));
                    note(reply);
                }
            }
        });
    }

    /**
     * Returns true on an IOException, so callers treat an unreadable current user as a match.
     */
    private boolean isCurrentUser(String providerId) {
        try { return providerId.equals(activity.api.currentUserId()); }
        catch (IOException ignored) { return true; }
    }

    /**
     * Checks the existing relationship with the merchant before asking to connect. An existing
     * contact opens the conversation directly. A pending request either prompts the user to open
     * messages (incoming) or relabels the button (outgoing). Only when neither exists does it ask
     * for confirmation and post a friend request. `button` is disabled during each request through
     * `load`.
     */
    private void contactMerchant(Button button, String merchantId, String fallbackName) {
        load(button, activity.screens::contactData, data -> {
            JSONArray contacts = array(data, "contacts");
            for (int index = 0; index < contacts.length(); index += 1) {
                JSONObject contact = contacts.optJSONObject(index);
                if (merchantId.equals(value(contact, "id"))) {
                    String name = field(contact, "nickname", fallbackName);
                    activity.openConversation(merchantId, name,
                            new ChatAvatars.Portrait(contact, name));
                    return;
                }
            }
            // Only pending requests whose other party is this merchant count. Requests in any
            // other state fall through to the new-request dialog.
            JSONArray requests = array(data, "requests");
            for (int index = 0; index < requests.length(); index += 1) {
                JSONObject request = requests.optJSONObject(index);
                if (request == null || !"pending".equals(value(request, "status")) ||
                        !merchantId.equals(value(request.optJSONObject("user"), "id"))) continue;
                if ("incoming".equals(value(request, "direction"))) {
                    new AlertDialog.Builder(activity)
                            .setTitle("商家已申请联系你")
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("查看申请", (dialog, which) -> activity.showTab("消息"))
                            .show();
                } else {
                    button.setText("待商家通过 · 查看进度");
                    activity.toast("已发送联系申请，等待商家通过");
                }
                return;
            }
            // The dialog can outlive the screen, so the positive button posts only if no
            // navigation happened while it was open.
            int generation = epoch;
            new AlertDialog.Builder(activity)
                    .setTitle("申请联系「" + fallbackName + "」？")
                    .setMessage("商家通过申请后，双方可以在消息中联系。")
                    .setNegativeButton("再看看", null)
                    .setPositiveButton("发送申请", (dialog, which) -> {
                        if (generation != epoch) return;
                        load(button, () -> activity.api.post("/v1/friend-requests",
                                new JSONObject().put("userId", merchantId)), ignored -> {
                            button.setText("待商家通过 · 查看进度");
                            activity.toast("已发送联系申请");
                        });
                    }).show();
        });
    }

    /**
     * Builds the zero-cost booking form. The chosen time, an optional pet and a remark are
     * collected, then a confirmation dialog submits one order. A listing that is no longer
     * bookable redirects to its detail page.
     */
    private void booking(JSONObject selected) {
        if (!bookable(selected)) { details(selected); return; }
        heading("booking", "预约服务");
        note(field(selected, "name", "服务"));
        note("此次是零元内测预约，不收取费用。");
        // One-element array so the picker callbacks can store the chosen instant in a local that
        // stays effectively final.
        Instant[] chosen = new Instant[1];
        Button pickTime = activity.button("选择预约日期和时间（北京时间）", () -> {});
        activity.body().addView(pickTime);
        pickTime.setOnClickListener(v -> {
            ZonedDateTime now = ZonedDateTime.now(JINAN);
            // The date picker uses zero-based months, so the initial month is `getMonthValue() -
            // 1` and the chosen month is turned back with `month + 1`. The chosen wall-clock time
            // is read as JINAN time and converted to an instant.
            new DatePickerDialog(activity, (dateView, year, month, day) ->
                    new TimePickerDialog(activity, (timeView, hour, minute) -> {
                        Instant picked = LocalDateTime.of(year, month + 1, day, hour, minute)
                                .atZone(JINAN).toInstant();
                        // Rejects times that are not in the future at the moment of picking.
                        if (!picked.isAfter(Instant.now())) {
                            activity.toast("请选择将来的预约时间");
                            return;
                        }
                        chosen[0] = picked;
                        pickTime.setText("北京时间　" + DISPLAY.format(picked));
                    }, now.getHour(), now.getMinute(), true).show(),
                    now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth()).show();
        });
        note("预约宠物（选填）");
        Spinner petPicker = new Spinner(activity);
        activity.body().addView(petPicker, new LinearLayout.LayoutParams(-1, activity.dp(52)));
        List<String> petIds = new ArrayList<>();
        // Index 0 holds "" to line up with the "暂不关联宠物" placeholder in the adapter. `petIds` and
        // `petAdapter` are appended together, so a spinner position maps straight to a pet id.
        petIds.add("");
        ArrayAdapter<String> petAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,
                new ArrayList<>(Collections.singletonList("暂不关联宠物")));
        petAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        petPicker.setAdapter(petAdapter);
        load(() -> activity.api.get("/v1/pets"), data -> {
            JSONArray pets = array(data, "pets");
            for (int index = 0; index < pets.length(); index += 1) {
                JSONObject pet = pets.optJSONObject(index);
                String id = value(pet, "id");
                // Pets whose id fails `WireRules.entityId` are skipped in both lists, keeping them
                // aligned.
                if (!WireRules.entityId(id)) continue;
                petIds.add(id);
                petAdapter.add(field(pet, "name", "我的宠物"));
            }
        });
        note("预约备注（选填）");
        EditText noteInput = activity.input("例如需要照顾的事项");
        activity.body().addView(noteInput);
        action("确认预约信息", () -> {
            Instant scheduledAt = chosen[0];
            // Checked again here because a time that was in the future when picked may have passed
            // before confirming.
            if (scheduledAt == null || !scheduledAt.isAfter(Instant.now())) {
                activity.toast("请先选择将来的预约时间");
                return;
            }
            String remark = noteInput.getText().toString().trim();
            int position = petPicker.getSelectedItemPosition();
            // Position 0 (the placeholder) or an out-of-range position means no pet is linked.
            String petId = position > 0 && position < petIds.size()
                    ? petIds.get(position) : "";
            String petLine = petId.isEmpty() ? "" :
                    "\n预约宠物 " + petAdapter.getItem(position);
            String message = field(selected, "name", "服务") +
                    "\n北京时间 " + DISPLAY.format(scheduledAt) +
                    petLine + "\n本次费用 ¥0，不会扣款。";
            new AlertDialog.Builder(activity)
                    .setTitle("提交这个预约？")
                    .setMessage(message)
                    .setNegativeButton("再看看", null)
                    .setPositiveButton("提交零元预约", (dialog, which) -> {
                        String serviceId = value(selected, "id");
                        load(() -> {
                            String userId = activity.api.currentUserId();
                            // `nameUUIDFromBytes` is deterministic. The same environment, user,
                            // service, time and pet always give the same `clientRequestId`, so
                            // submitting the same booking twice sends an identical id. Changing
                            // any part, such as the pet, gives a new id.
                            String requestId = UUID.nameUUIDFromBytes((
                                    "MYG:" + Api.environment().marker +
                                            ":booking:v1:" + userId +
                                            ":" + serviceId + ":" + scheduledAt +
                                            (petId.isEmpty() ? "" : ":" + petId)
                            ).getBytes(StandardCharsets.UTF_8)).toString();
                            JSONObject body = new JSONObject()
                                    .put("serviceId", serviceId)
                                    .put("scheduledAt", scheduledAt.toString())
                                    .put("platform", "android")
                                    .put("amount", 0)
                                    .put("betaTestBooking", true)
                                    .put("clientRequestId", requestId)
                                    .put("note", remark);
                            if (!petId.isEmpty()) body.put("petId", petId);
                            return activity.api.post("/v1/orders", body);
                        }, ignored -> {
                            activity.toast("预约已提交");
                            // After a successful submission the user is taken to the orders list,
                            // where the new booking shows up.
                            orders();
                        });
                    }).show();
        });
        action("返回服务详情", () -> details(selected));
    }

    /**
     * Maps raw order status codes, including several aliases for the same state, to display text.
     * Any unknown code shows a generic in-progress label.
     */
    private static String status(String value) {
        switch (value) {
            case "waiting_payment": case "pending_payment":
            case "awaiting_payment": case "created": return "待付款";
            case "pending_acceptance": case "paid": return "等待商家接单";
            case "accepted": return "商家已接单";
            case "in_service": case "in_progress": return "服务中";
            case "waiting_confirmation": return "待你确认完成";
            case "completed": return "已完成";
            case "canceled": case "cancelled": return "已取消";
            case "refunding": return "退款处理中";
            case "refunded": return "已退款";
            case "disputed": return "争议处理中";
            case "waiting_service": return "待服务";
            default: return "订单处理中";
        }
    }

    /**
     * Shows all of the user's orders as a buyer.
     */
    void orders() {
        orders("");
    }

    /**
     * Shows only the order whose id equals `id`, ignoring case.
     */
    void openOrder(String id) {
        orders(id);
    }

    /**
     * An empty `targetId` lists every buyer order. A non-empty one keeps only the matching order
     * and changes the title and the back action. Orders whose role is not "buyer" are always
     * skipped.
     */
    private void orders(String targetId) {
        heading("orders", targetId.isEmpty() ? "我的服务订单" : "服务订单详情");
        if (targetId.isEmpty()) action("返回同城服务", this::list);
        else action("查看全部服务订单", this::orders);
        action("我的投诉进度", this::complaints);
        TextView status = activity.label("正在查询订单…", 16);
        activity.body().addView(status);
        action("刷新订单", () -> orders(targetId));
        load(() -> activity.api.get("/v1/orders"), value -> {
            activity.body().removeView(status);
            JSONArray orders = array(value, "orders");
            int count = 0;
            for (int index = 0; index < orders.length(); index += 1) {
                JSONObject order = orders.optJSONObject(index);
                if (order == null || !"buyer".equals(value(order, "role")) ||
                        (!targetId.isEmpty() && !targetId.equalsIgnoreCase(value(order, "id")))) continue;
                count += 1;
                TextView title = activity.label(field(order, "serviceName", "服务订单"), 21);
                title.setPadding(0, activity.dp(16), 0, activity.dp(3));
                activity.body().addView(title);
                String rawStatus = value(order, "status");
                note(status(rawStatus) + (order.optBoolean("isTestBooking") ? " · 零元内测预约" : ""));
                String pet = value(order, "petName");
                if (!pet.isEmpty()) note("预约宠物：" + pet);
                String scheduledAt = value(order, "scheduledAt");
                if (!scheduledAt.isEmpty()) {
                    try {
                        note("北京时间 " + DISPLAY.format(Instant.parse(scheduledAt)));
                    } catch (Exception ignored) {
                    }
                }
                if (!value(order, "number").isEmpty())
                    note("订单号：" + value(order, "number"));
                // Collects photo keys from each evidence entry under both camelCase and snake_case
                // names, in array and single-key forms. The `LinkedHashSet` drops repeated keys
                // but keeps first-seen order: entries listing "a","b" and then "b" show two
                // photos, numbered 1 and 2.
                JSONArray evidence = order.optJSONArray("evidence");
                if (evidence != null && evidence.length() > 0) {
                    LinkedHashSet<String> proofKeys = new LinkedHashSet<>();
                    for (int shot = 0; shot < evidence.length(); shot += 1) {
                        JSONObject proof = evidence.optJSONObject(shot);
                        if (proof == null) continue;
                        JSONArray objectKeys = proof.optJSONArray("objectKeys");
                        if (objectKeys == null) objectKeys = proof.optJSONArray("object_keys");
                        if (objectKeys != null)
                            for (int keyIndex = 0; keyIndex < objectKeys.length(); keyIndex += 1) {
                                String key = objectKeys.optString(keyIndex, "").trim();
                                if (!key.isEmpty()) proofKeys.add(key);
                            }
                        String single = value(proof, "objectKey");
                        if (single.isEmpty()) single = value(proof, "object_key");
                        if (!single.isEmpty()) proofKeys.add(single);
                    }
                    if (!proofKeys.isEmpty()) {
                        note("商家履约照片（" + proofKeys.size() + " 张）：");
                        int proofIndex = 1;
                        for (String proofKey : proofKeys)
                            activity.screens.thumbnail(activity.body(), proofKey,
                                    "履约照片" + proofIndex++);
                    }
                }
                // Cancel is offered for `waiting_payment` orders, and for `waiting_service` orders
                // only when they are test bookings. Other statuses get no cancel button.
                String cancelLabel = "";
                if ("waiting_payment".equals(rawStatus)) cancelLabel = "取消订单";
                else if ("waiting_service".equals(rawStatus) && order.optBoolean("isTestBooking"))
                    cancelLabel = "取消内测预约";
                if (!cancelLabel.isEmpty() && WireRules.entityId(value(order, "id"))) {
                    Button cancel = activity.button(cancelLabel, () -> {});
                    // This copy is needed because cancelLabel is reassigned above, so the lambda cannot
                    // capture it.
                    String cancelText = cancelLabel;
                    cancel.setOnClickListener(v -> cancelOrder(cancel, order, cancelText));
                    activity.body().addView(cancel);
                }
                // Confirming completion goes through a dialog, then reloads the list so the new
                // status and the review action appear.
                if ("waiting_confirmation".equals(rawStatus))
                    action("确认服务完成", () -> new AlertDialog.Builder(activity)
                            .setTitle("服务已经完成？")
                            .setMessage("请在实际核对服务后确认。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确认完成", (dialog, which) -> load(
                                    () -> activity.api.post("/v1/orders/" + value(order, "id") + "/confirm", new JSONObject()),
                                    ignored -> {
                                        activity.toast("已确认服务完成");
                                        orders();
                                    })).show());
                if ("completed".equals(rawStatus) && !order.optBoolean("reviewSubmitted"))
                    action("评价服务", () -> review(order));
                // Complaints require a valid order id and are not offered for cancelled orders
                // under either spelling.
                if (WireRules.entityId(value(order, "id"))
                        && !"cancelled".equals(rawStatus)
                        && !"canceled".equals(rawStatus))
                    action("发起服务投诉", () -> complaintForm(order));
            }
            if (count == 0)
                note(targetId.isEmpty()
                        ? "你还没有服务订单。预约后可在这里查看进展。"
                        : "该订单当前无法查看。");
        });
    }

    /**
     * Complaint form for one order, with an optional evidence photo. `requestId` is kept across
     * retries so repeated submissions of the same complaint share one `clientRequestId`. It is
     * replaced only when the user chooses, after a conflict, to file a new complaint.
     */
    private void complaintForm(JSONObject order) {
        String orderId = value(order, "id");
        String targetName = field(order, "serviceName", "服务订单");
        heading("complaint-form", "发起服务投诉");
        note("关联订单：" + targetName +
                (value(order, "number").isEmpty() ? "" : " · " + value(order, "number")));
        String[] reasons = {
                "服务未按约履约", "沟通态度问题", "费用或描述不符",
                "宠物安全与照护问题", "其他问题"
        };
        Spinner reasonPicker = new Spinner(activity);
        ArrayAdapter<String> reasonAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, reasons);
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonPicker.setAdapter(reasonAdapter);
        activity.body().addView(reasonPicker, new LinearLayout.LayoutParams(-1, activity.dp(52)));
        note("详细说明");
        EditText detailInput = activity.input("请描述具体情况，平台客服将核实处理");
        activity.body().addView(detailInput);
        // Every async callback below, including the photo picker, checks this generation and
        // ignores results once the user has left the form.
        int generation = epoch;
        Uri[] selectedUri = {null};
        String[] uploadedKey = {null};
        Button[] photoAction = new Button[1];
        photoAction[0] = activity.button("添加凭证照片（选填）", () ->
                activity.screens.pickPhotoFor(uri -> {
                    if (generation != epoch) return;
                    selectedUri[0] = uri;
                    // Choosing a different photo clears the cached upload key, so the next submit
                    // uploads the new image instead of reusing the old key.
                    uploadedKey[0] = null;
                    photoAction[0].setText("已选凭证照片 · 点击更换");
                }));
        activity.body().addView(photoAction[0]);
        String[] requestId = {UUID.randomUUID().toString()};
        Button[] submitAction = new Button[1];
        submitAction[0] = activity.button("提交投诉", () -> {
            String detail = detailInput.getText().toString().trim();
            if (detail.isEmpty()) {
                activity.toast("请填写投诉详细说明");
                return;
            }
            // `getSelectedItemPosition` can return -1 when nothing is selected, and `max` turns
            // that into the first reason.
            String reason = reasons[Math.max(0, reasonPicker.getSelectedItemPosition())];
            Uri image = selectedUri[0];
            String request = requestId[0];
            String uid;
            try {
                uid = activity.api.currentUserId();
            } catch (IOException error) {
                activity.runApi(() -> { throw error; }, ignored -> {});
                return;
            }
            // Both buttons stay disabled during the request so the photo cannot change and a
            // second submit cannot start mid-upload.
            submitAction[0].setEnabled(false);
            photoAction[0].setEnabled(false);
            activity.runApi(() -> {
                try {
                    return activity.api.withUser(uid, () -> {
                        JSONArray keys = new JSONArray();
                        if (image != null) {
                            // The upload is reused when a previous attempt uploaded the image but
                            // the complaint post failed, so a retry does not upload again.
                            if (uploadedKey[0] == null)
                                try (IslandMedia.Item item = IslandMedia.prepare(activity, image, false)) {
                                    uploadedKey[0] = IslandMedia.upload(activity.api, item, "post");
                                }
                            keys.put(uploadedKey[0]);
                        }
                        return activity.api.post("/v1/complaints", new JSONObject()
                                .put("targetType", "order").put("targetId", orderId)
                                .put("targetName", targetName).put("orderId", orderId)
                                .put("reason", reason).put("detail", detail)
                                .put("evidenceObjectKeys", keys)
                                .put("clientRequestId", request));
                    });
                } catch (Api.Failure error) {
                    // Only a 409 with code `idempotency_key_conflict` is converted, into a marker
                    // object the success callback recognizes. Every other failure is rethrown to
                    // `runApi`.
                    if (error.status != 409 ||
                            !"idempotency_key_conflict".equals(error.code)) throw error;
                    return new JSONObject().put("_complaintRequestConflict", true);
                } finally {
                    // Re-enabling is skipped when the form is gone or the activity is destroyed,
                    // because the buttons then belong to discarded views.
                    activity.runOnUiThread(() -> {
                        if (generation == epoch && !activity.isDestroyed()) {
                            submitAction[0].setEnabled(true);
                            photoAction[0].setEnabled(true);
                        }
                    });
                }
            }, value -> {
                if (generation != epoch) return;
                if (value.optBoolean("_complaintRequestConflict")) {
                    new AlertDialog.Builder(activity)
                            .setTitle("原投诉工单已提交")
                            .setMessage("可查看原工单，或使用现在填写的内容新建投诉。")
                            .setPositiveButton("查看原工单", (dialog, which) -> {
                                if (generation == epoch) openComplaintByRequest(request);
                            })
                            .setNeutralButton("作为新投诉提交", (dialog, which) -> {
                                if (generation != epoch) return;
                                // A fresh id makes the next submission a separate complaint
                                // instead of colliding with the one already stored.
                                requestId[0] = UUID.randomUUID().toString();
                                activity.toast("可再次点击提交新投诉");
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    return;
                }
                activity.toast("投诉已提交，平台将尽快核实处理");
                JSONObject complaint = value.optJSONObject("complaint");
                // Opens the returned complaint when the server includes it, and falls back to the
                // full list otherwise.
                if (complaint == null) complaints();
                else complaintDetail(complaint);
            });
        });
        activity.body().addView(submitAction[0]);
        action("返回服务订单", this::orders);
    }

    private void openComplaintByRequest(String requestId) {
        heading("complaint-detail", "原投诉工单详情");
        TextView status = activity.label("正在查找原工单…", 16);
        activity.body().addView(status);
        // The request id is URL-encoded before being appended as a path segment.
        load(() -> activity.api.get("/v1/complaints/by-request/" +
                Uri.encode(requestId)), value -> {
            activity.body().removeView(status);
            JSONObject complaint = value.optJSONObject("complaint");
            if (complaint == null) {
                note("未找到对应工单。");
                action("查看全部投诉", this::complaints);
                return;
            }
            complaintDetail(complaint);
        });
    }

    /**
     * Entry point that finds a complaint by id, ignoring case, in the full complaint list. If no
     * entry matches, the loading label is replaced with a not-available message.
     */
    void openComplaint(String id) {
        heading("complaint-detail", "投诉工单详情");
        action("查看全部投诉", this::complaints);
        TextView status = activity.label("正在查找投诉工单…", 16);
        activity.body().addView(status);
        load(() -> activity.api.get("/v1/complaints"), value -> {
            JSONArray complaints = array(value, "complaints");
            for (int index = 0; index < complaints.length(); index += 1) {
                JSONObject complaint = complaints.optJSONObject(index);
                if (id.equalsIgnoreCase(value(complaint, "id"))) {
                    complaintDetail(complaint);
                    return;
                }
            }
            status.setText("该投诉工单当前无法查看。");
        });
    }

    /**
     * Renders one complaint from already-loaded data, without a request. Unknown status codes
     * display as submitted. Name and reference fields are read in snake_case first, then
     * camelCase.
     */
    private void complaintDetail(JSONObject complaint) {
        heading("complaint-detail", "投诉工单详情");
        String rawStatus = value(complaint, "status");
        String label = "resolved".equals(rawStatus) ? "已解决"
                : "rejected".equals(rawStatus) ? "已驳回"
                : "reviewing".equals(rawStatus) ? "审核处理中"
                : "waiting_response".equals(rawStatus) ? "待回复" : "已提交";
        String target = value(complaint, "target_name");
        if (target.isEmpty()) target = field(complaint, "targetName", "服务投诉");
        String reference = value(complaint, "reference_number");
        if (reference.isEmpty()) reference = value(complaint, "referenceNumber");
        TextView title = activity.label(target + " · " + label, 21);
        title.setPadding(0, activity.dp(10), 0, activity.dp(4));
        activity.body().addView(title);
        if (!reference.isEmpty()) note("工单号：" + reference);
        if (!value(complaint, "reason").isEmpty()) note("投诉原因：" + value(complaint, "reason"));
        if (!value(complaint, "detail").isEmpty()) note("详细说明：" + value(complaint, "detail"));
        if (!value(complaint, "resolution").isEmpty()) note("处理结论：" + value(complaint, "resolution"));
        action("查看全部投诉", this::complaints);
        action("返回服务订单", this::orders);
    }

    /**
     * Lists all complaints with the same status mapping and field fallbacks as `complaintDetail`.
     * Each entry links to its detail view using the object already in hand.
     */
    private void complaints() {
        heading("complaints", "我的投诉进度");
        action("返回服务订单", this::orders);
        TextView status = activity.label("正在加载投诉记录…", 16);
        activity.body().addView(status);
        load(() -> activity.api.get("/v1/complaints"), value -> {
            activity.body().removeView(status);
            JSONArray complaints = array(value, "complaints");
            if (complaints.length() == 0) {
                note("暂无服务投诉记录。可在「我的服务订单」中针对具体订单发起投诉。");
                return;
            }
            for (int index = 0; index < complaints.length(); index += 1) {
                JSONObject complaint = complaints.optJSONObject(index);
                if (complaint == null) continue;
                String rawStatus = value(complaint, "status");
                String label = "resolved".equals(rawStatus) ? "已解决"
                        : "rejected".equals(rawStatus) ? "已驳回"
                        : "reviewing".equals(rawStatus) ? "审核处理中"
                        : "waiting_response".equals(rawStatus) ? "待回复" : "已提交";
                String target = value(complaint, "target_name");
                if (target.isEmpty()) target = field(complaint, "targetName", "服务投诉");
                String reference = value(complaint, "reference_number");
                if (reference.isEmpty()) reference = value(complaint, "referenceNumber");
                TextView title = activity.label(target + " · " + label, 19);
                title.setPadding(0, activity.dp(14), 0, activity.dp(2));
                activity.body().addView(title);
                if (!reference.isEmpty()) note("工单号：" + reference);
                if (!value(complaint, "reason").isEmpty())
                    note("原因：" + value(complaint, "reason"));
                if (!value(complaint, "resolution").isEmpty())
                    note("处理结论：" + value(complaint, "resolution"));
                action("查看工单详情", () -> complaintDetail(complaint));
            }
        });
    }

    /**
     * Asks for confirmation, then posts the cancel request with `action` disabled during it.
     * `generation` skips the post if the screen changed while the dialog was open.
     */
    private void cancelOrder(Button action, JSONObject order, String text) {
        int generation = epoch;
        String id = value(order, "id");
        new AlertDialog.Builder(activity)
                .setTitle(text + "？")
                .setMessage(field(order, "serviceName", "服务订单") +
                        "\n取消后，商家也会收到状态更新。")
                .setNegativeButton("保留", null)
                .setPositiveButton("确认取消", (dialog, which) -> {
                    if (generation != epoch) return;
                    load(action, () -> activity.api.post("/v1/orders/" + id + "/cancel",
                            new JSONObject()), value -> {
                        // The success toast appears only when the reply carries the same order
                        // with status `cancelled`. The order list is reloaded either way.
                        JSONObject updated = value.optJSONObject("order");
                        if (id.equals(value(updated, "id")) &&
                                "cancelled".equals(value(updated, "status")))
                            activity.toast("已取消");
                        orders();
                    });
                }).show();
    }

    /**
     * Review dialog with four required star ratings and optional text. Each rating is sent as a
     * separate score field, keyed by position in `dimensions`.
     */
    private void review(JSONObject order) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(22), activity.dp(8), activity.dp(22), 0);
        String[] dimensions = {"整体评分", "服务质量", "服务环境", "响应速度"};
        RatingBar[] bars = new RatingBar[dimensions.length];
        for (int index = 0; index < dimensions.length; index += 1) {
            box.addView(activity.label(dimensions[index], 15));
            RatingBar bar = new RatingBar(activity);
            // A step of 1 keeps ratings whole, so the int cast below loses nothing. Starting at 0
            // forces an explicit choice.
            bar.setNumStars(5); bar.setStepSize(1); bar.setRating(0);
            bar.setContentDescription(dimensions[index]);
            box.addView(bar, new LinearLayout.LayoutParams(
                    -2, -2));
            bars[index] = bar;
        }
        box.addView(activity.label("评价内容（选填）", 15));
        EditText text = activity.input("分享这次体验");
        box.addView(text);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        // The positive button gets a null listener here and is wired in the show listener. A
        // listener set through the builder would dismiss the dialog even when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("评价服务")
                .setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交评价", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    int[] scores = new int[dimensions.length];
                    for (int index = 0; index < bars.length; index += 1) {
                        scores[index] = (int) bars[index].getRating();
                        // The first dimension left at 0 stars is named in a toast, and the dialog
                        // stays open.
                        if (scores[index] < 1) {
                            activity.toast("请为" + dimensions[index] + "选择星级");
                            return;
                        }
                    }
                    String comment = text.getText().toString().trim();
                    // The dialog is dismissed before posting, and a successful post reloads the
                    // orders so the review action disappears once `reviewSubmitted` is set.
                    dialog.dismiss();
                    load(() -> activity.api.post("/v1/services/" + value(order, "serviceId") + "/reviews",
                            new JSONObject().put("orderId", value(order, "id"))
                                    .put("overallScore", scores[0])
                                    .put("serviceScore", scores[1])
                                    .put("environmentScore", scores[2])
                                    .put("responseScore", scores[3])
                                    .put("text", comment).put("tags", new JSONArray())),
                            ignored -> {
                                activity.toast("评价已提交");
                                orders();
                            });
                }));
        dialog.show();
    }
}
