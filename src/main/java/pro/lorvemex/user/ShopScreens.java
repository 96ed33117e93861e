/*
 * Runs the shop part of the app inside the activity's shared body layout: a product catalog with
 * category chips and search, product details, a cart, checkout, shipping-address management and
 * product orders. Each screen method clears the body, records the current screen and bumps a
 * generation counter, then fetches JSON through load(), which drops any reply that arrives after
 * another screen has replaced it. Cart writes go through changeCart(), which lets only one write
 * run at a time and reloads the cart afterwards. back() uses the recorded screen to pick the
 * previous one, and addressReturn decides where address management goes back to.
 */
package pro.lorvemex.user;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShopScreens {
    private static final boolean CHECKOUT_WRITES_VERIFIED = false;
    /**
     * Chip order on the catalog; the first entry is the default selection and matches every
     * product in matchesCategory.
     */
    private static final String[] CATEGORIES = {"精选", "猫粮", "狗粮", "零食", "玩具", "清洁", "智能", "出行"};
    private final MainActivity activity;
    /**
     * The screen now on show, read by back() to choose where the back press leads.
     */
    private Screen screen = Screen.CATALOG;
    /**
     * Where address management goes back to: the catalog or a rebuilt checkout, depending on where
     * it was opened from.
     */
    private Runnable addressReturn;
    /**
     * Bumped on every screen change and on clear(); load() and changeCart() capture it and run
     * their success callback only if it is unchanged when the reply arrives.
     */
    private int generation;
    /**
     * True while a cart write is in flight; changeCart() ignores new writes until it is cleared on
     * the UI thread.
     */
    private boolean cartWrite;
    private String selectedCategory = "精选";
    private String searchQuery = "";
    /**
     * Last product list fetched, kept across screen changes so going back to the catalog can draw
     * the grid before the refetch finishes.
     */
    private JSONArray catalogProducts = new JSONArray();
    /**
     * Container for the product grid; renderCatalogGrid() does nothing while it is null.
     */
    private LinearLayout gridHost;

    private enum Screen {
        CATALOG,
        PRODUCT,
        CART,
        ORDERS,
        ORDER,
        CHECKOUT,
        ADDRESSES,
        ADDRESS_FORM
    }

    ShopScreens(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Resets all shop state to the catalog defaults, and bumps the generation so any request still
     * in flight drops its result.
     */
    void clear() {
        generation++;
        screen = Screen.CATALOG;
        addressReturn = null;
        selectedCategory = "精选";
        searchQuery = "";
        catalogProducts = new JSONArray();
        gridHost = null;
    }

    /**
     * Returns true when the press was handled inside the shop. It returns false only on the
     * catalog, so the caller can handle it there.
     */
    boolean back() {
        switch (screen) {
            case PRODUCT:
            case CART:
            case ORDERS:
                show();
                return true;
            case ORDER:
                orders();
                return true;
            case CHECKOUT:
                cart();
                return true;
            case ADDRESSES:
                // Address management returns to whatever screen opened it; with nothing stored,
                // the press is still reported as handled.
                if (addressReturn != null) addressReturn.run();
                return true;
            case ADDRESS_FORM:
                addresses(addressReturn);
                return true;
            case CATALOG:
            default:
                return false;
        }
    }

    /**
     * Builds the catalog: search bar, banner, shortcut buttons, category chips and the grid host.
     * Cached products are drawn at once; otherwise a loading line is shown. The product list is
     * then always refetched.
     */
    void show() {
        generation++;
        screen = Screen.CATALOG;
        activity.body().removeAllViews();

        activity.body().addView(CreamUi.searchBar(activity, "搜索宠物食品和用品",
                searchQuery, query -> {
                    searchQuery = query;
                    // Searching redraws only the grid, keeping the rest of the screen and its
                    // scroll state; a category chip rebuilds the whole screen instead.
                    renderCatalogGrid();
                }));

        LinearLayout banner = CreamUi.bannerCard(activity,
                "岛主严选好物",
                "平台自营 · 认证商家 · 安心售后",
                "查看我的商品订单 ›",
                activity.theme.brandDeep,
                activity.theme.brandSoft,
                R.drawable.art_shop, 96, this::orders);
        activity.body().addView(banner, CreamUi.lp(-1, -2, activity.dp(14)));

        LinearLayout actions = CreamUi.row(activity);
        Button cart = CreamUi.softButton(activity, "购物车", this::cart);
        Button myOrders = CreamUi.softButton(activity, "我的商品订单", this::orders);
        Button address = CreamUi.softButton(activity, "收货地址管理",
                () -> addresses(this::show));
        LinearLayout.LayoutParams lpCart = new LinearLayout.LayoutParams(0, -2, 1);
        lpCart.setMarginEnd(activity.dp(8));
        LinearLayout.LayoutParams lpOrders = new LinearLayout.LayoutParams(0, -2, 1);
        lpOrders.setMarginEnd(activity.dp(8));
        actions.addView(cart, lpCart);
        actions.addView(myOrders, lpOrders);
        actions.addView(address, new LinearLayout.LayoutParams(0, -2, 1));
        activity.body().addView(actions, CreamUi.lp(-1, -2, activity.dp(12)));

        HorizontalScrollView chipScroll = new HorizontalScrollView(activity);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = CreamUi.row(activity);
        for (String category : CATEGORIES) {
            Button chip = CreamUi.capsuleChip(activity, category,
                    category.equals(selectedCategory), () -> {
                        selectedCategory = category;
                        // A category change rebuilds the entire catalog and triggers a refetch, so
                        // the chips' selected state is redrawn from selectedCategory.
                        show();
                    });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(activity.dp(8));
            chipRow.addView(chip, lp);
        }
        chipScroll.addView(chipRow);
        activity.body().addView(chipScroll, CreamUi.lp(-1, -2, activity.dp(14)));

        String sectionTitle = "精选".equals(selectedCategory) ? "岛主严选" : selectedCategory;
        activity.body().addView(CreamUi.sectionHeader(activity, sectionTitle, "",
                        "刷新商品", this::show),
                CreamUi.lp(-1, -2, activity.dp(14)));

        gridHost = CreamUi.column(activity);
        activity.body().addView(gridHost, CreamUi.lp(-1, -2, activity.dp(8)));
        if (catalogProducts.length() > 0) {
            renderCatalogGrid();
        } else {
            gridHost.addView(CreamUi.text(activity, "正在加载商品…", 14,
                    activity.theme.muted, false));
        }

        // The fetched list replaces the cache even if the user has moved on. It is drawn only
        // while the catalog is still showing, and load() also drops the reply if the generation
        // has changed.
        load(() -> activity.api.get("/v1/products"), data -> {
            catalogProducts = items(data, "products");
            if (screen == Screen.CATALOG) renderCatalogGrid();
        });
    }

    /**
     * Keyword match on name, brand and category joined with spaces, checked with plain substring
     * tests. Each category accepts one or two keywords, so a product can fall under several
     * categories. An unknown category matches everything.
     */
    private boolean matchesCategory(JSONObject product) {
        if ("精选".equals(selectedCategory)) return true;
        String text = field(product, "name", "") + " "
                + value(product, "brand") + " "
                + value(product, "category");
        switch (selectedCategory) {
            case "猫粮": return text.contains("猫粮");
            case "狗粮": return text.contains("狗粮");
            case "零食": return text.contains("冻干") || text.contains("零食");
            case "玩具": return text.contains("玩具") || text.contains("磨牙");
            case "清洁": return text.contains("猫砂") || text.contains("清洁");
            case "智能": return text.contains("智能") || text.contains("饮水机");
            case "出行": return text.contains("背包") || text.contains("随行");
            default: return true;
        }
    }

    /**
     * Filters the cached products and lays them out two per row. A product is kept only if it is
     * active, has an id that WireRules.entityId accepts, fits the category, and, when a query is
     * set, contains the lower-cased query in its name or brand.
     */
    private void renderCatalogGrid() {
        LinearLayout host = gridHost;
        if (host == null) return;
        host.removeAllViews();
        // A null query is treated as empty. Otherwise it is trimmed and lower-cased with
        // Locale.ROOT so matching does not depend on the device language.
        String query = searchQuery == null ? "" : searchQuery.trim()
                .toLowerCase(Locale.ROOT);
        List<JSONObject> visible = new ArrayList<>();
        for (int i = 0; i < catalogProducts.length(); i++) {
            JSONObject product = catalogProducts.optJSONObject(i);
            String id = value(product, "id");
            if (!active(product) || !WireRules.entityId(id)) continue;
            if (!matchesCategory(product)) continue;
            if (!query.isEmpty()) {
                String hay = (field(product, "name", "") + " " + value(product, "brand"))
                        .toLowerCase(Locale.ROOT);
                if (!hay.contains(query)) continue;
            }
            visible.add(product);
        }
        // With nothing to show, an empty-state card replaces the grid so the section is never left
        // blank.
        if (visible.isEmpty()) {
            LinearLayout empty = CreamUi.card(activity, 20);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.addView(CreamUi.art(activity, R.drawable.art_shop, 74));
            TextView text = CreamUi.text(activity, "目前没有匹配的上架商品。", 14,
                    activity.theme.muted, false);
            text.setPadding(0, activity.dp(8), 0, 0);
            empty.addView(text);
            host.addView(empty, CreamUi.lp(-1, -2, activity.dp(8)));
            return;
        }
        // Steps two products at a time. For example, 5 visible products give rows (0,1), (2,3) and
        // (4 plus a blank View). The blank keeps the last card at half width, since both columns
        // use weight 1.
        for (int i = 0; i < visible.size(); i += 2) {
            LinearLayout row = CreamUi.row(activity);
            row.setGravity(Gravity.TOP);
            for (int column = 0; column < 2; column++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                // Only the left cell gets an end margin, which leaves a gap between the two
                // columns but none at the right edge.
                if (column == 0) lp.setMarginEnd(activity.dp(10));
                int index = i + column;
                if (index < visible.size()) {
                    row.addView(productCard(visible.get(index)), lp);
                } else {
                    row.addView(new View(activity), lp);
                }
            }
            host.addView(row, CreamUi.lp(-1, -2, activity.dp(10)));
        }
    }

    /**
     * Builds one grid tile. The cover image is used when a coverObjectKey is present; otherwise a
     * fixed-height placeholder keeps the tiles aligned. Both the tile and its button open the
     * product screen for the captured id.
     */
    private LinearLayout productCard(JSONObject product) {
        final String id = value(product, "id");
        String name = field(product, "name", "商品");

        LinearLayout tile = CreamUi.card(activity, 12);

        String coverKey = value(product, "coverObjectKey");
        if (!coverKey.isEmpty()) {
            activity.screens.thumbnail(tile, coverKey, name + "封面");
        } else {
            LinearLayout artPad = CreamUi.column(activity);
            artPad.setGravity(Gravity.CENTER);
            artPad.setBackground(CreamTheme.rounded(activity.theme.surfaceSoft, activity.dp(16)));
            artPad.setPadding(activity.dp(12), activity.dp(18), activity.dp(12), activity.dp(18));
            artPad.addView(CreamUi.art(activity, R.drawable.art_shop, 64));
            tile.addView(artPad, new LinearLayout.LayoutParams(-1, activity.dp(116)));
        }

        TextView title = CreamUi.text(activity, name, 15, activity.theme.text, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, activity.dp(10), 0, activity.dp(4));
        tile.addView(title);

        String brand = value(product, "brand");
        // If there is no brand, the stock count takes its place so the subtitle line is never
        // empty.
        String subtitle = brand.isEmpty() ? "库存 " + product.optInt("stock") : brand;
        tile.addView(CreamUi.text(activity, subtitle, 11, activity.theme.muted, false));

        LinearLayout priceRow = CreamUi.row(activity);
        priceRow.setPadding(0, activity.dp(8), 0, 0);
        TextView priceText = CreamUi.text(activity, price(product, "price"), 16,
                activity.theme.brandDeep, true);
        priceRow.addView(priceText, CreamUi.weight(1, -2));
        Button view = CreamUi.capsuleChip(activity, "查看", true, () -> product(id));
        view.setContentDescription("查看" + name);
        priceRow.addView(view);
        tile.addView(priceRow);

        tile.setOnClickListener(v -> product(id));
        return tile;
    }

    /**
     * Loads one product by id. It is shown only if the reply carries the same id and an active
     * status; otherwise the loading line is replaced by an unavailable notice.
     */
    private void product(String id) {
        heading(Screen.PRODUCT, "商品详情");
        button("返回商城", this::show);
        TextView status = text("正在加载商品详情…", 16);
        button("刷新商品详情", () -> product(id));
        load(() -> activity.api.get("/v1/products/" + id), data -> {
            JSONObject product = data.optJSONObject("product");
            if (!id.equals(value(product, "id")) || !active(product)) {
                status.setText("此商品当前未上架。");
                return;
            }
            activity.body().removeView(status);
            String name = field(product, "name", "商品");
            text(name, 26);
            text(summary(product), 16);

            String cover = value(product, "coverObjectKey");
            // The LinkedHashSet puts the cover first and drops duplicate keys while keeping
            // gallery order. For example, cover A with gallery [A, B] shows A and then B.
            LinkedHashSet<String> photos = new LinkedHashSet<>();
            if (!cover.isEmpty()) photos.add(cover);
            JSONArray galleryKeys = product.optJSONArray("galleryObjectKeys");
            // Gallery keys come from galleryObjectKeys, or from imageObjectKeys when the first key
            // is absent. Blank entries are skipped after trimming.
            if (galleryKeys == null) {
                galleryKeys = product.optJSONArray("imageObjectKeys");
            }
            if (galleryKeys != null) {
                for (int i = 0; i < galleryKeys.length(); i++) {
                    String key = galleryKeys.optString(i, "").trim();
                    if (!key.isEmpty()) photos.add(key);
                }
            }
            int index = 1;
            for (String key : photos) {
                activity.screens.thumbnail(activity.body(), key,
                        name + "商品照片" + index);
                index++;
            }

            text(value(product, "description"), 17);
            // The stock read here is passed to addToCart, which uses it as the cap. The add button
            // appears only when stock is positive.
            int stock = product.optInt("stock");
            if (stock > 0) {
                button("加入购物车", () -> addToCart(id, stock));
            }
            button("前往购物车", this::cart);
        });
    }

    /**
     * Draws every cart line with a product object and sorts the lines into buyable and blocked
     * ones. The checkout button appears only when at least one line is selected and no selected
     * line is blocked.
     */
    private void cart() {
        heading(Screen.CART, "购物车");
        button("返回商城", this::show);
        TextView status = text("正在加载购物车…", 16);
        button("刷新购物车", this::cart);
        load(() -> activity.api.get("/v1/cart"), data -> {
            JSONArray cartItems = items(data, "items");
            JSONArray checkout = new JSONArray();
            boolean shown = false;
            boolean blocked = false;
            for (int i = 0; i < cartItems.length(); i++) {
                JSONObject item = cartItems.optJSONObject(i);
                JSONObject product = item == null ? null : item.optJSONObject("product");
                if (product == null) continue;
                String productName = field(product, "name", "商品");
                String productId = value(product, "id");
                int quantity = item.optInt("quantity");
                int stock = product.optInt("stock");
                // Quantities are capped at 99 or the stock, whichever is lower. For example, stock
                // 150 gives cap 99, so a quantity of 100 is not available; stock 3 with quantity 4
                // is also not available.
                int cap = Math.min(stock, 99);
                boolean selected = item.optBoolean("selected");
                boolean available = active(product) && quantity > 0 && quantity <= cap;
                text(productName, 22);
                text(summary(product), 16);
                text("数量：" + quantity, 16);
                if (!active(product)) text("商品已下架。", 16);
                else if (!available) text("库存变化，请调整购买数量。", 16);
                // Lines whose product id WireRules.entityId rejects are still listed, but get no
                // controls and never reach checkout.
                if (WireRules.entityId(productId)) {
                    // Only selected lines count toward checkout. A selected but unavailable line
                    // blocks checkout for the whole cart rather than being left out quietly.
                    if (selected) {
                        if (available) checkout.put(item);
                        else blocked = true;
                    }
                    cartControls(productId, productName, quantity, cap, selected, active(product));
                }
                shown = true;
            }
            // The loading line is removed only if a line was drawn; otherwise it turns into the
            // empty-cart notice.
            if (shown) activity.body().removeView(status);
            else status.setText("购物车还没有商品。");
            if (blocked) text("请调整已选商品的数量，或移除不可购买的商品。", 16);
            if (!blocked && checkout.length() > 0) {
                button("查看结算", () -> {
                    // Taps are ignored while a cart write is running, so checkout cannot open on a
                    // list that is about to change.
                    if (!cartWrite) checkout(checkout);
                });
            }
        });
    }

    /**
     * Adds the minus, plus and remove controls for one line, plus a select toggle or a
     * fix-quantity button. Every write sends an absolute quantity based on the value drawn, then
     * reloads the cart.
     */
    private void cartControls(String id, String name, int quantity, int cap,
                              boolean selected, boolean active) {
        LinearLayout controls = new LinearLayout(activity);
        activity.body().addView(controls);
        // Minus and plus appear only for active lines within the cap. Minus is disabled at 1 and
        // plus at the cap; for example, with cap 3 and quantity 3, only minus is enabled.
        if (active && quantity <= cap) {
            cartControl(controls, "减一", "减少" + name + "数量", quantity > 1,
                    () -> changeCart(() -> writeQuantity(id, quantity - 1, selected),
                            this::cart));
            cartControl(controls, "加一", "增加" + name + "数量", quantity < cap,
                    () -> changeCart(() -> writeQuantity(id, quantity + 1, selected),
                            this::cart));
        }
        cartControl(controls, "移除", "从购物车移除" + name, true,
                () -> changeCart(
                        () -> activity.api.delete("/v1/cart", new JSONObject().put("productId", id)),
                        this::cart));
        // Inactive or over-cap lines get no select toggle. An active line over a positive cap
        // instead gets a button that sets the quantity to the cap; for example, quantity 5 with
        // stock 2 is written as 2.
        if (!active || quantity > cap) {
            if (active && cap > 0) {
                button("调整到可购数量",
                        () -> changeCart(() -> writeQuantity(id, cap, selected),
                                this::cart));
            }
            return;
        }
        // A zero or negative quantity also gets no select toggle, since such a line can never be
        // bought.
        if (quantity <= 0) return;
        // Toggling selection rewrites the same quantity with the selected flag flipped.
        button(selected ? "取消选择" : "选择商品",
                () -> changeCart(() -> writeQuantity(id, quantity, !selected),
                        this::cart));
    }

    private void cartControl(LinearLayout parent, String text, String description,
                             boolean enabled, Runnable action) {
        Button control = activity.button(text, action);
        control.setContentDescription(description);
        control.setEnabled(enabled);
        parent.addView(control, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Reads the cart fresh inside the write so the increment starts from the server's current
     * quantity, not from what the screen shows. It then writes quantity+1 and marks the line
     * selected.
     */
    private void addToCart(String id, int stock) {
        changeCart(() -> {
            JSONArray cartItems = items(activity.api.get("/v1/cart"), "items");
            int quantity = 0;
            for (int i = 0; i < cartItems.length(); i++) {
                JSONObject item = cartItems.optJSONObject(i);
                if (item != null && id.equals(value(item.optJSONObject("product"), "id"))) {
                    quantity = item.optInt("quantity");
                    break;
                }
            }
            // Refuses to go past the cap by throwing Api.Failure with 409. For example, stock 3
            // with 3 already in the cart fails, while stock 3 with 2 in the cart writes 3.
            if (quantity >= Math.min(stock, 99)) {
                throw new Api.Failure(409, "insufficient_stock");
            }
            return writeQuantity(id, quantity + 1, true);
        }, () -> activity.toast("已加入购物车"));
    }

    /**
     * A PUT that sets the line's absolute quantity and selection for the product id.
     */
    private JSONObject writeQuantity(String id, int quantity, boolean selected)
            throws Exception {
        return activity.api.put("/v1/cart", new JSONObject()
                .put("productId", id).put("quantity", quantity).put("selected", selected));
    }

    /**
     * Runs a single cart write and then the success action. It returns at once if a write is
     * already in flight, and the success action is skipped if the screen changed meanwhile.
     */
    private void changeCart(Callable<JSONObject> action, Runnable success) {
        if (cartWrite) return;
        String currentUser;
        try {
            currentUser = activity.api.currentUserId();
        } catch (IOException exception) {
            // If the current user id cannot be read, the exception is rethrown inside a callable
            // handed to runApi, so the failure is reported the same way as a failed request.
            activity.runApi(() -> { throw exception; }, data -> {});
            return;
        }
        cartWrite = true;
        int request = generation;
        activity.runApi(() -> {
            try {
                return activity.api.withUser(currentUser, action);
            } finally {
                // Cleared in finally, so a failed write still unlocks the cart. The change is
                // posted with runOnUiThread so the flag is only written from the UI thread.
                activity.runOnUiThread(() -> cartWrite = false);
            }
        }, result -> {
            if (request == generation) success.run();
        });
    }

    /**
     * Shows the selected items with their quantities and prices, then loads the saved addresses
     * into a spinner. Rebuilding checkout from address management reuses the same item list, not a
     * fresh cart.
     */
    private void checkout(JSONArray checkout) {
        heading(Screen.CHECKOUT, "订单结算");
        button("返回购物车", this::cart);
        for (int i = 0; i < checkout.length(); i++) {
            JSONObject item = checkout.optJSONObject(i);
            JSONObject product = item.optJSONObject("product");
            text(field(product, "name", "商品") + " × " + item.optInt("quantity")
                    + " · " + price(product, "price"), 16);
        }
        text("收货地址", 22);
        button("管理收货地址", () -> addresses(() -> checkout(checkout)));
        TextView loading = text("正在加载收货地址…", 16);
        load(() -> activity.api.get("/v1/addresses"), data -> {
            JSONArray saved = items(data, "addresses");
            List<JSONObject> rows = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < saved.length(); i++) {
                JSONObject address = saved.optJSONObject(i);
                // Only addresses with a valid id are offered. Labels are built in the same loop as
                // rows, so spinner position i always points to rows.get(i).
                if (!WireRules.entityId(value(address, "id"))) continue;
                rows.add(address);
                labels.add((address.optBoolean("isDefault") ? "默认 · " : "")
                        + addressText(address));
            }
            if (rows.isEmpty()) {
                loading.setText("还没有收货地址。");
            } else {
                activity.body().removeView(loading);
                Spinner addressPicker = new Spinner(activity);
                addressPicker.setContentDescription("选择收货地址");
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, labels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                addressPicker.setAdapter(adapter);
                activity.body().addView(addressPicker, new LinearLayout.LayoutParams(-1, activity.dp(68)));
            }
            // The disabled payment button is added after the address section, whether or not any
            // address exists.
            disabledCheckout();
        });
    }

    private JSONObject configRequest() throws Exception {
        return activity.api.get("/v1/config?platform=android");
    }

    /**
     * Offers order submission only when the config has a featureFlags object whose
     * payments_enabled flag is true; otherwise it shows the disabled button. The spinner's
     * selected position indexes the address list, so both must be in the same order.
     */
    private void paymentGate(JSONArray checkout, List<JSONObject> addresses,
                             Spinner picker, JSONObject config) {
        JSONObject flags = config.optJSONObject("featureFlags");
        if (flags == null || !flags.optBoolean("payments_enabled")) {
            disabledCheckout();
            return;
        }
        button("提交商品订单", () ->
                submitCheckout(checkout, addresses.get(picker.getSelectedItemPosition())));
    }

    private void disabledCheckout() {
        button("在线支付未开放", () -> {}).setEnabled(false);
    }

    /**
     * Lists saved addresses with edit, set-default and delete actions. done is stored so that
     * back(), the form and later reloads all return to the same place.
     */
    private void addresses(Runnable done) {
        addressReturn = done;
        heading(Screen.ADDRESSES, "收货地址管理");
        button("返回", done);
        button("新增收货地址", () -> addressForm(null));
        button("刷新地址", () -> addresses(done));
        TextView loading = text("正在读取收货地址…", 16);
        load(() -> activity.api.get("/v1/addresses"), data -> {
            JSONArray addresses = items(data, "addresses");
            if (addresses.length() == 0) {
                loading.setText("还没有收货地址。");
                return;
            }
            activity.body().removeView(loading);
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.optJSONObject(i);
                String addressId = value(address, "id");
                if (!WireRules.entityId(addressId)) continue;
                boolean isDefault = address.optBoolean("isDefault");
                text((isDefault ? "默认地址 · " : "") + addressText(address), 18);
                // Each button captures its own address object, so the form opens with that entry's
                // current values.
                button("编辑地址", () -> addressForm(address));
                if (!isDefault) {
                    addressAction("设为默认地址",
                            () -> activity.api.patch("/v1/addresses/" + addressId,
                                    new JSONObject().put("isDefault", true)));
                }
                // The button is created with an empty action and then given its real listener,
                // because load() needs the button itself to disable it while the delete runs.
                Button delete = button("删除地址", () -> {});
                delete.setOnClickListener(v -> new AlertDialog.Builder(activity)
                        .setTitle("删除这条收货地址？")
                        .setMessage("历史订单保留当时的收货信息。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", (dialog, which) -> load(delete,
                                () -> activity.api.delete("/v1/addresses/" + addressId),
                                result -> addresses(done)))
                        .show());
            }
        });
    }

    /**
     * Uses the same button trick as delete: the button is disabled while its request runs, and the
     * list reloads from addressReturn afterwards.
     */
    private void addressAction(String text, Callable<JSONObject> action) {
        Button button = button(text, () -> {});
        button.setOnClickListener(v -> load(button, action, result -> addresses(addressReturn)));
    }

    /**
     * Prefills from the address, or leaves the field blank when the address is null or lacks the
     * key, because value() returns an empty string then. Typed input is capped at maximum
     * characters.
     */
    private EditText addressField(JSONObject address, String key, String hint, int maximum) {
        EditText field = activity.input(hint);
        field.setText(value(address, key));
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maximum)});
        activity.body().addView(field);
        return field;
    }

    /**
     * A null address means a new entry, saved by POST; otherwise the entry is edited by PATCH
     * using its id. The default checkbox starts checked only when editing an address already
     * marked default.
     */
    private void addressForm(JSONObject current) {
        boolean editing = current != null;
        heading(Screen.ADDRESS_FORM, editing ? "编辑收货地址" : "新增收货地址");
        button("返回地址管理", () -> addresses(addressReturn));
        EditText recipient = addressField(current, "recipient", "收件人姓名", 64);
        EditText phoneNumber = addressField(current, "phone", "联系电话", 32);
        phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText province = addressField(current, "province", "省份", 64);
        EditText city = addressField(current, "city", "城市", 64);
        EditText district = addressField(current, "district", "区县", 64);
        EditText detail = addressField(current, "detail", "详细地址（街道、门牌号）", 240);
        CheckBox defaultAddress = new CheckBox(activity);
        defaultAddress.setText("设为默认收货地址");
        defaultAddress.setChecked(editing && current.optBoolean("isDefault"));
        activity.body().addView(defaultAddress);
        Button save = button("保存收货地址", () -> {});
        save.setOnClickListener(v -> {
            String recipientText = formText(recipient);
            String phoneText = formText(phoneNumber);
            String provinceText = formText(province);
            String cityText = formText(city);
            String districtText = formText(district);
            String detailText = formText(detail);
            // All six fields must be non-empty after trimming. If any is blank, a toast is shown
            // and nothing is sent.
            if (recipientText.isEmpty() || phoneText.isEmpty() || provinceText.isEmpty()
                    || cityText.isEmpty() || districtText.isEmpty() || detailText.isEmpty()) {
                activity.toast("请完整填写收货地址信息");
                return;
            }
            // The checkbox is read on the UI thread before the request starts, and the request
            // body is built from the values captured here.
            boolean makeDefault = defaultAddress.isChecked();
            load(save, () -> {
                JSONObject body = new JSONObject()
                        .put("recipient", recipientText)
                        .put("phone", phoneText)
                        .put("province", provinceText)
                        .put("city", cityText)
                        .put("district", districtText)
                        .put("detail", detailText)
                        .put("isDefault", makeDefault);
                return editing
                        ? activity.api.patch("/v1/addresses/" + value(current, "id"), body)
                        : activity.api.post("/v1/addresses", body);
            }, result -> {
                activity.toast("收货地址已保存");
                addresses(addressReturn);
            });
        });
    }

    private static String formText(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Turns the checkout lines into the order request: product id and quantity for each line, plus
     * a copy of the six address fields. The get-style JSON calls throw if any of these keys is
     * missing, so the request is not sent.
     */
    private JSONObject buildOrder(JSONArray checkout, JSONObject address) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < checkout.length(); i++) {
            JSONObject item = checkout.getJSONObject(i);
            items.put(new JSONObject()
                    .put("productId", item.getJSONObject("product").getString("id"))
                    .put("quantity", item.getInt("quantity")));
        }
        JSONObject shippingAddress = new JSONObject();
        for (String key : new String[] {"recipient", "phone", "province", "city", "district", "detail"}) {
            shippingAddress.put(key, address.getString(key));
        }
        return activity.api.post("/v1/product-orders", new JSONObject()
                .put("items", items)
                .put("shippingAddress", shippingAddress));
    }

    /**
     * Lists orders with a valid id, each showing summary, status and total, with a button that
     * opens the captured order object without a refetch.
     */
    private void orders() {
        heading(Screen.ORDERS, "我的商品订单");
        button("返回商城", this::show);
        TextView status = text("正在加载商品订单…", 16);
        button("刷新商品订单", this::orders);
        load(() -> activity.api.get("/v1/product-orders"), data -> {
            JSONArray orders = items(data, "orders");
            boolean found = false;
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i);
                if (!WireRules.entityId(value(order, "id"))) continue;
                text(field(order, "item_summary", "商品订单"), 22);
                text(orderStatus(order) + " · " + price(order, "total_amount"), 16);
                button("查看商品订单", () -> order(order));
                found = true;
            }
            if (found) activity.body().removeView(status);
            else status.setText("你还没有商品订单。");
        });
    }

    /**
     * Opens an order by id by fetching the whole order list and comparing ids without regard to
     * case. If nothing matches, the loading line becomes a not-available notice.
     */
    void openOrder(String id) {
        heading(Screen.ORDER, "商品订单详情");
        button("返回商品订单", this::orders);
        TextView status = text("正在查找商品订单…", 16);
        load(() -> activity.api.get("/v1/product-orders"), data -> {
            JSONArray orders = items(data, "orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i);
                if (id.equalsIgnoreCase(value(order, "id"))) {
                    order(order);
                    return;
                }
            }
            status.setText("该商品订单当前无法查看。");
        });
    }

    /**
     * Shows an order's details. Logistics come from the shipments array; the order's own carrier
     * and tracking number fields are used only when no shipment had either value.
     */
    private void order(JSONObject order) {
        heading(Screen.ORDER, field(order, "item_summary", "商品订单"));
        button("返回商品订单", this::orders);
        text(orderStatus(order), 20);
        text("订单号：" + field(order, "order_number", "—"), 16);
        text("订单金额：" + price(order, "total_amount"), 17);
        boolean logisticsShown = false;
        JSONArray shipments = order.optJSONArray("shipments");
        if (shipments != null && shipments.length() > 0) {
            text("物流信息", 20);
            for (int i = 0; i < shipments.length(); i++) {
                JSONObject shipment = shipments.optJSONObject(i);
                if (shipment == null) continue;
                String carrier = value(shipment, "carrier");
                String number = value(shipment, "tracking_number");
                // A shipment with neither carrier nor tracking number is skipped and does not
                // count as shown logistics. A missing half is shown as a dash.
                if (carrier.isEmpty() && number.isEmpty()) continue;
                logisticsShown = true;
                text("承运商：" + (carrier.isEmpty() ? "—" : carrier), 16);
                text("快递单号：" + (number.isEmpty() ? "—" : number), 16);
                String shippedAt = value(shipment, "shipped_at");
                if (!shippedAt.isEmpty()) text("发货时间：" + shippedAt, 15);
                if (!number.isEmpty()) {
                    button("复制快递单号", () -> {
                        android.content.ClipboardManager clipboard =
                                (android.content.ClipboardManager) activity.getSystemService(
                                        android.content.Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            // Copies the tracking number as plain text; if the clipboard service
                            // is unavailable, nothing happens and no toast appears.
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText(
                                    "快递单号", number));
                            activity.toast("已复制快递单号");
                        }
                    });
                }
            }
        }
        if (!logisticsShown) {
            String carrier = value(order, "carrier");
            String number = value(order, "tracking_number");
            if (!carrier.isEmpty() || !number.isEmpty()) {
                text("物流信息", 20);
                text("承运商：" + (carrier.isEmpty() ? "—" : carrier), 16);
                text("快递单号：" + (number.isEmpty() ? "—" : number), 16);
                if (!number.isEmpty()) {
                    button("复制快递单号", () -> {
                        android.content.ClipboardManager clipboard =
                                (android.content.ClipboardManager) activity.getSystemService(
                                        android.content.Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText(
                                    "快递单号", number));
                            activity.toast("已复制快递单号");
                        }
                    });
                }
            }
        }
        JSONObject address = order.optJSONObject("shipping_address");
        if (address != null) {
            text("收货地址", 20);
            text(addressText(address), 16);
        }
        String status = value(order, "status");
        String id = value(order, "id");
        // Receipt can be confirmed only for shipped or delivered orders with a valid id. After
        // confirmation a POST is sent and the list reloads, so the new status shows there.
        if (("shipped".equals(status) || "delivered".equals(status))
                && WireRules.entityId(id)) {
            button("确认收货", () -> new AlertDialog.Builder(activity)
                    .setTitle("确认已收到商品？")
                    .setMessage("请在核对包裹完好后再确认收货。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认收货", (dialog, which) -> load(
                            () -> activity.api.post("/v1/product-orders/" + id + "/confirm-receipt",
                                    new JSONObject()),
                            result -> {
                                activity.toast("已确认收货");
                                orders();
                            }))
                    .show());
        }
    }

    /**
     * Common start of each detail screen. Bumping the generation here is what makes load() drop
     * replies meant for the screen being replaced.
     */
    private void heading(Screen screen, String title) {
        this.screen = screen;
        generation++;
        activity.body().removeAllViews();
        text(title, 28);
    }

    private TextView text(String value, int size) {
        TextView text = activity.label(value, size);
        activity.body().addView(text);
        return text;
    }

    private Button button(String text, Runnable action) {
        Button button = activity.button(text, action);
        activity.body().addView(button);
        return button;
    }

    /**
     * Shorthand for load() with no button to disable.
     */
    private void load(Callable<JSONObject> work, Consumer<JSONObject> success) {
        load(null, work, success);
    }

    /**
     * Captures the generation first, then the user id, and hands the work to runApi together with
     * that user id. The success callback runs only if no screen change happened since.
     */
    private void load(Button busy, Callable<JSONObject> work, Consumer<JSONObject> success) {
        int request = generation;
        String currentUser;
        try {
            currentUser = activity.api.currentUserId();
        } catch (IOException exception) {
            activity.runApi(() -> { throw exception; }, data -> {});
            return;
        }
        if (busy != null) {
            // A disabled busy button means its request is still running, so the second tap is
            // ignored; this stops double submits.
            if (!busy.isEnabled()) return;
            busy.setEnabled(false);
        }
        activity.runApi(() -> {
            try {
                return activity.api.withUser(currentUser, work);
            } finally {
                // Re-enabled in finally on the UI thread, so the button works again after either
                // success or failure.
                if (busy != null) activity.runOnUiThread(() -> busy.setEnabled(true));
            }
        }, data -> {
            if (request == generation) success.accept(data);
        });
    }

    /**
     * Only the exact status string "active" counts; a missing status, a null product or any other
     * value is inactive.
     */
    private static boolean active(JSONObject product) {
        return "active".equals(value(product, "status"));
    }

    /**
     * Joins brand (if any), the formatted price, and either the stock count or an out-of-stock
     * label.
     */
    private static String summary(JSONObject product) {
        String brand = value(product, "brand");
        int stock = product.optInt("stock");
        return (brand.isEmpty() ? "" : brand + " · ")
                + price(product, "price") + " · "
                + (stock > 0 ? "库存 " + stock : "暂时缺货");
    }

    /**
     * Formats with two decimals, rounding half up. For example, "12.345" gives ¥12.35 and "7"
     * gives ¥7.00. A missing or non-numeric value throws NumberFormatException and shows the
     * amount-pending label.
     */
    private static String price(JSONObject data, String key) {
        try {
            return "¥" + new BigDecimal(value(data, key))
                    .setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException error) {
            return "金额待确认";
        }
    }

    /**
     * Maps server status codes to display labels. Paid and processing share one label, and any
     * unknown code falls back to the generic in-progress label.
     */
    private static String orderStatus(JSONObject order) {
        switch (value(order, "status")) {
            case "waiting_payment": return "待付款";
            case "paid": case "processing": return "待发货";
            case "shipped": return "已发货";
            case "delivered": return "已送达";
            case "completed": return "已完成";
            case "refunding": return "退款处理中";
            case "refunded": return "已退款";
            case "cancelled": return "已取消";
            case "expired": return "已失效";
            default: return "订单处理中";
        }
    }

    /**
     * Recipient and phone on the first line, then province, city, district and detail joined with
     * no separators.
     */
    private static String addressText(JSONObject address) {
        return value(address, "recipient") + " " + value(address, "phone") + "\n"
                + value(address, "province") + value(address, "city")
                + value(address, "district") + value(address, "detail");
    }

    /**
     * Returns a trimmed string, or an empty one when the object is null, the key is absent, or the
     * value is JSON null. Many callers treat the empty result as "missing".
     */
    private static String value(JSONObject data, String key) {
        return data == null || data.isNull(key) ? "" : data.optString(key, "").trim();
    }

    /**
     * Returns the fallback when the trimmed value is empty.
     */
    private static String field(JSONObject data, String key, String fallback) {
        String result = value(data, key);
        return result.isEmpty() ? fallback : result;
    }

    /**
     * A missing or non-array key gives an empty array, so callers can loop without null checks.
     */
    private static JSONArray items(JSONObject data, String key) {
        JSONArray result = data.optJSONArray(key);
        return result == null ? new JSONArray() : result;
    }

    // Submitting product orders is not enabled.
    private void submitCheckout(JSONArray checkout, JSONObject address) {}
}
