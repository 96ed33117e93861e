/*
 * Tests pushes to B's phone, a Robolectric Screen, made by A, who is a second Api client with a
 * session of its own. Before each test B registers, A registers and sends a friend request, and B
 * accepts it on the 消息 tab. Most tests then put B in the background, have A call or act, and poll
 * the notification shade through Shade. The last test starts the call notice activity directly
 * with an already expired intent.
 */
package pro.lorvemex.user;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import phone.Screen;
import phone.Shade;

/** Pushes to B's phone through the push gateway, sent by what A does from another phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class PushTest {
    private final Screen b = new Screen();
    /** A, on another phone: the app's API client with a session of its own. */
    private Api a;
    private String bId;

    @Before
    public void friends() throws Exception {
        // Microphone and camera are granted before anything opens, so the call flows do not stop
        // at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, CAMERA);
        b.open();
        SignInTest.register(b, "乙");
        bId = b.activity().api.currentUserId();
        a = new Api(RuntimeEnvironment.getApplication());
        // ownSession runs before A registers, so A's sign-in is kept apart from B's.
        CallsTest.ownSession(a);
        // Eight characters of a random UUID give A a new username on every run.
        a.register("a" + UUID.randomUUID().toString().substring(0, 8), "cream-pass-1", "甲");
        a.post("/v1/friend-requests", new JSONObject().put("userId", bId));
        b.activity().showTab("消息");
        b.settle();
        // B accepts A's request on the 消息 tab, so every test starts with the two as friends.
        b.tap("通过");
    }

    @After
    public void close() {
        b.close();
    }

    /** A calls B, once B's app has had a moment to close its realtime socket. */
    private JSONObject call() throws Exception {
        b.waitFor(1000);
        return a.post("/v1/calls", new JSONObject().put("peerUserId", bId).put("kind", "voice"));
    }

    /** Whether the shade shows the text within 10 s. */
    private boolean shade(String text) {
        // This polls 20 times, 500 ms apart, which gives up after about 10 s.
        for (int i = 0; i < 20; i++) {
            if (Shade.list().toString().contains(text)) return true;
            b.waitFor(500);
        }
        return false;
    }

    @Test
    public void aCallToAPhoneInTheBackgroundIsAnsweredFromTheShade() throws Exception {
        b.background();
        call();
        assertTrue(Shade.list().toString(), shade("猫屿狗来电 [拒接] [接听]"));
        Shade.tap(b, "猫屿狗来电", "接听");
        assertTrue(b.texts().toString(), CallsTest.until(b, "正在接听"));
    }

    @Test
    public void aCallDeclinedFromTheShadeEnds() throws Exception {
        b.background();
        String first = call().getJSONObject("connection").getString("callId");
        assertTrue(shade("猫屿狗来电"));
        Shade.tap(b, "猫屿狗来电", "拒接");
        b.background();
        // A can call again only once the first call is over.
        String second = call().getJSONObject("connection").getString("callId");
        // The two call ids must differ, so the second notice comes from a new call, not from the
        // declined one.
        assertTrue(!first.equals(second) && shade("猫屿狗来电"));
    }

    @Test
    public void pushesStopWhileTurnedOffAndAfterSignOut() throws Exception {
        b.activity().showTab("我的");
        b.settle();
        b.tap("关闭推送");
        assertTrue(CallsTest.until(b, "消息推送：已关闭"));
        b.background();
        String callId = call().getJSONObject("connection").getString("callId");
        // A missing notice can only be checked after a fixed wait; 3 s passes before the shade is
        // read.
        b.waitFor(3000);
        assertFalse(Shade.list().toString().contains("猫屿狗来电"));
        // The call is ended so that A can call again later in the test.
        a.post("/v1/calls/" + callId + "/end", new JSONObject());
        b.foreground();
        b.tap("开启推送");
        b.background();
        callId = call().getJSONObject("connection").getString("callId");
        assertTrue(shade("猫屿狗来电"));
        a.post("/v1/calls/" + callId + "/end", new JSONObject());
        b.foreground();
        // After sign-out, a new call must make no notice at all.
        b.tap("退出登录");
        b.background();
        call();
        b.waitFor(3000);
        assertFalse(Shade.list().toString().contains("猫屿狗来电"));
    }

    @Test
    public void aNotificationTapOpensTheAppOnIt() {
        b.background();
        assertTrue(shade("新的好友申请 · 甲 想加你为好友"));
        // A null action taps the notification itself rather than one of its buttons.
        Shade.tap(b, "新的好友申请", null);
        assertTrue(b.texts().toString(), CallsTest.until(b, "查看通知"));
    }

    @Test
    public void anExpiredCallNoticeOpensNothing() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), CallNoticeActivity.class)
                .setAction("ANSWER").putExtra("account", bId).putExtra("callId", UUID.randomUUID().toString())
                .putExtra("expiresAt", Instant.now().minusSeconds(1).toString());
        Robolectric.buildActivity(CallNoticeActivity.class, tap).setup();
        // No started activity means the expired notice opened nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
