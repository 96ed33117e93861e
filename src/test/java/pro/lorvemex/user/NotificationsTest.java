/*
 * Checks where system notifications lead when opened. Each test signs up through the UI and makes
 * a server-side event through the shared operator helper: a shipped product order, a hospital's
 * pass request, or a notice with an arbitrary category. It then opens the newest entry from the
 * notification inbox and checks the screen that results. The read flag is checked afterwards
 * through the app's own API client, so it reflects what the server recorded, not what the list
 * draws.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertTrue;
import static pro.lorvemex.user.ProfileTest.operator;
import static pro.lorvemex.user.ProfileTest.pet;
import static pro.lorvemex.user.ProfileTest.signUp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import phone.Screen;

/** 系统通知: notifications made by events, opened from the list at their targets and marked read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own Screen, and
     * close() shuts it after the test.
     */
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    /** Opens the newest notification from the 系统通知 list. */
    private void openNewest() {
        screen.activity().openNotificationInbox();
        // Settling after the inbox opens means the tap below searches a drawn list rather than a
        // screen that is still loading.
        screen.settle();
        screen.tap("查看通知");
    }

    private boolean newestRead() throws Exception {
        // Index 0 is taken as the notification just opened, so this relies on the server listing
        // the newest first; an empty list throws a JSONException instead of returning false.
        return screen.activity().api.get("/v1/notifications").getJSONArray("notifications").getJSONObject(0).getBoolean("read");
    }

    @Test
    public void aShippedOrderOpensItsOrderAndIsRead() throws Exception {
        signUp(screen, "小橙");
        Api api = screen.activity().api;
        api.post("/v1/addresses", new JSONObject().put("recipient", "王五").put("phone", "13900001111")
                .put("province", "山东省").put("city", "济南市").put("district", "历下区").put("detail", "文化东路 3 号"));
        // The address is posted before the operator creates the order for this user; the helper
        // returns the server's JSON reply, and the new order's id is read from it.
        String order = operator("product-orders", "user", api.currentUserId(),
                "items", "95ccb46d-cd84-45c7-9c5f-b428bde41a61").getJSONObject("order").getString("id");
        operator("product-orders/" + order + "/ship", "carrier", "SF", "tracking", "SF7654321");
        openNewest();
        // The screen's texts are the failure message, so a miss shows what was on screen instead.
        assertTrue(screen.texts().toString(), screen.shows("快递单号：SF7654321"));
        assertTrue(newestRead());
    }

    @Test
    public void aHospitalRequestOpensThePetPass() throws Exception {
        signUp(screen, "阿福");
        String pet = pet(screen, "福宝").getString("id");
        // The pass code is read through the API here, not from the pass screen as PetPassTest
        // does.
        String code = screen.activity().api.get("/v1/pets/" + pet + "/pass").getJSONObject("pass").getString("passCode");
        operator("pet-pass/request", "code", code, "hospital", "安安宠物医院");
        openNewest();
        assertTrue(screen.texts().toString(), screen.shows("安安宠物医院 · 待您批准"));
    }

    @Test
    public void anUnknownCategoryStaysOnTheList() throws Exception {
        signUp(screen, "小麦");
        // The category "promo" leads to no screen of its own, so opening it must leave the 系统通知
        // list in view and still mark the notice read.
        operator("notify", "user", screen.activity().api.currentUserId(), "category", "promo", "title", "周末领券");
        openNewest();
        assertTrue(screen.shows("系统通知"));
        assertTrue(screen.shows("周末领券"));
        assertTrue(newestRead());
    }
}
