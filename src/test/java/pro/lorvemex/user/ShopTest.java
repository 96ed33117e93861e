/*
 * Tests the shop through the real activity: catalog search, cart quantities up to the stock, the
 * checkout view with addresses, address management, and a product order shipped by staff.
 * openShop() registers a new account and lands on 商城. Addresses are added through the form by
 * addAddress(). The shipped order is made through a private operator() that reads the server's
 * JSON reply.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.Screen;

/** The shop through the real activity: catalog, cart, checkout view, addresses and product orders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class ShopTest {
    /**
     * The same name serves both as the tap target 查看 + TREATS and as the text checked in the cart
     * and at checkout.
     */
    private static final String TREATS = "冻干鸡胸肉零食 100g";
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    private void openShop() {
        screen.open();
        SignInTest.register(screen, "小满");
        // Under load the sign-up reply can outlast one settle.
        for (int wait = 0; wait < 20 && !screen.shows("Hi, 小满"); wait++) screen.waitFor(500);
        screen.activity().showTab("商城");
        screen.settle();
    }

    private void addAddress(String recipient, String detail) {
        screen.tap("新增收货地址");
        screen.type("收件人姓名", recipient);
        screen.type("联系电话", "13800001111");
        screen.type("省份", "山东省");
        screen.type("城市", "济南市");
        screen.type("区县", "历下区");
        screen.type("详细地址", detail);
        screen.tap("保存收货地址");
        // Each save is confirmed inside the helper, so a failed save stops the test at that
        // address.
        assertEquals("收货地址已保存", screen.toast());
    }

    /** Calls the stand-in's staff endpoint, as the staff tools do. */
    private static JSONObject operator(String path) throws Exception {
        // No body is written here, unlike ProfileTest's helper. An error status makes
        // getInputStream throw IOException, which fails the test.
        HttpURLConnection http = (HttpURLConnection) new URL("https://api.petservice.example/_operator/" + path).openConnection();
        http.setRequestMethod("POST");
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void searchingTheCatalogOpensAProduct() {
        openShop();
        screen.type("搜索宠物食品和用品", "饮水机");
        assertTrue(screen.shows("智能循环饮水机 2L"));
        assertFalse(screen.shows("豆腐猫砂"));
        screen.tap("查看智能循环饮水机 2L");
        assertTrue(screen.texts().toString(), screen.shows("屿联 · ¥159.00 · 库存 12"));
        assertTrue(screen.shows("四重过滤"));
        assertTrue(screen.shows("加入购物车"));
    }

    @Test
    public void theCartCountsSelectsAndStopsAtTheStock() {
        openShop();
        screen.tap("查看" + TREATS);
        screen.tap("加入购物车");
        assertEquals("已加入购物车", screen.toast());
        screen.tap("加入购物车");
        screen.tap("前往购物车");
        // Two adds from the product page make a quantity of 2 in the cart. Minus one, then plus
        // one twice, gives 3. A further add from the product page is then refused with the stock
        // toast.
        assertTrue(screen.shows("数量：2"));
        screen.tap("减一");
        assertTrue(screen.shows("数量：1"));
        screen.tap("加一");
        screen.tap("加一");
        assertTrue(screen.shows("数量：3"));
        screen.tap("取消选择");
        assertTrue(screen.shows("选择商品"));
        // With nothing selected, the checkout button is hidden.
        assertFalse(screen.shows("查看结算"));
        screen.back();
        screen.tap("查看" + TREATS);
        screen.tap("加入购物车");
        assertEquals("商品库存不足，请调整数量", screen.toast());
    }

    @Test
    public void checkoutShowsTheAddressesAndNoPayment() {
        openShop();
        screen.tap("收货地址管理");
        addAddress("张三", "泉城路 1 号");
        screen.back();
        screen.tap("查看" + TREATS);
        screen.tap("加入购物车");
        screen.tap("前往购物车");
        screen.tap("查看结算");
        // One unit is in the cart, so the line total is the single price, ¥39.90.
        assertTrue(screen.shows(TREATS + " × 1 · ¥39.90"));
        assertTrue(screen.texts().toString(), screen.shows("默认 · 张三 13800001111"));
        // Checkout shows that online payment is closed and offers no way to submit an order.
        assertTrue(screen.shows("在线支付未开放"));
        assertFalse(screen.shows("提交商品订单"));
    }

    @Test
    public void addressesAreAddedEditedMadeDefaultAndDeleted() {
        openShop();
        screen.tap("收货地址管理");
        addAddress("张三", "泉城路 1 号");
        addAddress("李四", "经十路 2 号");
        // The first address saved stays the default after a second one is added.
        assertTrue(screen.shows("默认地址 · 张三"));
        screen.tap("编辑地址");
        screen.type("详细地址", "泉城路 9 号");
        screen.tap("保存收货地址");
        assertTrue(screen.shows("泉城路 9 号"));
        screen.tap("设为默认地址");
        assertTrue(screen.texts().toString(), screen.shows("默认地址 · 李四"));
        screen.tap("删除地址");
        screen.tap("删除");
        // Deleting the old default, 张三, leaves 李四 as the default.
        assertFalse(screen.shows("张三"));
        assertTrue(screen.shows("默认地址 · 李四"));
    }

    @Test
    public void aShippedOrderShowsItsTrackingNumberAndIsReceived() throws Exception {
        openShop();
        screen.tap("收货地址管理");
        addAddress("王五", "文化东路 3 号");
        JSONObject order = operator("product-orders?user=" + screen.activity().api.currentUserId()
                + "&items=ef1a11cb-24a1-4040-af77-92e83b0ff816:2").getJSONObject("order");
        // The staff ship step sets the carrier and tracking number that the order screen later
        // shows and copies.
        operator("product-orders/" + order.getString("id") + "/ship?carrier=SF&tracking=SF1234567890");
        screen.back();
        screen.tap("我的商品订单");
        assertTrue(screen.shows("天然橡胶磨牙玩具 × 2"));
        assertTrue(screen.shows("已发货 · ¥58.00"));
        screen.tap("查看商品订单");
        assertTrue(screen.shows("快递单号：SF1234567890"));
        screen.tap("复制快递单号");
        assertEquals("已复制快递单号", screen.toast());
        ClipboardManager clipboard = (ClipboardManager) screen.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SF1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen.tap("确认收货");
        // The first tap opens a confirmation and the second, with the same label, confirms
        // receipt.
        screen.tap("确认收货");
        assertEquals("已确认收货", screen.toast());
        assertTrue(screen.shows("已完成 · ¥58.00"));
    }
}
