package pro.lorvemex.user;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

final class IslandScreens {
    private static final int PHOTO = 6222, MOVIE = 6223;
    private final MainActivity a;
    private String tab = "", page = "", me = "";
    private final Map<String, Button> chatLinks = new HashMap<>();
    private int pickerGeneration = -1;
    private Uri selection; private Button picked; private Runnable refreshOpenGroup;
    private boolean refreshIdentityOnResume;
    private boolean selectedVideo;
    private Runnable identityReturn;
    private Consumer<Uri> externalPhotoCallback;
    private int externalMediaCode = -1;

    /**
     * 21600000 ms is six hours; clear() passes 0 instead.
     */
    IslandScreens(MainActivity a) { this.a = a; IslandMedia.purge(a, 21600000L); }
    void updateUnread() {
        for (Map.Entry<String, Button> entry : chatLinks.entrySet()) {
            Button link = entry.getValue();
            // The tag holds the plain contact name, so the unread suffix is always rebuilt from
            // it. With base "小白" and 3 unread the text is "小白  ·  3 条未读".
            String base = (String) link.getTag();
            int unread = a.conversations.unread.optInt(entry.getKey());
            String text = base + (unread > 0 ? "  ·  " + unread + " 条未读" : "");
            // Text is set only when it changes, avoiding needless relayout on every unread update.
            if (!text.contentEquals(link.getText())) {
                link.setText(text);
                link.setContentDescription("与" + base + "聊天" + (unread > 0 ? "，" + unread + " 条未读" : ""));
            }
        }
    }

    // Bumped on every page change so that late callbacks of an old page are ignored.
    private volatile int generation;
    /**
     * With no core threads and an unbounded queue, photo jobs run one at a time on a single worker
     * that exits after 8 idle seconds.
     */
    private final ThreadPoolExecutor photos = new ThreadPoolExecutor(0, 1, 8, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private final Set<IslandMedia.Item> videoFiles = new HashSet<>();
    private String feedChannel = "推荐";
    private String feedQuery = "";

    private Button link(LinearLayout parent, String text, Runnable action) { Button b = new Button(a, null, android.R.attr.borderlessButtonStyle); b.setAllCaps(false); b.setText(text); b.setTextSize(15f); b.setTextColor(a.theme.brandDeep); b.setMinHeight(a.dp(48)); b.setOnClickListener(v -> action.run()); parent.addView(b); return b; }
    /**
     * The set is locked because items may be added or released from other threads; each item is
     * closed once, then the set is emptied.
     */
    private void releaseVideos() { synchronized (videoFiles) { for (IslandMedia.Item item : videoFiles) item.close(); videoFiles.clear(); } }
    private void releaseVideo(IslandMedia.Item item) { synchronized (videoFiles) { videoFiles.remove(item); item.close(); } }

    void leave() {
        chatLinks.clear(); refreshOpenGroup = null; refreshIdentityOnResume = false; identityReturn = null; generation++; photos.getQueue().clear(); releaseVideos(); page = ""; tab = ""; selection = null; picked = null; pickerGeneration = -1;
    }
    /**
     * Unlike leave(), this also forgets the user, resets feed filters and purges all cached media.
     */
    void clear() { leave(); me = ""; feedChannel = "推荐"; feedQuery = ""; IslandMedia.purge(a, 0); }

    void show(String tab) {
        this.tab = tab;
        switch (tab) {
            case "首页", "社区", "猫狗圈" -> feed();
            case "发布" -> compose(false);
            case "消息" -> contacts();
            case "我的" -> profile();
            // An unknown tab resets the screen state fully.
            default -> clear();
        }
    }

    boolean back() {
        if (backIdentity()) return true;
        // Returning false on a root page or with no tab lets the caller apply its default back
        // behaviour.
        if (tab.isEmpty() || "root".equals(page)) return false;
        returnToTab();
        return true;
    }
    boolean backIdentity() {
        if (!"identity".equals(page) || identityReturn == null) return false;
        generation++;
        // identityReturn is cleared before running it, so a nested back call cannot run the same
        // return action twice.
        Runnable action = identityReturn;
        identityReturn = null;
        refreshIdentityOnResume = false;
        page = "";
        action.run();
        return true;
    }

    private void returnToTab() {
        // Backing out of 发布 goes to the community tab instead of reopening the compose form.
        if ("发布".equals(tab)) { a.showTab("猫狗圈"); return; }
        show(tab);
    }

    private void begin(String next) {
        // Every page switch resets per-page state and bumps the generation before views are
        // removed, so queued photo jobs and pending responses from the old page cannot write into
        // the new one.
        chatLinks.clear(); refreshOpenGroup = null; a.avatars.clear(); page = next; generation++; photos.getQueue().clear(); releaseVideos(); pickerGeneration = -1; selection = null; picked = null;
        a.body().removeAllViews();
        // Root and identity pages have no back link; back() and backIdentity() handle them
        // instead.
        if (next.equals("root") || next.equals("identity")) return;
        // The community-style tabs all return under the 猫狗圈 label.
        String owner = Arrays.asList("社区", "发布", "首页").contains(tab) ? "猫狗圈" : tab;
        link(a.body(), "返回" + owner, this::returnToTab);
    }
    private void title(String text) { TextView title = a.label(text, 26); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); a.body().addView(title); }
    private void text(LinearLayout parent, String value, int sp) { TextView t = a.label(value, sp); t.setPadding(0, a.dp(4), 0, a.dp(4)); parent.addView(t); }
    private void note(LinearLayout parent, String value) { text(parent, value, 15); }
    private void add(View view) { a.body().addView(view); }
    private LinearLayout row(LinearLayout parent) { LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setOrientation(LinearLayout.HORIZONTAL); parent.addView(row); return row; }
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12));
        card.setBackground(CreamHome.rounded(a, a.theme.surface, 20, a.theme.line));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = a.dp(10);
        card.setLayoutParams(params);
        return card;
    }
    private LinearLayout block() { LinearLayout box = card(); add(box); return box; }
    private EditText field(String label, String hint, int max) { TextView tv = a.label(label, 15); a.body().addView(tv); EditText edit = a.input(hint); edit.setId(View.generateViewId()); tv.setLabelFor(edit.getId()); edit.setSingleLine(true); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); add(edit); return edit; }
    private Spinner list(String label, String... values) { TextView tv = a.label(label, 15); add(tv); Spinner spin = new Spinner(a); spin.setId(View.generateViewId()); tv.setLabelFor(spin.getId()); spin.setContentDescription(label); spin.setMinimumHeight(a.dp(48)); ArrayAdapter<String> adapter = new ArrayAdapter<>(a, android.R.layout.simple_spinner_item, values); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spin.setAdapter(adapter); add(spin); return spin; }

    /**
     * A missing object or JSON null gives "" instead of the text "null".
     */
    private static String str(JSONObject src, String key) { return src == null || src.isNull(key) ? "" : src.optString(key, "").trim(); }
    private static String name(JSONObject user) { String n = str(user, "nickname"); return n.isEmpty() ? "岛友" : n; }
    /**
     * Keeps at most the first 10 characters; shorter values are returned whole.
     */
    private static String day(String value) { return value.substring(0, Math.min(10, value.length())); }
    private static String value(EditText edit) { return edit.getText().toString().trim(); }
    private static boolean require(EditText edit, String message) { if (!value(edit).isEmpty()) return true; edit.setError(message); edit.requestFocus(); return false; }
    private static boolean idOk(String value) { return WireRules.entityId(value); }
    /**
     * Arguments alternate key, value; keys must be Strings and an odd count throws.
     */
    private static JSONObject obj(Object... values) throws JSONException { JSONObject object = new JSONObject(); for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); return object; }

    private void ask(String title, String message, String action, Runnable confirm) { new AlertDialog.Builder(a).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton(action, (d, w) -> confirm.run()).show(); }
    private void request(Button button, Callable<JSONObject> call, Consumer<JSONObject> done) {
        // The token pins this request to the page that started it; any later generation bump makes
        // it stale.
        final int token = generation;
        // A disabled button means a call is already running, so a second tap is ignored instead of
        // sending the request twice.
        if (button != null) { if (!button.isEnabled()) return; button.setEnabled(false); }
        a.runApi(() -> {
            // A call is dropped if the page changed while it waited; on failure the button is
            // re-enabled only if its page is still current.
            try { if (token != generation) throw new CancellationException(); return call.call(); }
            catch (Exception e) { if (button != null) a.runOnUiThread(() -> { if (token == generation) button.setEnabled(true); }); throw e; }
        }, response -> { if (token != generation || a.isFinishing() || a.isDestroyed()) return; if (button != null) button.setEnabled(true); done.accept(response); });
    }
    private void refresh(Callable<JSONObject> call, Consumer<JSONObject> done) {
        // The status and retry views belong to this page only, so a failure after navigating away
        // must not change them.
        final int token = generation;
        final TextView status = a.label("正在加载…", 15); add(status);
        // Retry rebuilds the whole current tab rather than repeating just this call.
        final Button retry = link(a.body(), "重新加载", () -> show(tab)); retry.setVisibility(View.GONE);
        a.runApi(() -> {
            try { return call.call(); }
            catch (Exception e) { a.runOnUiThread(() -> { if (token == generation) { status.setText("暂时未能加载"); retry.setVisibility(View.VISIBLE); } }); throw e; }
        }, response -> { if (token != generation) return; a.body().removeView(status); a.body().removeView(retry); done.accept(response); });
    }

    private void profile() {
        begin("root"); LinearLayout page = CreamUi.column(a); add(page);
        page.addView(CreamUi.pageHeader(a, "我的主页", "个人资料与毛孩子档案",
                CreamUi.softButton(a, "主题装扮", a::pickTheme)));
        LinearLayout box = CreamUi.card(a, 14);
        box.addView(CreamUi.text(a, "账号与安全", 16, a.theme.text, true));
        LinearLayout push = CreamUi.column(a);
        a.showPushSettings(push);
        box.addView(push, CreamUi.lp(-1, -2, a.dp(8)));
        LinearLayout buttons = CreamUi.column(a);
        Button identity = CreamUi.softButton(a, "实名认证",
                () -> identityVerification(this::profile));
        Button password = CreamUi.softButton(a, "修改密码", this::passwordSettings);
        Button keyTransfer = CreamUi.softButton(a, "聊天换机", a.conversations::openKeyTransfer);
        Button blocked = CreamUi.softButton(a, "黑名单管理", this::blockedUsers);
        Button privacy = CreamUi.softButton(a, "隐私与数据导出", this::privacyExports);
        Button exit = CreamUi.softButton(a, "退出登录", a::signOut);
        Button deleteAccount = CreamUi.softButton(a, "注销账号", this::accountDeletion);
        deleteAccount.setTextColor(a.theme.coral);
        Button[][] grid = {{identity, password}, {keyTransfer, blocked}, {privacy, exit}};
        for (Button[] pair : grid) {
            LinearLayout actions = CreamUi.row(a);
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1);
            left.setMarginEnd(a.dp(8));
            actions.addView(pair[0], left);
            actions.addView(pair[1], new LinearLayout.LayoutParams(0, -2, 1));
            buttons.addView(actions, CreamUi.lp(-1, -2, a.dp(8)));
        }
        Button updates = CreamUi.softButton(a, "检查更新",
                () -> AppUpdateActivity.open(a));
        buttons.addView(updates, CreamUi.lp(-1, -2, a.dp(8)));
        buttons.addView(deleteAccount, CreamUi.lp(-1, -2, a.dp(8)));
        box.addView(buttons);
        add(box);
        refresh(() -> obj("user", a.api.get("/v1/me").getJSONObject("user"),
                "pets", a.api.get("/v1/pets").getJSONArray("pets")), data -> fillProfile(box, data));
    }

}
