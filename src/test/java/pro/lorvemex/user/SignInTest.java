/*
 * Each test drives the sign-in activity through `Screen`, tapping and typing by visible label and
 * asserting on the text shown. `register` and `smsCode` are shared steps that several tests build
 * on. `register` creates a fresh account with a fixed password. `smsCode` reads the one-time code
 * from a log file instead of the screen. The tests that sign back in depend on the account name
 * `register` returns and on that password.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.Screen;

/** Signing in, up and out through the real activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class SignInTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own `Screen`, and `close`
     * ends it after the test.
     */
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    /** Registers a new account through the sign-in screen and returns it. */
    static String register(Screen screen, String nickname) {
        // Eight hex characters from a random UUID make each account new, for example "u3f2a9c1b",
        // so repeated runs don't meet an existing account.
        String account = "u" + UUID.randomUUID().toString().substring(0, 8);
        screen.tap("注册新账号");
        screen.type("账号", account);
        // `signingOutAndInAgainWithThePassword` types this same literal to sign back in, so the
        // two must change together.
        screen.type("密码", "cream-pass-1");
        screen.type("昵称", nickname);
        screen.tap("注册");
        return account;
    }

    /** The code the SMS stand-in sent last to this number. */
    private static String smsCode(String phone) {
        String code = "";
        try {
            // Each log line is the number, a space, then the code; the loop keeps overwriting, so
            // the last matching line wins, and with no match the result is "".
            for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.keystore")).resolveSibling("sms.log")))
                if (line.startsWith(phone + " ")) code = line.substring(phone.length() + 1);
        } catch (IOException error) {
            // A log that can't be read fails the test rather than passing a checked exception on.
            throw new AssertionError(error);
        }
        return code;
    }

    @Test
    public void theSignInScreenShowsAtStart() {
        screen.open();
        assertTrue(screen.shows("登录猫屿狗"));
        assertTrue(screen.shows("[账号: ]"));
        assertTrue(screen.shows("手机验证码登录"));
    }

    @Test
    public void registeringGreetsByNickname() {
        screen.open();
        register(screen, "小雪");
        // The assertion message dumps every text on screen, so a failure shows what appeared
        // instead.
        assertTrue(screen.texts().toString(), screen.shows("Hi, 小雪"));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        screen.open();
        String account = register(screen, "阿橘");
        // Signs out by calling the activity directly; the tap through the 我的 tab is covered in its
        // own test.
        screen.activity().signOut();
        screen.settle();
        screen.type("账号", account);
        screen.type("密码", "not-the-password");
        screen.tap("登录");
        assertEquals("账号或密码不正确", screen.toast());
        assertTrue(screen.shows("登录猫屿狗"));
    }

    @Test
    public void aPhoneCodeSignsIn() {
        screen.open();
        screen.tap("手机验证码登录");
        // `Math.random()*1e8` stays below 1e8, so "%08d" always gives 8 digits; for example,
        // 0.0421 gives "04210000" and the number "13904210000".
        String phone = "139" + String.format("%08d", (int) (Math.random() * 1e8));
        screen.type("手机号", phone);
        screen.tap("获取验证码");
        // The log is read only at this call, after 获取验证码 was tapped.
        screen.type("验证码", smsCode(phone));
        screen.tap("登录");
        assertTrue(screen.texts().toString(), screen.shows("Hi, "));
        assertTrue(screen.activity().authenticatedPage());
    }

    @Test
    public void signingOutAndInAgainWithThePassword() {
        screen.open();
        String account = register(screen, "豆豆");
        screen.activity().showTab("我的");
        screen.settle();
        screen.tap("退出登录");
        assertTrue(screen.shows("登录猫屿狗"));
        screen.type("账号", account);
        screen.type("密码", "cream-pass-1");
        screen.tap("登录");
        assertTrue(screen.shows("Hi, 豆豆"));
    }

    @Test
    public void aKeptSessionOpensTheFeed() {
        screen.open();
        register(screen, "团子");
        // No credentials are typed after reopening, so the greeting can only come from the kept
        // session.
        screen.reopen();
        assertTrue(screen.texts().toString(), screen.shows("Hi, 团子"));
    }
}
