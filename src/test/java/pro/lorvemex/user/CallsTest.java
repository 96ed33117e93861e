/*
 * Tests voice calls between two Screens running in one Robolectric app. The @Before has B and then
 * A register and become friends, and leaves A in the chat with 乙, so every test starts there. Both
 * screens share one app's preferences, so B's Api is first given a private in-memory Vault to keep
 * the two sessions apart. Call signalling reaches the other screen asynchronously, so tests poll
 * with until() before asserting.
 */
package pro.lorvemex.user;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import phone.Screen;

/** Voice calls between two friends, each on its own screen, through the stand-in server's calls and rooms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class CallsTest {
    private final Screen a = new Screen(), b = new Screen();

    /** B signs up, then A; they become friends and A opens their chat. */
    @Before
    public void friends() throws Exception {
        // Microphone and camera are granted up front so a call does not stop at a permission
        // prompt; the microphone test revokes the grant again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, CAMERA);
        b.open();
        // The vault is swapped before B registers, so B's session lands in memory rather than in
        // the shared preferences A then signs in through.
        ownSession(b.activity().api);
        SignInTest.register(b, "乙");
        a.open();
        SignInTest.register(a, "甲");
        a.activity().showTab("消息");
        a.settle();
        a.tap("添加好友");
        a.type("MYG", b.activity().api.currentUserId());
        a.tap("发送好友申请");
        b.activity().showTab("消息");
        b.settle();
        b.tap("通过");
        a.activity().showTab("消息");
        a.settle();
        a.tap("乙");
    }

    @After
    public void close() {
        a.close();
        b.close();
    }

    /**
     * Both screens run in one app, whose preferences hold one session; the second phone keeps its own
     * in memory, as its own install would.
     */
    static void ownSession(Api api) throws Exception {
        // Api holds its Vault in a private field named vault, so this reflection breaks if that
        // field is renamed.
        Field vault = Api.class.getDeclaredField("vault");
        vault.setAccessible(true);
        // Each swapped vault reports a random device id, so the two screens count as different
        // devices.
        String device = "android:" + UUID.randomUUID();
        vault.set(api, new Api.Vault() {
            private String session;

            @Override public String device() { return device; }
            // The session is kept as JSON text and parsed again on every read, so each caller gets
            // its own JSONObject.
            @Override public JSONObject read() {
                try {
                    return session == null ? null : new JSONObject(session);
                } catch (Exception error) {
                    throw new IllegalStateException(error);
                }
            }
            @Override public void save(JSONObject next) { session = next.toString(); }
            @Override public void clear() { session = null; }
        });
    }

    /** Lets both apps run until the screen shows the text (20 s at most). */
    static boolean until(Screen screen, String text) {
        // Polls in 500 ms steps, up to 40 times, and returns whether the text shows at the end, so
        // callers can assert on it with the screen's texts as the message.
        for (int i = 0; i < 40 && !screen.shows(text); i++) screen.waitFor(500);
        return screen.shows(text);
    }

    @Test
    public void anAnsweredCallConnectsBothAndHangingUpEndsIt() {
        a.tap("语音通话");
        assertTrue(b.texts().toString(), until(b, "邀请你语音通话"));
        assertTrue(b.shows("甲"));
        b.tap("接听");
        assertTrue(until(b, "通话中"));
        assertTrue(a.texts().toString(), until(a, "通话中"));
        a.tap("挂断");
        // Waiting on B lets the hang-up reach it before its toast is read.
        b.waitFor(1000);
        assertEquals("通话已结束", b.toast());
        assertFalse(b.shows("通话中"));
        assertFalse(a.shows("通话中"));
    }

    @Test
    public void aDeclinedCallTellsTheCaller() {
        a.tap("语音通话");
        assertTrue(until(b, "邀请你语音通话"));
        b.tap("拒接");
        a.waitFor(1000);
        assertEquals("对方已拒接", a.toast());
        assertFalse(a.shows("正在呼叫"));
    }

    @Test
    public void refusingTheMicrophoneEndsTheCall() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO);
        a.tap("语音通话");
        // Robolectric shows no permission dialog, so the denial is delivered by hand with
        // RtcCalls' request code; -1 is PackageManager.PERMISSION_DENIED.
        a.activity().onRequestPermissionsResult(RtcCalls.PERMISSION, new String[]{RECORD_AUDIO}, new int[]{-1});
        a.settle();
        assertEquals("语音通话需要麦克风权限，可在系统设置中开启", a.toast());
        assertFalse(a.shows("挂断"));
    }
}
