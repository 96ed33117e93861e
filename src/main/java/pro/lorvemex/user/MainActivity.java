/*
 * Hosts every screen of the app in one activity. onCreate builds the screen helper objects and a
 * frame that stacks a scrolling body under a hidden full-screen thread panel, then shows either
 * the home tab or sign-in, depending on whether the Api holds a session. Navigation goes through
 * enter, which checks the session and records the tab; page then clears the body and rebuilds the
 * bottom bar before a helper fills the body. Network work goes through runApi: it runs on a thread
 * pool, hands results back on the main thread, and sends a 401 that left no session to expired.
 * The tab field is the shared state: it is empty while sign-in shows, and back handling,
 * notification opening and the unread badge all consult it.
 */
package pro.lorvemex.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher activity: the sign-in screen, the bottom navigation and the page body that every
 * screen object fills.
 */
public class MainActivity extends Activity {
    /** The shop has no bar tab of its own; 我的 opens it. */
    private static final String SHOP = "商城";
    /**
     * TRACKING and ADOPTION are tab values without a bar tab of their own, so enter selects the
     * home tab in the bar for them.
     */
    private static final String TRACKING = "宠物定位";
    private static final String ADOPTION = "安心领养";

    /**
     * The palette in use. restyle replaces it, and label, input and bubble read it on each call,
     * so views already built keep their old colors until showTab draws the page again.
     */
    CreamTheme.Palette theme;
    Api api;
    IslandScreens screens;
    ChatAvatars avatars;
    Conversation conversations;
    RtcCalls rtc;
    FriendQr friendQr;
    NearbyScreens nearby;
    ShopScreens shop;
    AdoptionScreens adoptions;
    /** True between onResume and onPause. */
    boolean foreground;

    /**
     * A cached pool lets several runApi calls wait on the network at once. onDestroy calls
     * shutdownNow on it, and runApi's isDestroyed check drops any result that arrives afterwards.
     */
    private final ExecutorService work = Executors.newCachedThreadPool();
    private FrameLayout root;
    private ScrollView scroll;
    private LinearLayout body;
    /** The chat thread fills the screen; its message list cannot live inside the scrolling body. */
    private LinearLayout thread;
    /**
     * Rebuilt by each page call for a non-empty tab. It is null while sign-in or the chat thread
     * shows, and refreshUnreadBadge does nothing in that case.
     */
    private CreamNavigation navigation;
    /** The tab on screen; empty while the sign-in screen shows. */
    private String tab = "";
    /** The tab that opened 宠物定位, where its back leads. */
    private String trackingFrom = CreamNavigation.HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is loaded and applied before build, so the root background and the first page
        // use its colors.
        theme = CreamTheme.load(this);
        setTheme(theme.themeStyle);
        api = new Api(this);
        screens = new IslandScreens(this);
        avatars = new ChatAvatars(this);
        conversations = new Conversation(this);
        rtc = new RtcCalls(this);
        // Both rtc and conversations must exist before this hook-up, which is why conversations is
        // created first.
        rtc.setChatWakeup(conversations::wake);
        friendQr = new FriendQr(this);
        nearby = new NearbyScreens(this);
        shop = new ShopScreens(this);
        adoptions = new AdoptionScreens(this);
        build();
        if (api.hasSession()) showTab(CreamNavigation.HOME); else signIn();
        // Runs after the first page is chosen, because openTapped acts only when tab is non-empty.
        openTapped(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tapped notification reaches the running activity here instead of recreating it, so
        // setIntent makes getIntent return the newest tap.
        setIntent(intent);
        openTapped(intent);
    }

    private UserPush push() {
        return ((UserApplication) getApplication()).push();
    }

    /** Opens what a tapped notification points to, once, for the user it was meant for. */
    private void openTapped(Intent intent) {
        // recordTap runs before the user lookup, so the tap is recorded even if no user can be
        // read below.
        push().recordTap(intent);
        String user;
        try {
            user = api.currentUserId();
        } catch (Exception error) {
            // Without a readable current user, consume is never called and a pending open stays in
            // place for a later call.
            return;
        }
        NotificationOpen.Open open = push().opens.consume(user);
        // consume runs before the tab check, so an open taken while no page shows is not kept.
        if (open == null || tab.isEmpty()) return;
        // A call open goes to RtcCalls with the action chosen on the notice; any other open goes
        // to NotificationInbox with the user id and notification id.
        if (open.call != null) rtc.openFromNotification(open.call, open.action);
        else new NotificationInbox(this).openVerified(user, open.notificationId);
    }

    /** Lays out the scrolling body, the full-screen chat thread and the navigation bar. */
    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(theme.background);
        scroll = new ScrollView(this);
        // Fill-viewport stretches the body to the screen height when its content is short.
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the body fills the width and grows with its
        // content, so the scroll view can scroll it.
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        thread = new LinearLayout(this);
        thread.setOrientation(LinearLayout.VERTICAL);
        thread.setPadding(dp(16), dp(12), dp(16), dp(12));
        thread.setVisibility(View.GONE);
        // The thread panel lies over the scroll view in the same frame, and openConversation swaps
        // which of the two is visible.
        root.addView(thread, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    LinearLayout body() {
        return body;
    }

    /** Clears the page and shows the bar with {@code current} selected; an empty tab hides it. */
    private void page(String current) {
        if (thread.getVisibility() == View.VISIBLE) {
            // conversations.leaveThread runs before the thread's views are removed and the
            // scrolling body comes back.
            conversations.leaveThread();
            thread.removeAllViews();
            thread.setVisibility(View.GONE);
            scroll.setVisibility(View.VISIBLE);
        }
        body.removeAllViews();
        scroll.scrollTo(0, 0);
        // The old bar is dropped and a new one built so the selected tab matches current, and
        // refreshUnreadBadge then gives the new bar the current total.
        if (navigation != null) root.removeView(navigation);
        navigation = null;
        if (current.isEmpty()) {
            body.setPadding(0, 0, 0, 0);
            return;
        }
        // The 100dp bottom padding exceeds the 96dp bar, so the last item of the body can scroll
        // clear of the bar laid over the screen's bottom.
        body.setPadding(dp(16), dp(12), dp(16), dp(100));
        navigation = new CreamNavigation(this, current);
        root.addView(navigation, new FrameLayout.LayoutParams(-1, dp(96), Gravity.BOTTOM));
        refreshUnreadBadge();
    }

    /** 服务 and 同城 (立即预约) open the services list, 商城 the shop; the others are the island's tabs. */
    void showTab(String name) {
        // enter returns false after switching to sign-in, so no helper draws into the sign-in
        // page.
        if (!enter(name)) return;
        if (nearbyTab()) nearby.show();
        else if (SHOP.equals(tab)) shop.show();
        else screens.show(name);
    }

    private boolean nearbyTab() {
        return CreamNavigation.SERVICES.equals(tab) || "同城".equals(tab);
    }

    /** Makes {@code name} the current tab with a cleared page; false (and sign-in) without a session. */
    private boolean enter(String name) {
        if (!api.hasSession()) {
            signIn();
            return false;
        }
        // first is true only when no tab was showing, as after sign-in or on launch with a
        // session, so conversations.resume is not repeated on every tab switch.
        boolean first = tab.isEmpty();
        tab = name;
        // Examples: 同城 gives the SERVICES bar, SHOP gives PROFILE, TRACKING gives HOME, and
        // MESSAGES, CREATE and PROFILE keep their own name.
        String bar = nearbyTab() ? CreamNavigation.SERVICES : SHOP.equals(name) ? CreamNavigation.PROFILE
                : CreamNavigation.MESSAGES.equals(name) || CreamNavigation.CREATE.equals(name)
                || CreamNavigation.PROFILE.equals(name) ? name : CreamNavigation.HOME;
        page(bar);
        if (first) conversations.resume();
        // For pages drawn by nearby, shop, tracking or adoption code, IslandScreens is told to
        // leave; island tabs skip this because screens.show follows in showTab.
        if (nearbyTab() || SHOP.equals(name) || TRACKING.equals(name) || ADOPTION.equals(name)) screens.leave();
        return true;
    }

    // ---------------------------------------------------------------- sign-in

    private void signIn() {
        // Clearing tab first makes authenticatedPage false, and makes openTapped and report treat
        // the app as signed out.
        tab = "";
        page("");
        CreamLogin login = new CreamLogin(this, body, "登录猫屿狗");
        EditText account = login.field("账号", R.drawable.ic_auth_person, InputType.TYPE_CLASS_TEXT, View.AUTOFILL_HINT_USERNAME, 16);
        EditText password = login.field("密码", R.drawable.ic_auth_lock,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, View.AUTOFILL_HINT_PASSWORD, 10);
        login.add(login.action("登录", () -> {
            String name = account.getText().toString(), secret = password.getText().toString();
            // Success goes to signedIn and failure goes to report. With tab empty, report only
            // shows a toast, so a wrong password never leads to expired.
            runApi(() -> api.login(name, secret), result -> signedIn());
        }), 18);
        login.add(login.link("注册新账号", 15, this::register), 8);
        // The providers list is fetched after the page is drawn, and the phone link is added only
        // if tab is still empty when the answer arrives.
        runApi(api::authProviders, providers -> {
            if (tab.isEmpty() && offersPhone(providers))
                login.add(login.link("手机验证码登录", 15, this::phoneSignIn), 0);
        });
    }

    /**
     * Example: {"providers":["password","phone"]} gives true; a missing array or one without
     * "phone" gives false.
     */
    private static boolean offersPhone(JSONObject providers) {
        JSONArray list = providers.optJSONArray("providers");
        for (int i = 0; list != null && i < list.length(); i++)
            if ("phone".equals(list.optString(i))) return true;
        return false;
    }

    private void register() {
        page("");
        CreamLogin login = new CreamLogin(this, body, "注册新账号");
        EditText account = login.field("账号（2–32 个字符）", R.drawable.ic_auth_person, InputType.TYPE_CLASS_TEXT, View.AUTOFILL_HINT_USERNAME, 16);
        EditText password = login.field("密码（至少 8 位）", R.drawable.ic_auth_lock,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, View.AUTOFILL_HINT_PASSWORD, 10);
        EditText nickname = login.field("昵称", R.drawable.ic_auth_paw, InputType.TYPE_CLASS_TEXT, null, 10);
        login.add(login.action("注册", () -> {
            String name = account.getText().toString(), secret = password.getText().toString();
            String nick = nickname.getText().toString();
            runApi(() -> api.register(name, secret, nick), result -> signedIn());
        }), 18);
        login.add(login.link("已有账号，去登录", 15, this::signIn), 8);
    }

    private void phoneSignIn() {
        page("");
        CreamLogin login = new CreamLogin(this, body, "手机验证码登录");
        EditText phone = login.field("手机号", R.drawable.ic_auth_phone, InputType.TYPE_CLASS_PHONE, View.AUTOFILL_HINT_PHONE, 16);
        EditText code = login.field("验证码", R.drawable.ic_auth_lock, InputType.TYPE_CLASS_NUMBER, null, 10);
        // A one-element array lets the lambdas keep the challenge id. optString yields an empty
        // string when the id is missing, which still blocks sign-in, and a second request replaces
        // the id.
        String[] challenge = {""};
        login.add(login.link("获取验证码", 15, () -> {
            String number = phone.getText().toString();
            runApi(() -> api.requestPhoneChallenge(number), result -> {
                challenge[0] = result.optString("challengeId");
                toast("验证码已发送");
            });
        }), 8);
        login.add(login.action("登录", () -> {
            String number = phone.getText().toString(), digits = code.getText().toString();
            if (challenge[0].isEmpty()) { toast("请先获取验证码"); return; }
            runApi(() -> api.loginWithPhone(number, challenge[0], digits), result -> signedIn());
        }), 18);
        login.add(login.link("使用账号密码登录", 15, this::signIn), 8);
    }

    private void signedIn() {
        // bind queues the device binding for the new account before the home page shows; the
        // binding itself waits for an open push channel.
        push().bind();
        showTab(CreamNavigation.HOME);
    }

    /** The session ended on the server or on this device: every screen forgets it and sign-in shows. */
    void expired() {
        // reset runs before signIn, so the helpers drop the old user's data before the sign-in
        // page is drawn.
        reset();
        signIn();
        toast("登录已失效，请重新登录");
    }

    void signOut() {
        // Logout runs on the pool while the page switches at once. The empty JSONObject only fills
        // runApi's result type, and a later failure only shows a toast because tab is then empty.
        runApi(() -> { push().signOut(api); return new JSONObject(); }, done -> { });
        reset();
        signIn();
    }

    void signOutAfterPasswordChange() {
        signOut();
        toast("密码已修改，请使用新密码登录");
    }

    /** Drops what every screen object holds for the signed-in user. */
    private void reset() {
        rtc.reset();
        conversations.pause();
        conversations.leaveThread();
        avatars.clear();
        screens.clear();
        nearby.clear();
        shop.clear();
    }

    boolean authenticatedPage() {
        return !tab.isEmpty() && !isFinishing();
    }

    boolean allowsCallNotice(CallNotice notice) {
        try {
            // Any failure reading the current user refuses the notice.
            return notice.account.equals(api.currentUserId());
        } catch (Exception error) {
            return false;
        }
    }

    // ---------------------------------------------------------------- navigation targets

    void openConversation(String peerId, String nickname, ChatAvatars.Portrait portrait) {
        // The thread replaces the island page, so screens.leave runs. tab becomes MESSAGES, so
        // back and the next page call leave the thread, and page("") removes the bar so the thread
        // fills the screen.
        screens.leave();
        tab = CreamNavigation.MESSAGES;
        page("");
        scroll.setVisibility(View.GONE);
        thread.setVisibility(View.VISIBLE);
        conversations.open(thread, peerId, nickname, portrait);
    }

    void refreshUnreadBadge() {
        if (navigation == null) return;
        // Sums every value of conversations.unread: {"a":2,"b":3} gives a badge of 5, and optInt
        // counts a non-number as 0.
        int total = 0;
        for (Iterator<String> keys = conversations.unread.keys(); keys.hasNext(); )
            total += conversations.unread.optInt(keys.next());
        navigation.setUnread(total);
    }

    void pickTheme() {
        new CreamThemePicker(this).show();
    }

    void selectTheme(String id) {
        restyle(CreamTheme.select(this, id));
    }

    void selectCustomTheme(int color) {
        restyle(CreamTheme.selectCustom(this, color));
    }

    /** Applies a palette in place; the page is drawn again for the tab on screen. */
    private void restyle(CreamTheme.Palette palette) {
        theme = palette;
        // setTheme affects views made later; showTab redraws the current tab with the new palette,
        // while a sign-in page only gets the new background.
        setTheme(palette.themeStyle);
        root.setBackgroundColor(palette.background);
        if (!tab.isEmpty()) showTab(tab);
    }

    void openNotificationInbox() {
        showTab(CreamNavigation.MESSAGES);
        // showTab comes first, so the messages page is cleared and selected before the
        // notification list is drawn into it.
        screens.notifications();
    }

    void openNotificationRecord(JSONObject notification) {
        new NotificationInbox(this).open(notification);
    }

    void openAdoptions() {
        if (!enter(ADOPTION)) return;
        adoptions.list();
    }

    void openAdoptionNotification(String applicationId) {
        if (!enter(ADOPTION)) return;
        adoptions.application(applicationId);
    }

    /** 宠物定位 / 防走丢: the user's pets, each opening its pet pass, where collar and lost mode are set. */
    void openTracking() {
        // from is captured before enter overwrites tab. Reopening tracking from itself keeps the
        // earlier origin, so back never leads to tracking again.
        String from = tab;
        if (!enter(TRACKING)) return;
        if (!TRACKING.equals(from)) trackingFrom = from;
        body.addView(button("返回", () -> showTab(trackingFrom)));
        body.addView(label("宠物定位", 24));
        body.addView(label("打开毛孩子的宠物通行证，绑定项圈编号，走失时开启走失模式。", 14));
        runApi(() -> api.get("/v1/pets"), result -> {
            JSONArray pets = result.optJSONArray("pets");
            // The user may have left while the request ran, so the list is added only if tracking
            // is still the tab.
            if (!TRACKING.equals(tab)) return;
            if (pets == null || pets.length() == 0) body.addView(label("还没有绑定毛孩子", 15));
            for (int i = 0; pets != null && i < pets.length(); i++) {
                JSONObject pet = pets.optJSONObject(i);
                // Each iteration captures its own pet, so each button opens the pass of the pet it
                // names.
                if (pet != null) body.addView(button(pet.optString("name") + " · 宠物通行证", () -> PetPassDialogs.open(this, pet)));
            }
        });
    }

    void openServiceOrders() {
        // enter clears the page and selects the services bar before nearby draws; with no session,
        // nearby is not called.
        if (enter(CreamNavigation.SERVICES)) nearby.orders();
    }

    void openServiceCategory(String category) {
        if (enter(CreamNavigation.SERVICES)) nearby.showCategory(category);
    }

    void openServiceOrderNotification(String orderId) {
        if (enter(CreamNavigation.SERVICES)) nearby.openOrder(orderId);
    }

    void openComplaintNotification(String complaintId) {
        if (enter(CreamNavigation.SERVICES)) nearby.openComplaint(complaintId);
    }

    void openProductOrderNotification(String productOrderId) {
        if (enter(SHOP)) shop.openOrder(productOrderId);
    }

    /** 消息推送: whether this phone gets pushes, and the switch that turns them off and on. */
    void showPushSettings(LinearLayout container) {
        TextView state = label(push().opened() ? "消息推送：已开启" : "消息推送：未连接", 15);
        container.addView(state);
        // Two buttons, off first, then on. setEnabled reports from a worker thread, so the label
        // is set through runOnUiThread: a null failure shows the new state, anything else shows
        // the failure text.
        for (boolean enabled : new boolean[]{false, true})
            container.addView(button(enabled ? "开启推送" : "关闭推送", () -> push().setEnabled(enabled, failure ->
                    runOnUiThread(() -> state.setText(failure == null
                            ? (enabled ? "消息推送：已开启" : "消息推送：已关闭") : "消息推送：" + failure)))));
    }

    // ---------------------------------------------------------------- shared widgets

    int dp(float value) {
        // Example: at density 2.75, dp(16) = round(44.0) = 44 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Kotlin callers pass an Int, which it does not widen to Float. */
    int dp(int value) {
        return dp((float) value);
    }

    TextView label(String text, int sp) {
        return CreamUi.text(this, text, sp, theme.text, false);
    }

    Button button(String text, Runnable onClick) {
        return CreamUi.softButton(this, text, onClick);
    }

    EditText input(String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setTextColor(theme.text);
        edit.setHintTextColor(theme.muted);
        return edit;
    }

    int bubble(boolean mine) {
        return mine ? theme.brandSoft : theme.surfaceSoft;
    }

    int avatarInk() {
        return theme.brandDeep;
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs {@code task} off the main thread and hands its result to {@code onSuccess} on it. A
     * cancelled task is dropped; a failure is shown, and a lost session leads to sign-in.
     */
    <T> void runApi(Callable<T> task, Consumer<T> onSuccess) {
        work.execute(() -> {
            try {
                T result = task.call();
                // The isDestroyed check keeps callbacks from touching the views of a destroyed
                // activity.
                runOnUiThread(() -> { if (!isDestroyed()) onSuccess.accept(result); });
            } catch (CancellationException ignored) {
                // The page that asked is gone.
            } catch (Exception error) {
                runOnUiThread(() -> { if (!isDestroyed()) report(error); });
            }
        });
    }

    private void report(Exception error) {
        // expired runs only for a 401 while a tab shows and the Api no longer holds a session; any
        // other 401 only shows a toast.
        if (error instanceof Api.Failure && ((Api.Failure) error).status == 401 && !tab.isEmpty() && !api.hasSession()) {
            expired();
            return;
        }
        String message = error.getMessage();
        // A message with at least one Han character, such as 无效的请求地址 from WireRules, is shown as
        // is; one like "timeout" is replaced by the generic text.
        toast(message != null && message.matches(".*[\\p{IsHan}].*") ? message : "操作未完成，请检查输入或稍后重试");
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        screens.onResume();
        // Conversations resume only while a signed-in page shows, which matches enter's
        // first-entry resume.
        if (!tab.isEmpty()) conversations.resume();
        rtc.onResume();
    }

    @Override
    protected void onPause() {
        foreground = false;
        conversations.pause();
        rtc.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        rtc.onDestroy();
        conversations.destroy();
        avatars.destroy();
        work.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // friendQr sees the result first, and screens gets it only if friendQr returns false, so
        // one request code is handled once.
        if (friendQr.onActivityResult(requestCode, resultCode, data)) return;
        screens.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        rtc.onPermissionResult(requestCode);
    }

    @Override
    public void onBackPressed() {
        // Back is offered in order to calls, the chat thread, tracking, adoption, and then the
        // nearby, shop or island helper; the default back runs only if none takes it.
        if (rtc.back()) return;
        if (thread.getVisibility() == View.VISIBLE) {
            showTab(CreamNavigation.MESSAGES);
            return;
        }
        if (TRACKING.equals(tab)) {
            showTab(trackingFrom);
            return;
        }
        if (ADOPTION.equals(tab)) {
            if (!adoptions.back()) showTab(CreamNavigation.HOME);
            return;
        }
        // With tab empty, as on sign-in, no helper is asked, so back goes straight to the default.
        if (nearbyTab() ? nearby.back() : SHOP.equals(tab) ? shop.back() : !tab.isEmpty() && screens.back()) return;
        super.onBackPressed();
    }
}
