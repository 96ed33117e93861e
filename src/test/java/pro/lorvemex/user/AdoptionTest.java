/*
 * Covers the 安心领养 flow on one Screen. A first user gets real-name verified and publishes a pet,
 * either through the UI or straight through Api calls. A second account then applies, and the
 * approval and the day-7 follow-up are driven by ProfileTest.operator calls between UI steps. Pet
 * names get a random suffix so that shows() finds this run's listing among older ones.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pro.lorvemex.user.ProfileTest.operator;
import static pro.lorvemex.user.ProfileTest.signUp;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.Screen;

/** 安心领养: publishing after real-name verification, applying, approval and the follow-ups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class AdoptionTest {
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void publishingAsksForRealNameVerificationFirst() throws Exception {
        signUp(screen, "暖窝");
        screen.tap("安心领养");
        screen.tap("发布领养");
        assertTrue(screen.shows("发布领养前请先完成实名认证"));
        screen.tap("去实名认证");
        screen.tap("开始实名认证");
        // Marks the verification passed on the server side; going back then reaches the publish
        // form instead of the verification prompt.
        operator("identity", "user", screen.activity().api.currentUserId());
        screen.tap("返回上一页");
        // The random four-character suffix keeps the name unique across runs that share the same
        // server data.
        String name = "米团" + UUID.randomUUID().toString().substring(0, 4);
        screen.type("它叫什么", name);
        screen.type("所在城市", "济南");
        screen.type("性格、健康状况和领养要求", "亲人，已绝育");
        screen.tap("提交发布");
        assertEquals("领养信息已发布", screen.toast());
        assertTrue(screen.shows(name));
    }

    @Test
    public void anApprovedAdoptionIsFollowedUpOnItsDay() throws Exception {
        signUp(screen, "救助站");
        Api api = screen.activity().api;
        // The rescuer skips the UI: it starts a verification, has it passed, then posts the
        // listing, all with its own session.
        api.post("/v1/identity/verifications", new JSONObject());
        operator("identity", "user", api.currentUserId());
        String name = "团团" + UUID.randomUUID().toString().substring(0, 4);
        api.post("/v1/adoptions", new JSONObject().put("name", name).put("city", "济南").put("description", "两岁，很乖"));
        screen.activity().signOut();
        screen.settle();
        SignInTest.register(screen, "小北");
        screen.tap("安心领养");
        screen.tap("申请领养" + name);
        assertEquals("领养申请已提交，请等待平台审核", screen.toast());
        // The applicant is a fresh account with just this one application, so the first entry
        // listed is the one to approve.
        String application = api.get("/v1/adoption-applications").getJSONArray("applications").getJSONObject(0).getString("id");
        operator("adoption-approve", "application", application);
        screen.activity().openNotificationInbox();
        screen.settle();
        screen.tap("查看通知");
        assertTrue(screen.shows("领养申请详情"));
        screen.type("回访记录", "吃得好睡得香");
        screen.tap("提交7天回访");
        // The follow-up is refused until it is due; the operator call marks day 7 due and the same
        // tap then succeeds.
        assertEquals("尚未到回访日期，请到期后再提交回访记录", screen.toast());
        operator("adoption-follow-up-due", "application", application, "day", "7");
        screen.tap("提交7天回访");
        assertEquals("回访记录已提交", screen.toast());
        assertTrue(screen.shows("已完成"));
        screen.type("回访记录", "又长胖了");
        screen.tap("提交7天回访");
        // Once the day-7 follow-up is done, a second record for it is refused with a hint to
        // refresh.
        assertEquals("该次领养回访已完成，请刷新查看最新记录", screen.toast());
    }
}
