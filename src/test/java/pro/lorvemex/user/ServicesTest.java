/*
 * Tests the 服务 tab through the real activity: filtering, details, contacting a merchant, bookings,
 * cancelling, a finished order with its review, and a complaint. Each test registers a new account
 * with services(). Bookings go through book() at a random future Beijing time from future().
 * Merchant and platform steps are posted through a private operator() that fails the test unless
 * the reply is 200. Order and complaint ids are read back through the app's API client.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.Screen;

/** The 服务 tab: the service list, details, bookings, service orders, reviews and complaints. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class ServicesTest {
    /**
     * Times are built in Beijing time, to match the picker's 北京时间 label and the order's display.
     */
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final Random RANDOM = new Random();
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    /** A new account on the 服务 tab. */
    private void services(String nickname) {
        screen.open();
        SignInTest.register(screen, nickname);
        screen.activity().showTab("服务");
        screen.settle();
    }

    /** A Beijing time some months ahead, so that bookings of different tests take different slots. */
    private static ZonedDateTime future() {
        // This gives 30 to 3029 days ahead, an hour from 8 to 19 and a minute from 0 to 59. For
        // example, draws of 100, 3 and 15 give 130 days from now at 11:15. Seconds are kept from
        // now, but only the hour and minute reach the picker.
        return ZonedDateTime.now(BEIJING).plusDays(30 + RANDOM.nextInt(3000))
                .withHour(8 + RANDOM.nextInt(12)).withMinute(RANDOM.nextInt(60));
    }

    /** Books the service from the list at that time, for the pet if one is named. */
    private void book(String service, ZonedDateTime at, String pet) {
        screen.tap("查看" + service);
        screen.tap("预约零元内测服务");
        screen.tap("选择预约日期和时间（北京时间）");
        screen.date(at.getYear(), at.getMonthValue(), at.getDayOfMonth());
        screen.time(at.getHour(), at.getMinute());
        // A null pet skips the pet choice, so the booking is made without one.
        if (pet != null) screen.choose(pet);
        screen.tap("确认预约信息");
        screen.tap("提交零元预约");
    }

    /** The id of the signed-in user's newest service order. */
    private String newestOrder() throws Exception {
        // Index 0 is taken as the newest order; an empty list throws instead of returning null.
        return screen.activity().api.get("/v1/orders").getJSONArray("orders").getJSONObject(0).getString("id");
    }

    /** Acts as the merchant or the platform through the stand-in's operator endpoints. */
    private static void operator(String path) throws IOException {
        HttpURLConnection call = (HttpURLConnection) new URL("https://api.petservice.example/_operator/" + path).openConnection();
        call.setRequestMethod("POST");
        // Only the status is checked and the body is never read, so any reply other than 200 fails
        // the test at the call that caused it.
        assertEquals(200, call.getResponseCode());
    }

    @Test
    public void theListFiltersByCategoryAndSearch() {
        services("小满");
        screen.tap("洗澡美容");
        assertTrue(screen.shows("泉城萌宠洗护SPA"));
        assertTrue(screen.shows("猫咪精致美容造型"));
        assertFalse(screen.shows("犬猫年度体检套餐"));
        // The search runs inside the chosen category: the SPA drops out, and the beauty service,
        // which matches 猫咪, stays.
        screen.type("搜索医院", "猫咪");
        assertFalse(screen.shows("泉城萌宠洗护SPA"));
        assertTrue(screen.shows("猫咪精致美容造型"));
    }

    @Test
    public void aServiceShowsItsDetailsAndReviews() {
        services("阿福");
        screen.tap("查看犬猫年度体检套餐");
        assertTrue(screen.shows("服务方：趵突泉宠物医院"));
        assertTrue(screen.shows("营业时间：08:30-18:00"));
        screen.tap("查看评价");
        assertTrue(screen.shows("服务评价"));
        assertTrue(screen.shows("暂无评价"));
    }

    @Test
    public void contactingTheMerchantSendsAFriendRequest() {
        services("小七");
        screen.tap("查看泉城萌宠洗护SPA");
        screen.tap("联系商家");
        screen.tap("发送申请");
        assertEquals("已发送联系申请", screen.toast());
        screen.tap("待商家通过 · 查看进度");
        assertEquals("已发送联系申请，等待商家通过", screen.toast());
    }

    @Test
    public void bookingForAPetShowsTheOrder() throws Exception {
        services("团子妈");
        // The pet is created through the API so that the booking form has a pet to choose.
        screen.activity().api.post("/v1/pets", new JSONObject().put("name", "团团").put("kind", "猫咪"));
        ZonedDateTime at = future();
        book("温馨家庭寄养", at, "团团");
        assertEquals("预约已提交", screen.toast());
        assertTrue(screen.shows("待服务 · 零元内测预约"));
        assertTrue(screen.shows("预约宠物：团团"));
        // The pattern shows a month and day without padding and a padded time. For example, 5
        // March at 09:07 gives 3月5日 09:07.
        assertTrue(screen.shows("北京时间 " + DateTimeFormatter.ofPattern("M月d日 HH:mm").format(at)));
    }

    @Test
    public void aPastTimeIsRefused() {
        services("米粒");
        screen.tap("查看温馨家庭寄养");
        screen.tap("预约零元内测服务");
        screen.tap("选择预约日期和时间（北京时间）");
        // Yesterday at the current time is always in the past. The picker refuses it as soon as it
        // is set, and confirming refuses it again.
        ZonedDateTime past = ZonedDateTime.now(BEIJING).minusDays(1);
        screen.date(past.getYear(), past.getMonthValue(), past.getDayOfMonth());
        screen.time(past.getHour(), past.getMinute());
        assertEquals("请选择将来的预约时间", screen.toast());
        screen.tap("确认预约信息");
        assertEquals("请先选择将来的预约时间", screen.toast());
    }

    @Test
    public void aBookingIsCancelled() {
        services("可乐");
        book("猫咪精致美容造型", future(), null);
        screen.tap("取消内测预约");
        screen.tap("确认取消");
        assertEquals("已取消", screen.toast());
        assertTrue(screen.shows("已取消 · 零元内测预约"));
        // Once the booking is cancelled, its cancel button is gone.
        assertFalse(screen.shows("取消内测预约"));
    }

    @Test
    public void aFinishedServiceIsConfirmedAndReviewed() throws Exception {
        services("阿黄");
        book("上门遛狗", future(), null);
        String order = newestOrder();
        // The merchant starts and then finishes the service, in that order; the user sees it only
        // after 刷新订单.
        operator("service-start?order=" + order);
        operator("service-finish?order=" + order);
        screen.tap("刷新订单");
        screen.tap("确认服务完成");
        screen.tap("确认完成");
        assertEquals("已确认服务完成", screen.toast());
        screen.tap("评价服务");
        // All four ratings are 4, which is why the service later reads 评分 4.0 with one review.
        for (String item : new String[]{"整体评分", "服务质量", "服务环境", "响应速度"}) screen.rate(item, 4);
        screen.type("分享这次体验", "准时又细心");
        screen.tap("提交评价");
        assertEquals("评价已提交", screen.toast());
        // The reply text is URL-encoded because it goes into the query string as Chinese.
        operator("review-reply?order=" + order + "&text=" + URLEncoder.encode("谢谢阿黄", StandardCharsets.UTF_8));
        screen.tap("返回同城服务");
        screen.tap("刷新服务");
        screen.tap("查看上门遛狗");
        assertTrue(screen.shows("评分 4.0 · 1 条评价"));
        screen.tap("查看评价");
        assertTrue(screen.shows("准时又细心"));
        assertTrue(screen.shows("谢谢阿黄"));
    }

    @Test
    public void aComplaintShowsItsProgress() throws Exception {
        services("豆包");
        book("犬猫年度体检套餐", future(), null);
        screen.tap("发起服务投诉");
        screen.choose("沟通态度问题");
        screen.type("请描述具体情况", "到店后等了一个小时");
        screen.tap("添加凭证照片（选填）");
        screen.pick(PetPassTest.photo());
        screen.tap("提交投诉");
        assertEquals("投诉已提交，平台将尽快核实处理", screen.toast());
        assertTrue(screen.shows("犬猫年度体检套餐 · 已提交"));
        JSONObject complaint = screen.activity().api.get("/v1/complaints").getJSONArray("complaints").getJSONObject(0);
        // One photo was picked, so exactly one evidence key must be stored with the complaint.
        assertEquals(1, complaint.getJSONArray("evidence_object_keys").length());
        operator("complaint-answer?status=resolved&complaint=" + complaint.getString("id")
                + "&text=" + URLEncoder.encode("已与医院核实并致歉", StandardCharsets.UTF_8));
        screen.tap("查看全部投诉");
        assertTrue(screen.shows("犬猫年度体检套餐 · 已解决"));
        assertTrue(screen.shows("处理结论：已与医院核实并致歉"));
    }
}
