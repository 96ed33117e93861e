/*
 * Tests the 我的 tab: editing the profile, keeping a theme across restarts, and a provider
 * application that the platform reviews. Its static helpers are shared with the other tests in the
 * package. operator() posts to the staff endpoint, signUp() registers and lands on 我的, and pet()
 * binds a pet through the API. Both signUp and pet switch to 我的 and settle before returning, so a
 * caller can tap there at once.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import phone.Screen;

/** The 我的 tab: the profile, provider enrollment and the theme; helpers for the tab's other tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    /** Acts as staff or another program: POST /_operator/{path} with the given query values. */
    static JSONObject operator(String path, String... values) throws Exception {
        // The values arrive as key/value pairs: even indexes are keys, appended as they are, and
        // odd indexes are values, URL-encoded as UTF-8. For example ("user", "u1", "result",
        // "approved") gives ?user=u1&result=approved. An odd count throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder url = new StringBuilder("https://api.petservice.example/_operator/" + path);
        for (int i = 0; i < values.length; i += 2)
            url.append(i == 0 ? '?' : '&').append(values[i]).append('=').append(URLEncoder.encode(values[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(url.toString()).openConnection();
        http.setRequestMethod("POST");
        // setDoOutput together with closing the empty output stream sends a POST with an empty
        // body.
        http.setDoOutput(true);
        http.getOutputStream().close();
        // Below 400 the body is read from the input stream; otherwise from the error stream, so an
        // error reply is parsed and returned rather than thrown. A body that is not a JSON object
        // throws JSONException.
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A new account on the 我的 tab. */
    static String signUp(Screen screen, String nickname) throws Exception {
        screen.open();
        String account = SignInTest.register(screen, nickname);
        // A busy machine may take longer than the screen's pause to sign in.
        for (int i = 0; i < 20 && !screen.shows("Hi, " + nickname); i++) screen.waitFor(500);
        screen.activity().showTab("我的");
        screen.settle();
        return account;
    }

    /** Binds a pet through the app's own client, quicker than the form (PetPassTest binds one there). */
    static JSONObject pet(Screen screen, String name) throws Exception {
        // The pet is created through the signed-in client, so it belongs to the account from
        // signUp; switching to 我的 and settling draws the tab with the new pet on it.
        JSONObject pet = screen.activity().api.post("/v1/pets", new JSONObject().put("name", name).put("kind", "猫咪")
                .put("breed", "英短").put("gender", "妹妹").put("birthday", "2023-05-01")).getJSONObject("pet");
        screen.activity().showTab("我的");
        screen.settle();
        return pet;
    }

    @Test
    public void editingTheProfileShowsIt() throws Exception {
        signUp(screen, "小雪");
        screen.tap("编辑资料");
        screen.type("朋友们怎么称呼你", "雪球妈妈");
        screen.tap("保存资料");
        // A missing city shows as an error on that field, not as a toast.
        assertEquals("请填写城市", screen.error("填写城市"));
        screen.type("填写城市", "济南市");
        screen.type("写一句关于你和毛孩子的话", "家有两只猫");
        screen.tap("保存资料");
        assertTrue(screen.shows("雪球妈妈"));
        assertTrue(screen.shows("家有两只猫"));
    }

    @Test
    public void theChosenThemeIsKeptAfterRestart() throws Exception {
        signUp(screen, "月亮");
        screen.tap("主题装扮");
        screen.tap("晚安暖夜");
        screen.tap("完成");
        assertTrue(screen.shows("当前：🌙 晚安暖夜"));
        // reopen restarts the activity, so this assertion checks the saved theme rather than
        // in-memory state.
        screen.reopen();
        screen.activity().showTab("我的");
        screen.settle();
        assertTrue(screen.shows("当前：🌙 晚安暖夜"));
        assertTrue(screen.activity().theme.isDark);
        screen.tap("主题装扮");
        screen.tap("挑一个你喜欢的颜色");
        // The three sliders set red 0x5b, green 0x9f and blue 0xdb, which after the restart must
        // read back as the brand colour 0xff5b9fdb: alpha ff, then those three bytes in order.
        screen.slide("红色", 0x5b);
        screen.slide("绿色", 0x9f);
        screen.slide("蓝色", 0xdb);
        screen.tap("确定");
        screen.tap("使用这个颜色");
        screen.tap("完成");
        screen.reopen();
        screen.activity().showTab("我的");
        screen.settle();
        assertTrue(screen.shows("当前：🎨 自定义"));
        assertEquals(0xff5b9fdb, screen.activity().theme.brand);
    }

    @Test
    public void aReviewedProviderApplication() throws Exception {
        signUp(screen, "暖窝救助站");
        screen.tap("去申请 ›");
        screen.tap("救助/领养机构");
        screen.type("对外展示名称", "暖窝救助站");
        screen.type("联系电话", "0531-8888 6666");
        screen.type("区县", "历下区");
        screen.type("详细地址", "泉城路 1 号");
        screen.type("服务介绍", "流浪猫救助与领养");
        screen.type("紧急联系电话", "13900001111");
        screen.tap("我已阅读并同意平台服务规则、担保结算规则与隐私协议");
        screen.tap("提交入驻申请");
        // Submitting with no photos fails on the venue photo first, before any file is picked.
        assertEquals("请先选择场所照片", screen.toast());
        screen.tap("选择场所照片（未选择）");
        screen.pick(PetPassTest.photo());
        screen.tap("选择机构证明（未选择）");
        screen.pick(PetPassTest.photo());
        screen.tap("提交入驻申请");
        assertEquals("入驻申请已提交，请等待平台审核", screen.toast());
        assertTrue(screen.shows("当前入驻状态：已提交（审核中）"));
        // The platform approves as staff, and the screen shows it only after 刷新审核进度 fetches the
        // new status.
        operator("provider-review", "user", screen.activity().api.currentUserId(), "result", "approved");
        screen.tap("刷新审核进度");
        assertTrue(screen.shows("当前入驻状态：已通过"));
    }
}
