/*
 * Drives the account and security pages through one Screen per test. Each test signs up with
 * ProfileTest.signUp, then taps and types by visible label and checks toasts, field errors and
 * shown text. Steps only the server side can take, such as marking an export ready or a
 * verification passed, go through ProfileTest.operator between UI steps. A later refresh, page
 * reopen or return to the foreground is then what makes the app show the new state.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.lorvemex.user.ProfileTest.operator;
import static pro.lorvemex.user.ProfileTest.signUp;

import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.Screen;

/** 账号与安全 on the 我的 tab: password, blocklist, data export, account deletion and identity verification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class AccountTest {
    /**
     * One screen per test, released in close after each test so the next test starts from a fresh
     * activity.
     */
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void aNewPasswordSignsIn() throws Exception {
        String account = signUp(screen, "豆豆");
        screen.tap("修改密码");
        screen.type("当前密码", "not-the-password");
        screen.type("新密码", "cream-pass-2");
        screen.type("再次输入新密码", "cream-pass-2");
        screen.tap("保存新密码");
        assertEquals("账号或密码不正确", screen.toast());
        // Only the current password is retyped: both new-password fields still hold cream-pass-2
        // from the refused save, and cream-pass-1 is the password the sign-in helpers in this
        // package use.
        screen.type("当前密码", "cream-pass-1");
        screen.tap("保存新密码");
        assertEquals("密码已修改，请使用新密码登录", screen.toast());
        // A successful change leaves the app on the sign-in form, so signing in with the new
        // password proves the server stored it.
        screen.type("账号", account);
        screen.type("密码", "cream-pass-2");
        screen.tap("登录");
        assertTrue(screen.shows("Hi, 豆豆"));
    }

    @Test
    public void aBlockedUserIsUnblocked() throws Exception {
        signUp(screen, "小黑");
        // The first user's ID is read before signing out, because currentUserId follows whoever is
        // signed in.
        String other = screen.activity().api.currentUserId();
        screen.activity().signOut();
        screen.settle();
        SignInTest.register(screen, "小白");
        // The block is made through the API as the second user, then 我的 is reopened and settled so
        // the blocklist loads with the new entry.
        screen.activity().api.post("/v1/users/" + other + "/block", new JSONObject().put("reason", "用户主动拉黑"));
        screen.activity().showTab("我的");
        screen.settle();
        screen.tap("黑名单管理");
        assertTrue(screen.shows("岛民 ID " + other));
        screen.tap("移出黑名单");
        screen.tap("移出");
        assertEquals("已移出黑名单", screen.toast());
        assertTrue(screen.shows("当前黑名单为空。"));
    }

    @Test
    public void anExportOpensOnceReady() throws Exception {
        signUp(screen, "团子");
        screen.tap("隐私与数据导出");
        screen.tap("申请导出个人数据");
        screen.tap("确认申请");
        assertEquals("已提交导出申请", screen.toast());
        assertTrue(screen.shows("个人数据导出 · 处理中"));
        // Marks the export ready on the server side; the page keeps showing 处理中 until 刷新隐私记录
        // reloads the records.
        operator("export-ready", "user", screen.activity().api.currentUserId());
        screen.tap("刷新隐私记录");
        screen.tap("打开导出文件");
        // Robolectric records the ACTION_VIEW intent instead of opening a browser, so the test
        // fetches its URL itself and checks that the export holds the nickname.
        Intent browser = shadowOf(screen.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        try (InputStream in = new URL(browser.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"nickname\":\"团子\""));
        }
    }

    @Test
    public void deletionNeedsThePhraseAndCanBeCancelled() throws Exception {
        String account = signUp(screen, "奶糖");
        screen.tap("注销账号");
        // A partial phrase is refused with an error on the field itself rather than a toast.
        screen.type("请输入：删除我的猫屿狗账号", "删除账号");
        screen.tap("提交注销申请");
        assertEquals("请输入完整口令：删除我的猫屿狗账号", screen.error("请输入：删除我的猫屿狗账号"));
        screen.type("请输入：删除我的猫屿狗账号", "删除我的猫屿狗账号");
        screen.tap("提交注销申请");
        screen.tap("确认注销");
        assertEquals("已提交注销申请，15 天冷静期后自动完成处理", screen.toast());
        // Submitting the deletion ends the session, yet signing in still works during the
        // cooling-off period, and that is where the request can be withdrawn.
        screen.type("账号", account);
        screen.type("密码", "cream-pass-1");
        screen.tap("登录");
        screen.activity().showTab("我的");
        screen.settle();
        screen.tap("注销账号");
        assertTrue(screen.shows("账号正处于注销冷静期"));
        screen.tap("撤销注销申请");
        screen.tap("确认撤销");
        assertEquals("已撤销注销申请，账号已恢复正常", screen.toast());
    }

    @Test
    public void identityIsVerifiedOnReturnFromTheProvider() throws Exception {
        signUp(screen, "可乐");
        screen.tap("实名认证");
        assertTrue(screen.shows("认证状态：未认证"));
        screen.tap("开始实名认证");
        // Starting verification opens an https page in another activity and switches the status to
        // 认证中 at once.
        assertTrue(shadowOf(screen.activity()).getNextStartedActivity().getDataString().startsWith("https://"));
        assertTrue(screen.shows("认证状态：认证中"));
        // The result is set on the server while the app is away; only the background and
        // foreground round trip makes the page load the new status.
        operator("identity", "user", screen.activity().api.currentUserId(), "result", "verified");
        // Back from the browser.
        screen.background();
        screen.foreground();
        assertTrue(screen.shows("认证状态：已认证"));
    }
}
