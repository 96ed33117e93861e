/*
 * Tests friend requests on the 消息 tab with several accounts taking turns on one Screen, and holds
 * the static helpers ChatTest reuses. newUser and signIn switch who is signed in and wait for the
 * greeting, and myId reads the signed-in ID from 我的二维码. request sends by ID and returns the toast,
 * and befriend chains these so two accounts end as friends. Each test then checks what both sides
 * see, signing in as one after the other.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import phone.Screen;

/** Friend requests, the contact list and my friend code on the 消息 tab; users take turns on one phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class MessagesTest {
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    /** Signs out whoever is signed in and registers a new account; returns its account name. */
    static String newUser(Screen screen, String nickname) {
        // Signs out only when a signed-in page is open, so it also works straight after open().
        if (screen.activity().authenticatedPage()) signOut(screen);
        String account = SignInTest.register(screen, nickname);
        // Waits for the greeting after registration so later taps do not race the sign-in.
        until(screen, "Hi, ");
        return account;
    }

    /** Lets the app run until {@code text} shows (15 s at most): sign-in, syncs and polls take their time. */
    static void until(Screen screen, String text) {
        // Polls every 500 ms, up to 30 times, and returns quietly on timeout, so the caller's next
        // assert is what fails.
        for (int i = 0; i < 30 && !screen.shows(text); i++) screen.waitFor(500);
    }

    static void signOut(Screen screen) {
        screen.activity().signOut();
        screen.settle();
    }

    static void signIn(Screen screen, String account) {
        if (screen.activity().authenticatedPage()) signOut(screen);
        screen.type("账号", account);
        // Every account the helpers sign in with uses cream-pass-1, so only the account name
        // varies.
        screen.type("密码", "cream-pass-1");
        screen.tap("登录");
        until(screen, "Hi, ");
    }

    static void messages(Screen screen) {
        screen.activity().showTab("消息");
        screen.settle();
    }

    /** The signed-in user's ID as 我的二维码 shows it under the code. */
    static String myId(Screen screen) {
        messages(screen);
        screen.tap("添加好友");
        screen.tap("我的二维码");
        String id = "";
        // substring(6) drops the six characters of 岛民 ID：; if several texts match the last one
        // wins, and if none matches the ID stays empty.
        for (String text : screen.texts()) if (text.startsWith("岛民 ID：")) id = text.substring(6);
        screen.tap("关闭");
        return id;
    }

    /** Sends a friend request by ID from 添加好友 and returns the toast. */
    static String request(Screen screen, String id) {
        messages(screen);
        screen.tap("添加好友");
        screen.type("MYG", id);
        screen.tap("发送好友申请");
        // Returns the latest toast, which is null when none showed, as for an ID too short to
        // send.
        return screen.toast();
    }

    /** The signed-in user and the other account become friends; the other one ends signed in. */
    static void befriend(Screen screen, String account, String otherId) {
        // The request goes from the current user, whose own ID is read next only as the failure
        // message.
        assertEquals("已发送，等待对方通过", request(screen, otherId));
        String mine = myId(screen);
        // As the other account, the only pending request is accepted, after which exactly one
        // friend is listed.
        signIn(screen, account);
        messages(screen);
        screen.tap("通过");
        assertTrue(mine, screen.shows("共 1 位好友"));
    }

    @Test
    public void aRequestByIdWaitsForTheOther() {
        screen.open();
        newUser(screen, "小白");
        String white = myId(screen);
        newUser(screen, "阿黄");
        assertEquals("已发送，等待对方通过", request(screen, white));
        assertTrue(screen.shows("小白"));
        assertTrue(screen.shows("等待对方通过"));
    }

    @Test
    public void acceptingMakesBothContacts() {
        screen.open();
        String white = newUser(screen, "小白");
        String whiteId = myId(screen);
        String yellow = newUser(screen, "阿黄");
        befriend(screen, white, whiteId);
        assertTrue(screen.shows("阿黄"));
        // Accepting leaves no pending requests on the list.
        assertFalse(screen.shows("条待处理"));
        signIn(screen, yellow);
        messages(screen);
        assertTrue(screen.shows("小白"));
    }

    @Test
    public void aDeclinedRequestIsGoneForBoth() {
        screen.open();
        String white = newUser(screen, "小白");
        String whiteId = myId(screen);
        String yellow = newUser(screen, "阿黄");
        request(screen, whiteId);
        signIn(screen, white);
        messages(screen);
        screen.tap("拒绝");
        screen.tap("确认拒绝");
        assertFalse(screen.shows("阿黄"));
        signIn(screen, yellow);
        messages(screen);
        assertFalse(screen.shows("等待对方通过"));
    }

    @Test
    public void aWithdrawnRequestIsGoneForBoth() {
        screen.open();
        String white = newUser(screen, "小白");
        String whiteId = myId(screen);
        newUser(screen, "阿黄");
        request(screen, whiteId);
        screen.tap("撤回");
        screen.tap("确认撤回");
        assertFalse(screen.shows("等待对方通过"));
        signIn(screen, white);
        messages(screen);
        assertFalse(screen.shows("阿黄"));
    }

    @Test
    public void requestsToNobodyToMyselfAndTwiceAreRefused() {
        screen.open();
        newUser(screen, "小白");
        String whiteId = myId(screen);
        newUser(screen, "阿黄");
        String me = myId(screen);
        // A request to one's own ID is refused with a generic message.
        assertEquals("暂时无法联系对方", request(screen, me));
        // Builds an unknown ID by changing the character after MYG: a 0 there becomes 9, anything
        // else becomes 0, so MYG10000002 gives MYG00000002.
        assertEquals("未找到对应内容", request(screen, "MYG" + (me.startsWith("MYG0") ? "9" : "0") + me.substring(4)));
        request(screen, whiteId);
        assertEquals("账号或内容已经存在，请检查后再试", request(screen, whiteId));
        // MYG1234 is too short: no toast shows, and the page stays on the form with 发送好友申请.
        assertEquals(null, request(screen, "MYG1234"));
        assertTrue(screen.shows("发送好友申请"));
    }

    /** 我的二维码 saved as a picture; another user picks it in 扫一扫 → 从相册识别 and sends a request. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myCodeFromTheAlbumSendsARequest() throws IOException {
        screen.open();
        newUser(screen, "小白");
        messages(screen);
        screen.tap("添加好友");
        screen.tap("我的二维码");
        assertTrue(screen.shows("我的好友码"));
        File picture = File.createTempFile("friend-code", ".png");
        // The dialog showing the code is saved as a PNG, which is later picked from the album;
        // NATIVE graphics mode gives the screenshot real pixels to decode.
        screen.screenshot(picture.getPath());
        screen.tap("关闭");
        newUser(screen, "阿黄");
        messages(screen);
        screen.tap("添加好友");
        screen.tap("扫一扫");
        screen.tap("从相册识别");
        // Picking the picture must decode 小白's code and show who it belongs to before the request
        // is sent.
        screen.pick(picture.getPath());
        assertTrue(screen.texts().toString(), screen.shows("小白"));
        screen.tap("发送好友申请");
        assertEquals("好友申请已发送，等待对方通过", screen.toast());
    }

}
