/*
 * Builds the member screens of an Android pet community app in code: feed, posting, profile, pets
 * and health records, privacy, identity, friends, notifications and group chat, all inside
 * activity.body(). show(tab) picks a screen, and the screen methods start with begin(), which
 * clears the body and page fields and increments generation. Network calls go through request(),
 * refresh() or accountRequest(); these capture generation and drop results that land after a page
 * change. Thumbnails, video downloads, the contacts poller and HomeTimeline check the same stamp.
 * onActivityResult, back() and onResume() are never called inside this class, so picks, back
 * handling and identity reloads depend on the caller.
 */
package pro.lorvemex.user;

import android.app.Activity;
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
import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.text.InputType;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;
import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;

/**
 * Holds all per-screen state for one MainActivity. The screens share the single body container, so
 * only one page is live at a time, and the current generation value identifies it. Click handlers
 * and the result lambdas of runApi touch views directly, while the call lambdas post any view
 * changes through runOnUiThread.
 */
final class IslandScreens {
    /**
     * Request codes for startActivityForResult. pick() and pickMediaFor() both use PHOTO for an
     * image pick and MOVIE for an MP4 pick, and onActivityResult uses the code to tell which kind
     * of file came back.
     */
    private static final int PHOTO = 6222, MOVIE = 6223;
    private final MainActivity activity;
    /**
     * tab is the last value given to show(); it decides the back label and what refresh's retry
     * reopens. page is the name passed to the latest begin(): "root" and "identity" get no back
     * link, and back() treats "root" as top level. me is the signed-in user id, empty until
     * fillProfile or HomeTimeline.load sets it; postCard uses it to hide follow and block on your
     * own posts.
     */
    private String tab = "", page = "", me = "";
    /**
     * Maps a contact id to its conversation button and is filled by drawContacts. begin() and
     * leave() clear it, so updateUnread only rewrites buttons of the contacts page that is on
     * screen.
     */
    private final Map<String, Button> chatLinks = new HashMap<>();
    /**
     * The generation at the moment pick() opened the file picker, or -1. onActivityResult takes a
     * form pick only while this still equals generation, so a picker result that returns after the
     * user moved to another page is dropped.
     */
    private int pickerGeneration = -1;
    /**
     * selection is the content Uri chosen through pick() for the open form, and pickButton shows
     * the choice. refreshOpenGroup reloads the visible group chat and is set only by groupChat.
     * begin() resets all three, so a new form starts with nothing selected.
     */
    private Uri selection; private Button pickButton; private Runnable refreshOpenGroup;
    /**
     * Set after a verification link opens in the browser. onResume() reloads the identity page
     * once and clears the flag, and backIdentity() also clears it.
     */
    private boolean refreshIdentityOnResume;
    /**
     * Whether selection is a video. onActivityResult writes it together with selection, compose's
     * remove button clears it, and compose copies it on submit.
     */
    private boolean selectedVideo;
    /**
     * The action backIdentity() runs to leave the identity page. showIdentityVerification sets it
     * before begin(), which leaves it intact; leave() and backIdentity() clear it.
     */
    private Runnable identityReturn;
    /**
     * The callback of a pick started by pickMediaFor, paired with externalMediaCode, which holds
     * PHOTO, MOVIE or -1. Only one such pick is tracked: a newer call overwrites the older
     * callback, and pick() clears both so its result reaches the form path instead.
     */
    private Consumer<Uri> externalMediaCallback;
    private int externalMediaCode = -1;

    /**
     * The constructor and clear() both call IslandMedia.purge; the constructor passes a fixed age
     * argument and clear() passes 0.
     */
    IslandScreens(MainActivity activity) { this.activity = activity; IslandMedia.purge(activity, 21600000L); }
    /**
     * Rebuilds each contact button label from its base name, which drawContacts stored as the
     * button's tag, plus the unread count from activity.conversations.unread. optInt yields 0 for
     * a contact with no entry, which leaves the bare name. For a base label X with 3 unread, the
     * text becomes "X  ·  3 条未读" and the spoken description gives the same count.
     */
    void updateUnread() {
        for (Map.Entry<String, Button> entry : chatLinks.entrySet()) {
            Button link = entry.getValue();
            String base = (String) link.getTag();
            int unread = activity.conversations.unread.optInt(entry.getKey());
            String text = base + (unread > 0 ? "  ·  " + unread + " 条未读" : "");
            // Text and description are written only when the text changed, so repeated unread
            // updates leave unchanged buttons alone.
            if (!text.contentEquals(link.getText())) {
                link.setText(text);
                link.setContentDescription("与" + base + "聊天" + (unread > 0 ? "，" + unread + " 条未读" : ""));
            }
        }
    }

    // Bumped on every page change so that late callbacks of an old page are ignored.
    private volatile int generation;
    /**
     * With core size 0, at most one thread and an unbounded queue, thumbnails download strictly
     * one at a time in queue order. The thread exits after 8 idle seconds. begin() and leave()
     * empty the queue so thumbnails of a page that is gone never start.
     */
    private final ThreadPoolExecutor photos = new ThreadPoolExecutor(0, 1, 8, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Video downloads kept open while a player dialog may use them. mediaButton adds to the set
     * from a background thread, so every access locks the set itself; begin() and leave() close
     * and drop all of them.
     */
    private final Set<IslandMedia.Item> videoFiles = new HashSet<>();
    /**
     * The feed channel and search text outlive begin(), so returning to the feed restores them.
     * Only clear() resets them to the first channel and an empty query.
     */
    private String feedChannel = "推荐";
    private String feedQuery = "";

    /**
     * Adds a borderless, non-capitalised button at least 48dp tall to parent and returns it.
     * Callers that need the button inside its own handler create it with an empty action and then
     * call setOnClickListener, which replaces the listener set here.
     */
    private Button link(LinearLayout parent, String text, Runnable action) { Button b = new Button(activity, null, android.R.attr.borderlessButtonStyle); b.setAllCaps(false); b.setText(text); b.setTextSize(15f); b.setTextColor(activity.theme.brandDeep); b.setMinHeight(activity.dp(48)); b.setOnClickListener(v -> action.run()); parent.addView(b); return b; }
    /**
     * Closes and forgets every kept video under the set's lock, so a download finishing in the
     * background cannot add to the set halfway through.
     */
    private void releaseVideos() { synchronized (videoFiles) { for (IslandMedia.Item item : videoFiles) item.close(); videoFiles.clear(); } }
    /**
     * Removes one video from the set before closing it. Used when a player dialog is dismissed and
     * when a download result arrives for a page that is gone.
     */
    private void releaseVideo(IslandMedia.Item item) { synchronized (videoFiles) { videoFiles.remove(item); item.close(); } }

    /**
     * Drops all page state without touching the views. Incrementing generation makes every pending
     * request, thumbnail, watcher and video load of the current page ignore its result; the
     * thumbnail queue is emptied and videos are closed. me and the feed settings survive.
     */
    void leave() {
        chatLinks.clear(); refreshOpenGroup = null; refreshIdentityOnResume = false; identityReturn = null; generation++; photos.getQueue().clear(); releaseVideos(); page = ""; tab = ""; selection = null; pickButton = null; pickerGeneration = -1;
    }
    /**
     * A full reset on top of leave(): it also forgets the user id and feed settings and purges
     * media with 0. show() falls back to this for an unknown tab, which also leaves tab empty so
     * back() returns false.
     */
    void clear() { leave(); me = ""; feedChannel = "推荐"; feedQuery = ""; IslandMedia.purge(activity, 0); }

    /**
     * tab is stored before dispatching because begin() builds the back label from it and refresh's
     * retry reopens it with show(tab). Three tabs share the feed, and the compose tab opens the
     * ordinary, not lost-pet, form.
     */
    void show(String tab) {
        this.tab = tab;
        switch (tab) {
            case "首页", "社区", "猫狗圈" -> feed();
            case "发布" -> compose(false);
            case "消息" -> contacts();
            case "我的" -> profile();
            default -> clear();
        }
    }

    /**
     * Returns true when the press was handled here. The identity page is checked first because
     * begin("identity") gives it no back link and it returns to its own caller. On a "root" page,
     * or with no tab, the press is left to the caller.
     */
    boolean back() {
        if (backIdentity()) return true;
        if (tab.isEmpty() || "root".equals(page)) return false;
        returnToTab();
        return true;
    }
    /**
     * generation is incremented before the stored action runs, so any identity load still in
     * flight is ignored. identityReturn is cleared first so the action cannot re-enter this
     * method. page is blanked so a later onResume() does not reload the identity page.
     */
    boolean backIdentity() {
        if (!"identity".equals(page) || identityReturn == null) return false;
        generation++;
        Runnable action = identityReturn;
        identityReturn = null;
        refreshIdentityOnResume = false;
        page = "";
        action.run();
        return true;
    }

    /**
     * Leaving a page opened from the compose tab switches to the feed tab through activity.showTab
     * rather than rebuilding a fresh compose form. Every other tab is rebuilt with show(tab).
     */
    private void returnToTab() {
        if ("发布".equals(tab)) { activity.showTab("猫狗圈"); return; }
        show(tab);
    }

    /**
     * The single switch point between pages. Page state is dropped and generation incremented
     * before the body is emptied, so no late callback of the old page can draw into the new one;
     * the thumbnail queue, kept videos, picker stamp and avatar cache are reset too. Pages other
     * than "root" and "identity" get a back link. The three feed-related tabs label it with 猫狗圈,
     * so tab 发布 yields 返回猫狗圈, while tab 消息 yields 返回消息.
     */
    private void begin(String next) {
        chatLinks.clear(); refreshOpenGroup = null; activity.avatars.clear(); page = next; generation++; photos.getQueue().clear(); releaseVideos(); pickerGeneration = -1; selection = null; pickButton = null;
        activity.body().removeAllViews();
        if (next.equals("root") || next.equals("identity")) return;
        String owner = Arrays.asList("社区", "发布", "首页").contains(tab) ? "猫狗圈" : tab;
        link(activity.body(), "返回" + owner, this::returnToTab);
    }
    private void title(String text) { TextView title = activity.label(text, 26); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); activity.body().addView(title); }
    private void text(LinearLayout parent, String value, int sp) { TextView t = activity.label(value, sp); t.setPadding(0, activity.dp(4), 0, activity.dp(4)); parent.addView(t); }
    private void note(LinearLayout parent, String value) { text(parent, value, 15); }
    private void add(View view) { activity.body().addView(view); }
    private LinearLayout row(LinearLayout parent) { LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setOrientation(LinearLayout.HORIZONTAL); parent.addView(row); return row; }
    /**
     * A full-width rounded card with a 10dp top margin. It is not attached here: block() adds it
     * to the body, and loadBlockedUsers adds it to its own container.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        card.setBackground(CreamHome.rounded(activity, activity.theme.surface, 20, activity.theme.line));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(10);
        card.setLayoutParams(params);
        return card;
    }
    /**
     * Appends a fresh card to the body and returns it so callers can fill it.
     */
    private LinearLayout block() { LinearLayout box = card(); add(box); return box; }
    /**
     * The label is linked to the field through setLabelFor, which needs a real view id, hence
     * generateViewId. LengthFilter caps typed and pasted text at max characters, and the field is
     * single-line.
     */
    private EditText field(String label, String hint, int max) { TextView tv = activity.label(label, 15); activity.body().addView(tv); EditText edit = activity.input(hint); edit.setId(View.generateViewId()); tv.setLabelFor(edit.getId()); edit.setSingleLine(true); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); add(edit); return edit; }
    /**
     * The first value is selected by default; callers send getSelectedItem() as the chosen text.
     */
    private Spinner list(String label, String... values) { TextView tv = activity.label(label, 15); add(tv); Spinner spin = new Spinner(activity); spin.setId(View.generateViewId()); tv.setLabelFor(spin.getId()); spin.setContentDescription(label); spin.setMinimumHeight(activity.dp(48)); ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, values); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spin.setAdapter(adapter); add(spin); return spin; }

    /**
     * Returns "" for a null object, a missing key or a JSON null, since isNull covers both. Other
     * values are converted to text and trimmed, so a number 4.2 comes back as "4.2". Most screens
     * rely on this to skip null checks.
     */
    private static String str(JSONObject src, String key) { return src == null || src.isNull(key) ? "" : src.optString(key, "").trim(); }
    /**
     * Returns the nickname, or 岛友 when it is empty or missing, so the result is never empty.
     */
    private static String name(JSONObject user) { String n = str(user, "nickname"); return n.isEmpty() ? "岛友" : n; }
    /**
     * Returns the first ten characters of a timestamp string, or the whole string when shorter. ""
     * stays "", which callers use to skip empty date lines.
     */
    private static String day(String value) { return value.substring(0, Math.min(10, value.length())); }
    private static String value(EditText edit) { return edit.getText().toString().trim(); }
    /**
     * On an empty trimmed value, sets the error, moves focus to the field and returns false so the
     * caller stops.
     */
    private static boolean require(EditText edit, String message) { if (!value(edit).isEmpty()) return true; edit.setError(message); edit.requestFocus(); return false; }
    /**
     * Checked before an id is placed in a request path or an action button is offered for it.
     */
    private static boolean idOk(String value) { return WireRules.entityId(value); }
    /**
     * Builds an object from alternating key and value arguments: obj("a", 1, "b", 2) gives
     * {"a":1,"b":2}. Keys must be strings and the count even, or a ClassCastException or
     * ArrayIndexOutOfBoundsException is thrown. A null value makes JSONObject.put drop that key.
     */
    private static JSONObject obj(Object... values) throws JSONException { JSONObject object = new JSONObject(); for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); return object; }

    /**
     * Confirmation dialog: confirm runs only on the positive button, and cancelling does nothing.
     */
    private void ask(String title, String message, String action, Runnable confirm) { new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton(action, (d, w) -> confirm.run()).show(); }
    /**
     * Standard call for one page; the generation at call time is the page's token. The button is
     * disabled until the call ends, so a second tap returns at once, and the call is skipped with
     * CancellationException if the page has already changed. On failure the button is re-enabled
     * only if the page is the same, and the exception is rethrown for runApi to report. On success
     * the result is dropped if the page changed or the activity is finishing or destroyed.
     */
    private void request(Button button, Callable<JSONObject> call, Consumer<JSONObject> done) {
        final int token = generation;
        if (button != null) { if (!button.isEnabled()) return; button.setEnabled(false); }
        activity.runApi(() -> {
            try { if (token != generation) throw new CancellationException(); return call.call(); }
            catch (Exception e) { if (button != null) activity.runOnUiThread(() -> { if (token == generation) button.setEnabled(true); }); throw e; }
        }, response -> { if (token != generation || activity.isFinishing() || activity.isDestroyed()) return; if (button != null) button.setEnabled(true); done.accept(response); });
    }
    /**
     * Loader for a page's main content. It appends a loading label and a hidden retry link to the
     * body, runs the call, and on success removes both and hands over the response. On failure, if
     * the page is still current, the label shows an error and the retry link appears. Retry calls
     * show(tab), which rebuilds the whole tab rather than the sub-page.
     */
    private void refresh(Callable<JSONObject> call, Consumer<JSONObject> done) {
        final int token = generation;
        final TextView status = activity.label("正在加载…", 15); add(status);
        final Button retry = link(activity.body(), "重新加载", () -> show(tab)); retry.setVisibility(View.GONE);
        activity.runApi(() -> {
            try { return call.call(); }
            catch (Exception e) { activity.runOnUiThread(() -> { if (token == generation) { status.setText("暂时未能加载"); retry.setVisibility(View.VISIBLE); } }); throw e; }
        }, response -> { if (token != generation) return; activity.body().removeView(status); activity.body().removeView(retry); done.accept(response); });
    }

    /**
     * Draws a settings card with the account buttons first, then loads the user and the pets. When
     * the data arrives, fillProfile clears the body and re-adds this same card at the end, so it
     * moves from the top to below the profile sections.
     */
    private void profile() {
        begin("root"); LinearLayout page = CreamUi.column(activity); add(page);
        page.addView(CreamUi.pageHeader(activity, "我的主页", "个人资料与毛孩子档案",
                CreamUi.softButton(activity, "主题装扮", activity::pickTheme)));
        LinearLayout box = CreamUi.card(activity, 14);
        box.addView(CreamUi.text(activity, "账号与安全", 16, activity.theme.text, true));
        LinearLayout push = CreamUi.column(activity);
        activity.showPushSettings(push);
        box.addView(push, CreamUi.lp(-1, -2, activity.dp(8)));
        LinearLayout buttons = CreamUi.column(activity);
        Button identity = CreamUi.softButton(activity, "实名认证",
                () -> identityVerification(this::profile));
        Button password = CreamUi.softButton(activity, "修改密码", this::passwordSettings);
        Button keyTransfer = CreamUi.softButton(activity, "聊天换机", activity.conversations::openKeyTransfer);
        Button blocked = CreamUi.softButton(activity, "黑名单管理", this::blockedUsers);
        Button privacy = CreamUi.softButton(activity, "隐私与数据导出", this::privacyExports);
        Button exit = CreamUi.softButton(activity, "退出登录", activity::signOut);
        Button deleteAccount = CreamUi.softButton(activity, "注销账号", this::accountDeletion);
        deleteAccount.setTextColor(activity.theme.coral);
        // Six buttons are laid out in three rows of two equal-width cells; the update check and
        // account deletion follow as full-width rows.
        Button[][] grid = {{identity, password}, {keyTransfer, blocked}, {privacy, exit}};
        for (Button[] pair : grid) {
            LinearLayout actions = CreamUi.row(activity);
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1);
            left.setMarginEnd(activity.dp(8));
            actions.addView(pair[0], left);
            actions.addView(pair[1], new LinearLayout.LayoutParams(0, -2, 1));
            buttons.addView(actions, CreamUi.lp(-1, -2, activity.dp(8)));
        }
        Button updates = CreamUi.softButton(activity, "检查更新",
                () -> AppUpdateActivity.open(activity));
        buttons.addView(updates, CreamUi.lp(-1, -2, activity.dp(8)));
        buttons.addView(deleteAccount, CreamUi.lp(-1, -2, activity.dp(8)));
        box.addView(buttons);
        add(box);
        // Both requests run in one background call. getJSONObject and getJSONArray throw when a
        // key is missing, so either gap fails the whole load and shows the retry link.
        refresh(() -> obj("user", activity.api.get("/v1/me").getJSONObject("user"),
                "pets", activity.api.get("/v1/pets").getJSONArray("pets")), data -> fillProfile(box, data));
    }


    private void fillProfile(LinearLayout out, JSONObject profile) {
        // me is taken from the loaded user, so pages drawn later can tell the signed-in user's own
        // posts.
        JSONObject user = profile.optJSONObject("user"); me = str(user, "id"); JSONArray pets = profile.optJSONArray("pets");

        // removeAllViews also detaches the loading label and the settings card from profile(); the
        // card can then be added again at the end.
        LinearLayout body = activity.body(); body.removeAllViews();

        // ── 岛民头像卡（surface 渐变 + 水印插画 + 头像圈 + ID + 编辑资料）──
        FrameLayout avatarCard = new FrameLayout(activity);
        GradientDrawable avatarBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{activity.theme.surface, activity.theme.brandSoft});
        avatarBg.setCornerRadius(activity.dp(26)); avatarBg.setStroke(activity.dp(1), activity.theme.line);
        avatarCard.setBackground(avatarBg); avatarCard.setClipToOutline(true); avatarCard.setElevation(activity.dp(3));
        ImageView decor = CreamUi.art(activity, R.drawable.art_sleepy, 96); decor.setAlpha(0.92f);
        FrameLayout.LayoutParams decorLp = new FrameLayout.LayoutParams(activity.dp(96), activity.dp(96), Gravity.END | Gravity.BOTTOM);
        decorLp.setMarginEnd(activity.dp(4)); avatarCard.addView(decor, decorLp);

        LinearLayout header = CreamUi.row(activity); header.setGravity(Gravity.TOP); header.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(18));
        String nick = name(user);
        TextView avatarInitial = CreamUi.text(activity, nick.isEmpty() ? "岛" : nick.substring(0, 1), 26, activity.theme.brandDeep, true);
        avatarInitial.setGravity(Gravity.CENTER);
        avatarInitial.setBackground(CreamTheme.rounded(activity.theme.surface, activity.dp(36), activity.dp(2), activity.theme.brandLight));
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(activity.dp(70), activity.dp(70)); avatarLp.setMarginEnd(activity.dp(14));
        header.addView(avatarInitial, avatarLp);
        LinearLayout info = CreamUi.column(activity); info.addView(CreamUi.text(activity, nick, 22, activity.theme.text, true));
        TextView idText = CreamUi.text(activity, "岛民 ID  " + me, 12, activity.theme.muted, false);
        idText.setTextIsSelectable(true); idText.setPadding(0, activity.dp(3), 0, activity.dp(4));
        info.addView(idText);
        String bio = str(user, "bio");
        if (!bio.isEmpty()) { TextView bioText = CreamUi.text(activity, bio, 13, activity.theme.text, false); bioText.setPadding(0, activity.dp(2), activity.dp(60), activity.dp(6)); info.addView(bioText); }
        info.addView(CreamUi.capsuleChip(activity, "编辑资料", false, () -> editProfile(user)), CreamUi.lp(-2, -2, activity.dp(4)));
        header.addView(info, CreamUi.weight(1, -2));
        avatarCard.addView(header); add(avatarCard);

        // ── 关注 / 粉丝 / 获赞 / 毛孩子数 ──
        LinearLayout statsCard = CreamUi.card(activity, 14);
        LinearLayout statsRow = CreamUi.row(activity);
        // optInt yields 0 when a count is missing, so the stats row always shows four numbers.
        statsRow.addView(CreamUi.statCell(activity, String.valueOf(user.optInt("followingCount")), "关注"), CreamUi.weight(1, -2));
        statsRow.addView(CreamUi.dividerVertical(activity), new LinearLayout.LayoutParams(activity.dp(1), activity.dp(28)));
        statsRow.addView(CreamUi.statCell(activity, String.valueOf(user.optInt("followerCount")), "粉丝"), CreamUi.weight(1, -2));
        statsRow.addView(CreamUi.dividerVertical(activity), new LinearLayout.LayoutParams(activity.dp(1), activity.dp(28)));
        statsRow.addView(CreamUi.statCell(activity, String.valueOf(user.optInt("likeCount")), "获赞"), CreamUi.weight(1, -2));
        statsRow.addView(CreamUi.dividerVertical(activity), new LinearLayout.LayoutParams(activity.dp(1), activity.dp(28)));
        statsRow.addView(CreamUi.statCell(activity, String.valueOf(pets == null ? 0 : pets.length()), "毛孩子"), CreamUi.weight(1, -2));
        statsCard.addView(statsRow); body.addView(statsCard, CreamUi.lp(-1, -2, activity.dp(14)));

        // ── 我的毛孩子（章节标题 + 可左右滑的宠物档案卡；末尾「+ 绑定毛孩子」）──
        LinearLayout petsCard = CreamUi.card(activity, 16);
        petsCard.addView(CreamUi.sectionHeader(activity, "我的毛孩子", "名字、照片和生日都属于它", "健康档案", () -> petArchives(true)));
        HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = CreamUi.row(activity); row.setGravity(Gravity.TOP);
        // Shows either one placeholder tile or one card per pet object; array entries that are not
        // objects are skipped.
        if (pets == null || pets.length() == 0) {
            LinearLayout empty = CreamUi.column(activity); empty.setGravity(Gravity.CENTER);
            empty.setBackground(CreamTheme.rounded(activity.theme.surfaceSoft, activity.dp(20)));
            empty.setPadding(activity.dp(14), activity.dp(16), activity.dp(14), activity.dp(16));
            empty.addView(CreamUi.art(activity, R.drawable.art_sleepy, 56));
            empty.addView(CreamUi.text(activity, "还没有绑定毛孩子", 13, activity.theme.text, true));
            empty.addView(CreamUi.text(activity, "添加照片、名字和生日", 11, activity.theme.muted, false));
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(activity.dp(168), activity.dp(156)); ep.setMarginEnd(activity.dp(10));
            row.addView(empty, ep);
        } else for (int i = 0; i < pets.length(); i++) {
            JSONObject pet = pets.optJSONObject(i); if (pet == null) continue; String petName = str(pet, "name"), petId = str(pet, "id");
            LinearLayout card = CreamUi.column(activity);
            card.setBackground(CreamTheme.rounded(activity.theme.surfaceSoft, activity.dp(20), activity.dp(1), activity.theme.line));
            card.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
            // Only the kind value 狗 selects the dog art; any other value gets the cat art.
            boolean isDog = "狗".equals(str(pet, "kind"));
            card.addView(CreamUi.art(activity, isDog ? R.drawable.art_bath : R.drawable.art_sleepy, 50));
            TextView title = CreamUi.text(activity, petName, 16, activity.theme.text, true);
            title.setPadding(0, activity.dp(6), 0, activity.dp(2));
            card.addView(title);
            card.addView(CreamUi.text(activity, str(pet, "kind") + " · " + str(pet, "breed"), 12, activity.theme.muted, false));
            if (!str(pet, "birthday").isEmpty()) card.addView(CreamUi.text(activity, "生日 " + day(str(pet, "birthday")), 11, activity.theme.coral, true));
            LinearLayout actions = CreamUi.row(activity); actions.setPadding(0, activity.dp(8), 0, 0);
            if (!str(pet, "photoObjectKey").isEmpty()) {
                Button photo = CreamUi.capsuleChip(activity, "看照片", false, () -> mediaPreview(str(pet, "photoObjectKey"), false));
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2); plp.setMarginEnd(activity.dp(6));
                actions.addView(photo, plp);
            }
            // The delete chip appears only for a well-formed pet id. After the server confirms,
            // profile() reloads the whole page.
            if (idOk(petId)) actions.addView(CreamUi.capsuleChip(activity, "删除档案", false, () -> ask("删除" + petName + "的档案？", "删除后，这个档案将不再出现在我的毛孩子里。", "删除", () -> request(null, () -> activity.api.delete("/v1/pets/" + petId), x -> profile()))));
            card.addView(actions);
            // Tapping the card body opens the pet's health page; the chips inside handle their own
            // taps.
            card.setOnClickListener(v -> healthRecords(pet));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(activity.dp(178), -2); cp.setMarginEnd(activity.dp(10));
            row.addView(card, cp);
        }
        // 末尾「+ 绑定毛孩子」与「领养毛孩子」入口
        LinearLayout add = CreamUi.column(activity); add.setGravity(Gravity.CENTER);
        add.setBackground(CreamUi.softRipple(activity, activity.theme.brandSoft, 20, activity.theme.brandLight));
        add.setPadding(activity.dp(12), activity.dp(18), activity.dp(12), activity.dp(18));
        add.addView(CreamUi.text(activity, "+", 32, activity.theme.brandDeep, true));
        add.addView(CreamUi.text(activity, "绑定毛孩子", 13, activity.theme.brandDeep, true));
        add.setContentDescription("绑定毛孩子"); add.setOnClickListener(v -> petForm());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(activity.dp(124), activity.dp(156)); ap.setMarginEnd(activity.dp(10));
        row.addView(add, ap);
        LinearLayout adopt = CreamUi.column(activity); adopt.setGravity(Gravity.CENTER);
        adopt.setBackground(CreamUi.softRipple(activity, CreamUi.alpha(activity.theme.coral, 26), 20, CreamUi.alpha(activity.theme.coral, 90)));
        adopt.setPadding(activity.dp(12), activity.dp(18), activity.dp(12), activity.dp(18));
        adopt.addView(CreamUi.art(activity, R.drawable.art_adoption, 46));
        adopt.addView(CreamUi.text(activity, "领养毛孩子", 13, activity.theme.coral, true));
        adopt.setContentDescription("领养毛孩子"); adopt.setOnClickListener(v -> activity.openAdoptions());
        row.addView(adopt, new LinearLayout.LayoutParams(activity.dp(124), activity.dp(156)));
        scroller.addView(row); petsCard.addView(scroller, CreamUi.lp(-1, -2, activity.dp(12)));
        body.addView(petsCard, CreamUi.lp(-1, -2, activity.dp(14)));

        // ── 主题栏目卡（大 emoji + 名称 / 当前主题 / ›，点击 pickTheme）──
        LinearLayout themeCardBox = CreamUi.card(activity, 14);
        LinearLayout themeRow = CreamUi.row(activity);
        TextView themeIcon = CreamUi.text(activity, "🎨", 20, 0xFFFFFFFF, true);
        themeIcon.setGravity(Gravity.CENTER);
        themeIcon.setBackground(CreamUi.primaryGradient(activity, 14));
        LinearLayout.LayoutParams themeIconLp = new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44));
        themeIconLp.setMarginEnd(activity.dp(12));
        themeRow.addView(themeIcon, themeIconLp);
        LinearLayout themeInfo = CreamUi.column(activity);
        themeInfo.addView(CreamUi.text(activity, "主题装扮", 16, activity.theme.text, true));
        themeInfo.addView(CreamUi.text(activity, "当前：" + activity.theme.emoji + " " + activity.theme.name, 12, activity.theme.muted, false));
        themeRow.addView(themeInfo, CreamUi.weight(1, -2));
        themeRow.addView(CreamUi.text(activity, "›", 22, activity.theme.muted, true));
        themeCardBox.addView(themeRow);
        themeCardBox.setContentDescription("主题装扮");
        themeCardBox.setOnClickListener(v -> activity.pickTheme());
        body.addView(themeCardBox, CreamUi.lp(-1, -2, activity.dp(14)));

        // ── 订单与退款（横幅 + 「去看看 ›」→ 服务订单）──
        body.addView(CreamUi.bannerCard(activity, "订单与退款", "查看服务订单与退款进度", "去看看 ›",
                activity.theme.brandDeep, activity.theme.brandSoft, R.drawable.art_shop, 84,
                activity::openServiceOrders), CreamUi.lp(-1, -2, activity.dp(14)));

        // ── 功能入口 2×4 ──
        LinearLayout tools = CreamUi.card(activity, 12);
        LinearLayout trow1 = CreamUi.row(activity);
        trow1.addView(CreamUi.menuTile(activity, "📋", "服务订单", activity.theme.brand, activity::openServiceOrders), CreamUi.weight(1, -2));
        trow1.addView(CreamUi.menuTile(activity, "🛍️", "商品商城", activity.theme.coral, () -> activity.showTab("商城")), CreamUi.weight(1, -2));
        trow1.addView(CreamUi.menuTile(activity, "📍", "宠物定位", activity.theme.secondary, activity::openTracking), CreamUi.weight(1, -2));
        trow1.addView(CreamUi.menuTile(activity, "🐾", "宠物档案", activity.theme.brandDeep, () -> petArchives(false)), CreamUi.weight(1, -2));
        tools.addView(trow1);
        LinearLayout trow2 = CreamUi.row(activity);
        trow2.addView(CreamUi.menuTile(activity, "🩺", "健康档案", activity.theme.mint, () -> petArchives(true)), CreamUi.weight(1, -2));
        trow2.addView(CreamUi.menuTile(activity, "💛", "安心领养", activity.theme.coral, activity::openAdoptions), CreamUi.weight(1, -2));
        trow2.addView(CreamUi.menuTile(activity, "🔔", "系统通知", activity.theme.secondary, this::notifications), CreamUi.weight(1, -2));
        trow2.addView(CreamUi.menuTile(activity, "🛡️", "实名认证", activity.theme.mint, this::verifyIdentity), CreamUi.weight(1, -2));
        tools.addView(trow2, CreamUi.lp(-1, -2, activity.dp(8)));
        body.addView(tools, CreamUi.lp(-1, -2, activity.dp(14)));
        // ── 商家 / 服务者入驻（横幅）──
        body.addView(CreamUi.bannerCard(activity, "成为服务者 / 商户入驻", "支持个人服务者、商家/门店与救助机构，审核通过后可登录商户端",
                "去申请 ›", activity.theme.brandDeep, activity.theme.brandSoft, R.drawable.art_hero_service, 84,
                this::providerApplication), CreamUi.lp(-1, -2, activity.dp(14)));

        // Re-attaches the settings card built in profile() as the last section.
        body.addView(out, CreamUi.lp(-1, -2, activity.dp(14)));
    }

    private void verifyIdentity() {
        identityVerification(this::profile);
    }

    /** 取得媒体对象的访问地址，并交给外部应用打开。 */
    private void mediaPreview(String objectKey, boolean video) {
        activity.runApi(() -> activity.api.get("/v1/media/" + Uri.encode(objectKey) + "/url"), response -> {
            String url = str(response, "url");
            if (url.isEmpty()) {
                activity.toast("暂时无法打开媒体");
                return;
            }
            try {
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (video) open.setDataAndType(Uri.parse(url), "video/*");
                activity.startActivity(open);
            } catch (Exception error) {
                activity.toast("没有可打开此媒体的应用");
            }
        });
    }

    private void blockedUsers() {
        // The load-more link is created with an empty action because loadBlockedUsers sets its
        // real listener on every call.
        begin("blocked-users"); title("黑名单管理"); LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.VERTICAL); add(out); loadBlockedUsers(out, link(activity.body(), "加载更多", () -> {}), "");
    }


    /**
     * Loads one page of blocked users into container and reuses loadMore for both retry and
     * paging. The listener first points at this same cursor, so a failed load can be retried. On
     * success it advances to the server's nextCursor; an empty cursor, or one equal to the current
     * one, hides the link, which stops paging when the cursor does not advance. An empty first
     * page shows the empty note, while later empty pages add nothing.
     */
    private void loadBlockedUsers(LinearLayout container, Button loadMore, String cursor) {
        var url = "/v1/me/blocks" + (cursor.isEmpty() ? "" : "?cursor=" + Uri.encode(cursor));
        loadMore.setOnClickListener(ignored -> loadBlockedUsers(container, loadMore, cursor));
        loadMore.setText("正在读取黑名单…");
        accountRequest(loadMore, () -> {
            try {
                return activity.api.get(url);
            } finally {
                // Left in place when the request fails; replaced below once the page has loaded.
                activity.runOnUiThread(() -> loadMore.setText("重试加载黑名单"));
            }
        }, result -> {
            var list = result.optJSONArray("users");
            if ((list == null || list.length() == 0) && cursor.isEmpty())
                note(container, "当前黑名单为空。");
            if (list != null) for (var index = 0; index < list.length(); index++) {
                var user = list.optJSONObject(index);
                if (user == null) continue;
                var id = str(user, "id");
                var row = card();
                container.addView(row);
                text(row, name(user), 18);
                note(row, "岛民 ID " + id);
                // Only ids of the form MYG plus eight digits get an unblock action; after success
                // blockedUsers() restarts from the first page.
                if (id.matches("MYG[0-9]{8}")) {
                    var remove = link(row, "移出黑名单", () -> {});
                    remove.setOnClickListener(ignored -> ask("移出黑名单？", "解除你对该用户的限制。", "移出", () -> accountRequest(remove,
                        () -> activity.api.put("/v1/users/" + id + "/block", obj("blocked", false)), ignoredResult -> {
                            activity.toast("已移出黑名单");
                            blockedUsers();
                        })));
                }
            }
            var more = str(result, "nextCursor");
            if (!more.isEmpty() && !more.equals(cursor)) {
                loadMore.setText("加载更多");
                loadMore.setOnClickListener(ignored -> loadBlockedUsers(container, loadMore, more));
                return;
            }
            loadMore.setVisibility(View.GONE);
        });
    }

    /**
     * The request button is built with an empty action so the dialog handler can pass that same
     * button to accountRequest. After a successful request, or on refresh, the whole page is
     * rebuilt from the server list.
     */
    private void privacyExports() {
        begin("privacy-exports"); title("隐私与数据导出");
        var request = link(activity.body(), "申请导出个人数据", () -> {});
        request.setOnClickListener(ignored -> ask(
            "申请导出个人数据？", "导出记录将在此处显示，文件可下载七天。", "确认申请", () -> accountRequest(request,
                () -> activity.api.post("/v1/privacy/data-export", new JSONObject()), result -> {
                    var created = result.optJSONObject("request");
                    activity.toast("ready".equals(str(created, "status")) ? "个人数据已可下载" : "已提交导出申请");
                    privacyExports();
                })));
        link(activity.body(), "刷新隐私记录", this::privacyExports);
        refresh(() -> activity.api.get("/v1/privacy/requests"), result -> {
            var list = result.optJSONArray("requests");
            var found = false;
            if (list != null) for (var index = 0; index < list.length(); index++) {
                var item = list.optJSONObject(index);
                // Only data_export entries are shown. If none exist, even when other request types
                // do, found stays false and the empty note appears.
                if (!"data_export".equals(str(item, "request_type"))) continue;
                found = true;
                var row = block();
                var status = str(item, "status");
                var id = str(item, "id");
                var until = str(item, "available_until");
                // A ready export whose available_until is now or past is shown as expired. The
                // download action is then withheld because the check below reads the adjusted
                // status.
                if ("ready".equals(status) && exportExpired(until)) status = "expired";
                var type = switch (status) {
                    case "requested", "processing" -> "处理中";
                    case "ready" -> "可下载";
                    case "failed" -> "生成失败";
                    case "expired" -> "已过期";
                    case "cancelled" -> "已取消";
                    default -> "状态待确认";
                };
                text(row, "个人数据导出 · " + type, 18);
                var requestedDay = day(str(item, "requested_at"));
                if (!requestedDay.isEmpty()) note(row, "申请日期：" + requestedDay);
                var untilDay = day(until);
                if (!untilDay.isEmpty()) note(row, "有效期至：" + untilDay);
                if ("ready".equals(status) && idOk(id)) {
                    var download = link(row, "打开导出文件", () -> {});
                    // The access URL is requested only on tap, then opened in the browser if it
                    // passes openTrustedWebLink's checks.
                    download.setOnClickListener(ignored -> accountRequest(download, () -> activity.api.post("/v1/privacy/data-export/" + id + "/access-url", new JSONObject()), access -> openTrustedWebLink(str(access, "accessUrl"))));
                }
            }
            if (!found) note(activity.body(), "暂无个人数据导出记录。");
        });
    }
    /**
     * True when the instant is now or earlier. An empty or unparsable value is not treated as
     * expired, so such an export stays downloadable.
     */
    private static boolean exportExpired(String value) {
        try { return !Instant.parse(value).isAfter(Instant.now()); }
        catch (DateTimeParseException ignored) { return false; }
    }

    /**
     * Checks locally that the current password is filled, that the new one has 8 to 72 characters
     * as counted by String.length, and that the confirmation matches. Only a response status of
     * password_changed counts as success and signs the user out; any other answer keeps the page
     * open with a message.
     */
    private void passwordSettings() {
        begin("change-password"); title("修改密码");
        note(activity.body(), "修改成功后需要用新密码重新登录。");
        var current = passwordField("当前密码");
        var next = passwordField("新密码（8–72 个字符）");
        var confirm = passwordField("再次输入新密码");
        var submit = link(activity.body(), "保存新密码", () -> {});
        submit.setOnClickListener(ignored -> {
            var oldPassword = current.getText().toString();
            var newPassword = next.getText().toString();
            if (oldPassword.isEmpty()) { current.setError("请输入当前密码"); return; }
            if (newPassword.length() < 8 || newPassword.length() > 72) { next.setError("新密码需要 8–72 个字符"); return; }
            // contentEquals compares against the Editable directly, without building a second
            // String.
            if (!newPassword.contentEquals(confirm.getText())) { confirm.setError("两次新密码不一致"); return; }
            accountRequest(submit, () -> activity.api.post("/v1/me/password", obj("oldPassword", oldPassword, "newPassword", newPassword)), result -> {
                if ("password_changed".equals(str(result, "status"))) activity.signOutAfterPasswordChange();
                else activity.toast("无法确认修改结果，请重试");
            });
        });
    }

    /**
     * Uses the same text as label and hint, caps the field at 72 characters to match the upper
     * bound checked on submit, and masks it with the password input type.
     */
    private EditText passwordField(String hint) {
        var field = field(hint, hint, 72);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }

    void identityVerification(Runnable back) {
        showIdentityVerification(back, null);
    }

    /**
     * identityReturn is stored before begin(), which does not clear it; begin("identity") adds no
     * back link, so this page's own back link and back() both rely on it. render serves both the
     * GET path and the response of starting a verification, so a new verification is shown without
     * a second request.
     */
    private void showIdentityVerification(Runnable back, JSONObject preloaded) {
        identityReturn = back;
        begin("identity"); title("实名认证");
        link(activity.body(), "返回上一页", () -> backIdentity());
        link(activity.body(), "刷新认证结果", () -> identityVerification(back));
        Consumer<JSONObject> render = result -> {
            var verification = result.optJSONObject("verification");
            var status = str(verification, "status");
            var state = switch (status) {
                case "pending" -> "认证中";
                case "verified" -> "已认证";
                // Both failed and rejected read as not passed. Any unknown or missing status reads
                // as not verified and falls through to the actions below.
                case "failed", "rejected" -> "未通过";
                case "expired" -> "已过期";
                default -> "未认证";
            };
            note(activity.body(), "认证状态：" + state);
            if ("verified".equals(status)) return;
            var link = str(verification, "launchUrl");
            // A launch link means verification is under way, so only the open button is offered.
            // refreshIdentityOnResume is set only when the browser actually started.
            if (!link.isEmpty()) {
                link(activity.body(), "打开实名认证页面", () -> {
                    if (openTrustedWebLink(link)) refreshIdentityOnResume = true;
                });
                return;
            }
            // The not-configured note appears only when the server explicitly sends
            // providerConfigured false; a missing flag still shows the start button.
            if (verification != null && verification.has("providerConfigured")
                && !verification.optBoolean("providerConfigured")) {
                note(activity.body(), "当前环境尚未开通实名认证。");
                return;
            }
            var start = link(activity.body(), "开始实名认证", () -> {});
            start.setOnClickListener(ignored -> accountRequest(start, () -> activity.api.post(
                "/v1/identity/verifications", new JSONObject()), created -> {
                // The page is rebuilt from the created verification before the link opens, so
                // returning from the browser finds the identity page and onResume() can refresh
                // it.
                showIdentityVerification(back, created);
                var providerLink = str(created.optJSONObject("verification"), "launchUrl");
                if (!providerLink.isEmpty() && openTrustedWebLink(providerLink))
                    refreshIdentityOnResume = true;
            }));
        };
        if (preloaded == null) refresh(() -> activity.api.get("/v1/identity/verifications/me"), render);
        else render.accept(preloaded);
    }

    /**
     * One-shot: the flag is cleared first, and the reload happens only if the identity page is
     * still open with a return action.
     */
    void onResume() {
        if (!refreshIdentityOnResume) return;
        refreshIdentityOnResume = false;
        if ("identity".equals(page) && identityReturn != null) identityVerification(identityReturn);
    }

    void providerApplication() {
        begin("provider-application");
        title("服务者 / 商户入驻");
        link(activity.body(), "返回我的", this::profile);
        link(activity.body(), "刷新审核进度", this::providerApplication);
        // Adapter handed to ProviderEnrollmentScreen. Back and refresh rebuild pages here, and
        // photo picks use the callback path of pickPhotoFor. Submissions go through
        // accountRequest, so they carry the user id and this page's generation.
        var host = new ProviderEnrollmentScreen.Host() {
            @Override public void onBackToProfile() { profile(); }
            @Override public void onRefreshEnrollment() { providerApplication(); }
            @Override public void pickPhoto(Consumer<Uri> consumeResult) { pickPhotoFor(consumeResult); }
            @Override public void submitScoped(Button button, Callable<JSONObject> operation, Consumer<JSONObject> onSuccess) {
                accountRequest(button, operation, onSuccess);
            }
        };
        refresh(() -> activity.api.get("/v1/provider-applications/me"), result -> {
            ProviderEnrollmentScreen.renderStatusAndForm(activity, host, result.optJSONObject("application"));
        });
    }

    /** Opens an HTTPS link with a host and without user info in a browser; returns whether it was launched. */
    private boolean openTrustedWebLink(String rawUrl) {
        Uri target = Uri.parse(rawUrl);
        // Only https URLs with a host and without a user-info part are launched.
        // CATEGORY_BROWSABLE limits the target to apps that accept browsable links; if no such app
        // exists, a message is shown and false is returned.
        if (!"https".equalsIgnoreCase(target.getScheme()) || target.getHost() == null || target.getUserInfo() != null) {
            activity.toast("无法打开该链接，请刷新后重试");
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, target)
                .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException missingBrowser) {
            activity.toast("没有可用的浏览器");
            return false;
        }
    }

    /** Runs the request bound to the signed-in user; a missing session is reported through runApi. */
    private void accountRequest(Button button, Callable<JSONObject> operation,
                                Consumer<JSONObject> onSuccess) {
        // The user id is read on the calling thread before any work is queued, so the operation
        // runs under the account that was signed in when the button was tapped.
        final String userId;
        try {
            userId = activity.api.currentUserId();
        } catch (IOException missingSession) {
            // Rethrowing the stored exception inside runApi lets runApi's normal error reporting
            // show the missing session instead of a separate message here.
            activity.runApi(() -> { throw missingSession; }, ignored -> {});
            return;
        }
        request(button, () -> activity.api.withUser(userId, operation), onSuccess);
    }

    /**
     * Looks up an existing deletion request through runApi directly, with its own generation
     * check, because a 404 means no request and is turned into an empty object rather than an
     * error. With a valid request id the page offers to cancel the request; otherwise it asks for
     * the exact confirmation phrase before submitting.
     */
    void accountDeletion() {
        begin("account-deletion"); title("注销账号");
        var notice = block(); text(notice, "账号注销说明", 19);
        note(notice, "提交注销申请后将立即退出当前设备登录，进入 15 天冷静期。冷静期结束后，系统会自动完成注销：清除登录凭证、推送设备、好友与群聊关系、宠物动态，并对账号资料永久匿名化。冷静期内可随时登录撤销申请。");
        var status = activity.label("正在查询注销状态…", 14); add(status);
        int captured = generation;
        activity.runApi(() -> {
            try { return activity.api.get("/v1/privacy/account-deletion"); }
            catch (Api.Failure failure) {
                // An empty object makes str() return "" for the id, so idOk fails and the
                // submission form is shown.
                if (failure.status == 404) return new JSONObject();
                throw failure;
            }
        }, result -> {
            if (captured != generation) return; activity.body().removeView(status);
            var request = result.optJSONObject("request");
            var id = str(request, "id");
            if (idOk(id)) {
                var pending = block(); text(pending, "账号正处于注销冷静期", 18);
                note(pending, "申请状态：" + str(request, "status") + "\u3000申请时间：" + day(str(request, "requested_at")));
                // A one-element array lets the button's own click handler pass that same button to
                // request() for disabling.
                var action = new Button[]{null};
                pending.addView(action[0] = activity.button("撤销注销申请", () ->
                    ask("撤销账号注销申请？", "撤销后账号将立即恢复正常使用。", "确认撤销", () -> request(action[0], () ->
                        activity.api.post("/v1/privacy/requests/" + id + "/cancel", new JSONObject()), ignored -> {
                            activity.toast("已撤销注销申请，账号已恢复正常");
                            profile();
                        }))));
            } else {
                var confirmation = field("确认口令", "请输入：删除我的猫屿狗账号", 32);
                var action = new Button[]{null};
                add(action[0] = activity.button("提交注销申请", () -> {
                    var phrase = value(confirmation);
                    // The phrase is compared after trimming and must equal the fixed text in the
                    // hint exactly; anything else marks the field and sends nothing.
                    if (!"删除我的猫屿狗账号".equals(phrase)) {
                        confirmation.setError("请输入完整口令：删除我的猫屿狗账号"); return;
                    }
                    ask("确认注销猫屿狗账号？", "提交后将进入 15 天冷静期并退出当前设备登录。", "确认注销", () ->
                        request(action[0], () -> activity.api.post("/v1/privacy/account-deletion",
                            obj("confirmation", phrase)), ignored -> {
                                activity.toast("已提交注销申请，15 天冷静期后自动完成处理");
                                activity.signOut();
                            }));
                }));
            }
            link(activity.body(), "返回我的主页", this::profile);
        });
    }


    /**
     * Prefills every field from the user object. An unknown gender value gives indexOf -1, which
     * Math.max turns into the first option.
     */
    private void editProfile(JSONObject user){
        begin("profile-edit");title("编辑资料");
        EditText nickname=field("昵称","朋友们怎么称呼你？",48);nickname.setText(str(user,"nickname"));
        Spinner gender=list("性别","保密","女","男");gender.setSelection(Math.max(0,Arrays.asList("保密","女","男").indexOf(str(user,"gender"))));
        EditText city=field("城市","填写城市",64);city.setText(str(user,"city"));EditText bio=field("介绍","写一句关于你和毛孩子的话",240);bio.setText(str(user,"bio"));

        final Button[] saveButton=new Button[1];
        add(saveButton[0]=activity.button("保存资料",()->{
            if(!require(nickname,"请填写昵称")||!require(city,"请填写城市"))return;
            String nameText=value(nickname),cityText=value(city),bioText=value(bio);
            String genderText=gender.getSelectedItem().toString();
            // avatarObjectKey is sent back unchanged. opt returns null when it is absent, and obj
            // then leaves the key out. On success the profile page is rebuilt.
            request(saveButton[0],()->activity.api.patch("/v1/me",obj("nickname",nameText,"gender",genderText,"city",cityText,"bio",bioText,"avatarObjectKey",user.opt("avatarObjectKey"))),saved->profile());
        }));
    }
    /**
     * health only changes the title. Both variants list the same pets, with a photo thumbnail and
     * viewer where present and a health-record link for pets with a valid id.
     */
    private void petArchives(boolean health){
        begin("pet-archives");
        title(health?"健康档案":"宠物档案");
        add(activity.button("添加宠物",this::petForm));
        refresh(()->activity.api.get("/v1/pets"),response->{
            JSONArray pets=response.optJSONArray("pets");
            if(pets==null||pets.length()==0){note(activity.body(),"还没有绑定宠物，先添加一份档案吧。");return;}
            for(int i=0;i<pets.length();i++){
                JSONObject pet=pets.optJSONObject(i); if(pet==null)continue;
                LinearLayout item=block();text(item,str(pet,"name"),20);
                note(item,(str(pet,"kind")+" "+str(pet,"breed")).trim());
                // Birthday and weight lines appear only when the values are present; weight is
                // printed as the server's text with a kg suffix.
                if(!str(pet,"birthday").isEmpty())note(item,"生日　"+day(str(pet,"birthday"))); if(!str(pet,"weightKG").isEmpty())note(item,"体重　"+str(pet,"weightKG")+" kg");
                String photoKey=str(pet,"photoObjectKey");
                if(!photoKey.isEmpty()){
                    thumbnail(item,photoKey,str(pet,"name")+"的照片"); mediaButton(item,"查看照片",photoKey,false);
                }
                if(idOk(str(pet,"id"))) link(item,"查看健康记录",()->healthRecords(pet));
            }
        });
    }
    private LinearLayout vBox(){
        LinearLayout layout=new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    /**
     * Shows three summary tiles for vaccine, deworming and checkup, then the full record list.
     * Each tile uses the first record of its type in the returned order: it shows the next due day
     * when present, else the recorded day, and 待记录 when no record matches. Tapping a tile opens
     * the form with that type selected.
     */
    private void healthRecords(JSONObject pet){
        begin("pet-health"); title(str(pet,"name")+"的健康档案");
        add(activity.button("出示宠物健康码 · 授权医院查阅",()->PetPassDialogs.open(activity,pet)));
        add(activity.button("添加健康记录",()->healthRecordForm(pet)));
        link(activity.body(),"查看其他宠物档案",()->petArchives(true));
        refresh(()->activity.api.get("/v1/pets/"+str(pet,"id")+"/health-records"),response->{
            JSONArray records=response.optJSONArray("records");
            // 类型快捷入口：点哪种类型就直接录哪种
            String[][] types={{"vaccine","💉","疫苗接种","记录加强针与到期日"},
                    {"deworming","🛡️","体内驱虫","按月/季度定期驱虫"},
                    {"checkup","🩺","年度体检","定期体检更安心"}};
            LinearLayout entry=row(activity.body());
            for(String[] type:types){
                String latest="待记录";
                String dueOn="";
                if(records!=null)for(int i=0;i<records.length();i++){
                    JSONObject item=records.optJSONObject(i);
                    if(item!=null&&type[0].equals(str(item,"type"))){latest=day(str(item,"recordedOn")); dueOn=day(str(item,"nextDueOn")); break;}
                }
                LinearLayout card=vBox();card.setPadding(activity.dp(12),activity.dp(12),activity.dp(12),activity.dp(12));
                card.setBackground(CreamTheme.rounded(activity.theme.surface,activity.dp(18),activity.dp(1),activity.theme.line));
                TextView emoji=activity.label(type[1],22);emoji.setGravity(Gravity.CENTER_HORIZONTAL);card.addView(emoji);
                TextView name=activity.label(type[2],14);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);name.setGravity(Gravity.CENTER_HORIZONTAL);card.addView(name);
                TextView hint=activity.label(dueOn.isEmpty()?latest:("下次 "+dueOn),12);hint.setTextColor(activity.theme.muted);hint.setGravity(Gravity.CENTER_HORIZONTAL);card.addView(hint);
                card.setOnClickListener(view->healthRecordForm(pet,type[0]));
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(activity.dp(4),0,activity.dp(4),0);
                entry.addView(card,p);
            }
            text(activity.body(),"最近健康记录",19);
            if(records==null||records.length()==0){note(activity.body(),"暂无健康记录，点击上方卡片可快速记录。");return;}
            for(int i=0;i<records.length();i++){
                JSONObject record=records.optJSONObject(i); if(record==null)continue;
                LinearLayout item=block();
                // A record marked allergyAlert gets a warning prefix on its title.
                boolean allergy=record.optBoolean("allergyAlert",false);
                String origin=str(record,"recordedByProviderName");
                text(item,(allergy?"⚠️ [过敏警示] ":"")+str(record,"title"),18);
                if(!origin.isEmpty()) note(item,"认证医院　"+origin+"（医院原始病历不可删除）");
                note(item,day(str(record,"recordedOn")));
                if(!str(record,"weightKG").isEmpty())note(item,"体重　"+str(record,"weightKG")+" kg");
                if(!str(record,"temperatureC").isEmpty())note(item,"体温　"+str(record,"temperatureC")+" °C");
                // The clinic line is skipped when it only repeats the provider name already shown
                // above.
                if(!str(record,"clinic").isEmpty()&&!str(record,"clinic").equals(origin))note(item,"就诊机构　"+str(record,"clinic"));
                if(!str(record,"note").isEmpty())note(item,str(record,"note"));
                if(!str(record,"nextDueOn").isEmpty())note(item,"下次日期　"+day(str(record,"nextDueOn")));
                String recordID=str(record,"id"),petID=str(pet,"id");
                // Only records with no recording provider, and with valid record and pet ids, can
                // be deleted. After the server confirms, the page reloads.
                if(origin.isEmpty()&&idOk(recordID)&&idOk(petID)) link(item,"删除本人记录",()->new AlertDialog.Builder(activity).setTitle("删除健康记录").setMessage("确认删除「"+str(record,"title")+"」？删除后不可恢复。").setNegativeButton("取消",null).setPositiveButton("确认删除",(d,w)->request(null,()->activity.api.delete("/v1/pets/"+petID+"/health-records/"+recordID),removed->{activity.toast("已删除这条记录");healthRecords(pet);})).show());
            }
        });
    }
    /**
     * Opens the form with the vaccine type selected.
     */
    private void healthRecordForm(JSONObject pet){healthRecordForm(pet,"vaccine");}
    /** 新增健康记录页：六类健康项用图标卡片，点哪个就录哪类（事件类型 type 随之写入）。 */
    private void healthRecordForm(JSONObject pet,String type){
        begin("pet-health-form"); title("新增健康记录 · "+str(pet,"name"));
        note(activity.body(),"选择记录类型");
        String[][] types={{"vaccine","💉","疫苗接种"},
                {"deworming","🛡️","驱虫记录"},
                {"checkup","🩺","体检记录"},
                {"weight","⚖️","体重称量"},
                {"visit","🏥","门诊就医"},
                {"growth","🐾","成长记录"}};
        String[] selected={type!=null&&!type.isEmpty()?type:"vaccine"};
        LinearLayout[] cards=new LinearLayout[6];
        // 高亮当前选中的类型卡片
        Runnable highlight=()->{
            for(int i=0;i<types.length;i++){
                if(cards[i]==null)continue;
                boolean chosen=types[i][0].equals(selected[0]);
                cards[i].setBackground(CreamTheme.rounded(chosen?activity.theme.brandSoft:activity.theme.surface,activity.dp(16),activity.dp(chosen?2:1),chosen?activity.theme.brandDeep:activity.theme.line));
            }
        };
        LinearLayout first=row(activity.body());
        LinearLayout second=row(activity.body());
        for(int i=0;i<6;i++){
            LinearLayout card=vBox();card.setPadding(activity.dp(10),activity.dp(12),activity.dp(10),activity.dp(12));
            TextView emoji=activity.label(types[i][1],22);emoji.setGravity(Gravity.CENTER_HORIZONTAL);card.addView(emoji);
            TextView name=activity.label(types[i][2],13);name.setGravity(Gravity.CENTER_HORIZONTAL);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);card.addView(name);
            int index=i;
            card.setOnClickListener(view->{selected[0]=types[index][0];highlight.run();});
            cards[i]=card;
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(activity.dp(4),activity.dp(4),activity.dp(4),activity.dp(4));
            (i<3?first:second).addView(card,p);
        }
        highlight.run();
        EditText titleInput=field("记录标题","例如：猫三联年度加强针 / 日常称重",80);
        EditText weightInput=field("体重 kg（称重必填，其余选填）","例如：4.2",12);
        weightInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The default date is today in the Asia/Shanghai zone, formatted as a four-digit year,
        // month and day joined by hyphens.
        Calendar today=Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        // Calendar.MONTH counts from 0, hence the +1; the picker callback below does the same with
        // its month argument.
        String[] date={String.format(Locale.ROOT,"%04d-%02d-%02d",today.get(Calendar.YEAR),today.get(Calendar.MONTH)+1,today.get(Calendar.DAY_OF_MONTH))};
        Button dateButton=activity.button("记录日期　"+date[0],()->new DatePickerDialog(activity,(picker,year,month,dayOfMonth)->{
            date[0]=String.format(Locale.ROOT,"%04d-%02d-%02d",year,month+1,dayOfMonth);
            // The button is found by tag because the lambda is built before dateButton is assigned
            // and cannot refer to it.
            Button shown=activity.body().findViewWithTag("health-date");
            if(shown!=null)shown.setText("记录日期　"+date[0]);
        },today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH)).show());
        dateButton.setTag("health-date");
        add(dateButton);
        EditText clinicInput=field("就诊机构（选填）","例如：瑞鹏宠物医院",80);
        EditText noteInput=field("备注说明（选填）","记录用药、反应或医嘱",300);
        Button[] saveButton={null};
        add(saveButton[0]=activity.button("保存记录",()->{
            String kind=selected[0];
            String recordTitle=value(titleInput);
            // A weight record with no title gets a default title; every other type must have one.
            if(recordTitle.isEmpty()&&"weight".equals(kind))recordTitle="日常称重";
            if(recordTitle.isEmpty()){activity.toast("请填写记录标题");return;}
            String weightText=value(weightInput);
            // Boxed so that null can mean no weight; in that case the key is left out of the body.
            Double weight;
            if(!weightText.isEmpty()){
                try{
                    double parsed=Double.parseDouble(weightText);
                    // parseDouble accepts NaN and Infinity, so those are rejected explicitly,
                    // along with values outside 0.01 to 300. "4.2" passes; "0" and "301" do not.
                    if(Double.isNaN(parsed)||Double.isInfinite(parsed)||parsed<0.01||parsed>300.0){activity.toast("请输入有效的体重数值（0.01–300 kg）");return;}
                    weight=parsed;
                }catch(NumberFormatException e){activity.toast("请输入有效的体重数值（例如 4.2）");return;}
            }else{
                if("weight".equals(kind)){activity.toast("体重称量记录请填写体重（kg）");return;}
                weight=null;
            }
            String clinicText=value(clinicInput),noteText=value(noteInput),recordedOn=date[0];
            String titleText=recordTitle;
            request(saveButton[0],()->{
                // The body is built on the background thread from values read on tap; weightKG is
                // added only when one was entered.
                JSONObject body=obj("type",kind,"title",titleText,"recordedOn",recordedOn,"clinic",clinicText,"note",noteText);
                if(weight!=null)body.put("weightKG",weight);
                return activity.api.post("/v1/pets/"+str(pet,"id")+"/health-records",body);
            },saved->{activity.toast("健康记录已保存");healthRecords(pet);});
        }));
        link(activity.body(),"返回健康记录",()->healthRecords(pet));
    }


    /**
     * Collects name, breed, kind, gender, birthday and a photo, all of them required. The photo
     * comes from pick(false); onActivityResult stores the result in selection and shows it on
     * pickButton.
     */
    private void petForm() {
        begin("pet-form"); title("绑定毛孩子"); EditText name = field("名字", "它叫什么？", 64);
        Spinner kind = list("种类", "猫咪", "狗狗", "其他"); EditText breed = field("品种", "例如：中华田园猫", 96);
        Spinner gender = list("性别", "未知", "妹妹", "弟弟"); String[] birthday = {""}; Calendar calendar = Calendar.getInstance();
        Button birth = activity.button("选择生日", () -> {
            DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, day) -> {
                birthday[0] = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day);
                Button saved = activity.body().findViewWithTag("pet-birth"); if (saved != null) saved.setText("生日　" + birthday[0]);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // setMaxDate with the current time keeps future birthdays out of the picker.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis()); dialog.show();
        }); birth.setTag("pet-birth"); add(birth);
        add(pickButton = activity.button("选择它的照片", () -> pick(false))); final Button[] submit = {null};
        add(submit[0] = activity.button("绑定", () -> {
            if (!require(name, "请填写名字") || !require(breed, "请填写品种")) return;
            if (birthday[0].isEmpty()) { activity.toast("请选择生日"); return; }
            Uri media = selection; if (media == null) { activity.toast("请选择一张照片"); return; }
            String petName = value(name), petBreed = value(breed), petKind = kind.getSelectedItem().toString(), petGender = gender.getSelectedItem().toString(), petBirthday = birthday[0];
            // This local shadows the field. The lambda compares it with this.generation, so a page
            // change during photo preparation cancels the request before the upload.
            int generation = this.generation;
            // The photo item is opened before the upload and closed after it through
            // try-with-resources. Inside withUser, the upload returns an object key that is then
            // attached to the new pet. On success the user goes back to the profile when on its
            // tab, and otherwise to the pet list.
            request(submit[0], () -> { String userId = activity.api.currentUserId(); try (IslandMedia.Item photo = IslandMedia.prepare(activity, media, false)) { return activity.api.withUser(userId, () -> { if (generation != this.generation) throw new CancellationException(); String photoKey = IslandMedia.upload(activity.api, photo, "pet"); return IslandMedia.attach(activity.api, "/v1/pets", obj("name", petName, "kind", petKind, "breed", petBreed, "gender", petGender, "birthday", petBirthday, "photoObjectKey", photoKey), photoKey); }); } }, response -> { activity.toast("已绑定" + petName); if ("我的".equals(tab)) profile(); else petArchives(false); });
        }));
    }

    private void feed() {
        // begin() must run first: HomeTimeline reads generation into its stamp at construction, so
        // its requests belong to this page.
        begin("root"); new HomeTimeline().start();
    }

    private LinearLayout postCard(JSONObject post, Runnable changed) { return postCard(post, null, changed); }

    /**
     * Builds one post card. foreignAuthor needs a well-formed author id that differs from me;
     * while me is still empty, every well-formed author counts as foreign. Actions, likes and
     * follows appear only for posts with a valid id. followed, when given, is a set shared between
     * cards and updated in place when the user follows or unfollows.
     */
    private LinearLayout postCard(JSONObject post, Set<String> followed, Runnable changed) {
        LinearLayout card = CreamUi.card(activity, 16); LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2); cardParams.topMargin = activity.dp(12); card.setLayoutParams(cardParams); String id = str(post, "id");
        String authorName = name(post.optJSONObject("author")); String pet = str(post, "petName");
        // Joins the created day, the pet and the location with separators, leaving out empty
        // parts; with only a day, the result is just that day.
        String facts = day(str(post, "createdAt")) + (pet.isEmpty() ? "" : " · 和" + pet)
            + (str(post, "location").isEmpty() ? "" : " · " + str(post, "location"));
        LinearLayout header = CreamUi.row(activity);
        TextView avatar = CreamUi.text(activity, authorName.isEmpty() ? "岛" : authorName.substring(0, 1), 16, activity.theme.brandDeep, true);
        avatar.setGravity(Gravity.CENTER); avatar.setBackground(CreamTheme.rounded(activity.theme.brandSoft, activity.dp(20))); LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40));
        avatarParams.setMarginEnd(activity.dp(10)); header.addView(avatar, avatarParams);
        LinearLayout author = CreamUi.column(activity); author.addView(CreamUi.text(activity, authorName, 16, activity.theme.text, true));
        if (!facts.trim().isEmpty()) author.addView(CreamUi.text(activity, facts, 12, activity.theme.muted, false));
        header.addView(author, CreamUi.weight(1, -2));
        String authorId = str(post.optJSONObject("author"), "id"); boolean foreignAuthor = authorId.matches("MYG[0-9]{8}") && !authorId.equals(me);
        if (idOk(id)) {
            String[] labels = foreignAuthor ? new String[]{"不再显示这条动态", "举报这条动态", "拉黑该作者"} : new String[]{"不再显示这条动态", "举报这条动态"};
            // The menu items map to hide (0), report (1) and block (2); the block item exists only
            // in the three-item list shown for foreign authors. Hide and block call changed so the
            // caller can remove the post or reload.
            Button manage = CreamUi.capsuleChip(activity, "···", false, () -> new AlertDialog.Builder(activity).setTitle("管理动态").setItems(labels, (dialog, choice) -> {
                if (choice == 0) request(null, () -> activity.api.post("/v1/posts/" + id + "/hide", new JSONObject()), ignored -> changed.run());
                else if (choice == 1) report(id);
                else ask("拉黑 " + authorName + "？", "拉黑后将不再看到对方动态，也无法互相发消息。", "确认拉黑", () -> request(null, () -> activity.api.post("/v1/users/" + authorId + "/block", obj("reason", "用户主动拉黑")), ignored -> { activity.toast("已拉黑该用户"); changed.run(); }));
            }).setNegativeButton("取消", null).show());
            manage.setContentDescription("管理动态"); header.addView(manage);
        }
        card.addView(header); String topic = str(post, "topic"); boolean lostPet = post.optBoolean("isLostPet");
        if (lostPet || !topic.isEmpty()) { LinearLayout tags = CreamUi.row(activity); tags.setPadding(0, activity.dp(8), 0, 0); if (lostPet) { TextView lost = CreamUi.badgePill(activity, "走失求助", -1, activity.theme.coral); LinearLayout.LayoutParams lostParams = new LinearLayout.LayoutParams(-2, -2); lostParams.setMarginEnd(activity.dp(6)); tags.addView(lost, lostParams); } if (!topic.isEmpty()) tags.addView(CreamUi.badgePill(activity, topic.startsWith("#") ? topic : "#" + topic, activity.theme.brandDeep, activity.theme.brandSoft)); card.addView(tags); }
        if (!str(post, "text").isEmpty()) { TextView body = CreamUi.text(activity, str(post, "text"), 15, activity.theme.text, false); body.setLineSpacing(activity.dp(3), 1); body.setPadding(0, activity.dp(10), 0, activity.dp(8)); card.addView(body); }
        JSONArray images = post.optJSONArray("media");
        // Media entries without an object key are skipped. Only the first entry gets an inline
        // thumbnail, and only when it is an image. Buttons are numbered from 1 when the post has
        // more than one entry.
        if (images != null) for (int index = 0; index < images.length(); index++) {
            JSONObject media = images.optJSONObject(index); String key = str(media, "objectKey"); if (key.isEmpty()) continue;
            boolean video = "video".equals(str(media, "kind"));
            if (index == 0 && !video) thumbnail(card, key, authorName + "分享的照片");
            mediaButton(card, (video ? "播放视频" : "查看照片") + (images.length() > 1 ? " " + (index + 1) : ""), key, video);
        }
        if (!idOk(id)) return card;
        View divider = new View(activity); divider.setBackgroundColor(activity.theme.line);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, activity.dp(1)); dividerParams.topMargin = activity.dp(10); dividerParams.bottomMargin = activity.dp(8); card.addView(divider, dividerParams);
        LinearLayout actions = CreamUi.row(activity); final Button[] likeButton = {null};
        // The count is adjusted from the server's active flag rather than predicted. With liked
        // false, 5 likes and active true, the count becomes 6; if the state did not change the
        // count stays, and it never goes below 0. The post object is updated too, so a re-render
        // shows the same state.
        likeButton[0] = CreamUi.capsuleChip(activity, (post.optBoolean("liked") ? "已赞 " : "赞 ") + post.optInt("likeCount"), post.optBoolean("liked"), () -> request(likeButton[0], () -> activity.api.post("/v1/posts/" + id + "/like", new JSONObject()), reaction -> { boolean wasLiked = post.optBoolean("liked"), nowLiked = reaction.optBoolean("active"); int likes = Math.max(0, post.optInt("likeCount") + (nowLiked == wasLiked ? 0 : (nowLiked ? 1 : -1))); try { post.put("liked", nowLiked).put("likeCount", likes); } catch (JSONException ignored) {} likeButton[0].setText((nowLiked ? "已赞 " : "赞 ") + likes); likeButton[0].setSelected(nowLiked); }));
        LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(-2, -2); likeParams.setMarginEnd(activity.dp(8)); actions.addView(likeButton[0], likeParams);
        Button comment = CreamUi.capsuleChip(activity, "评论 " + post.optInt("commentCount"), false, () -> comments(post)); LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(-2, -2); commentParams.setMarginEnd(activity.dp(8)); actions.addView(comment, commentParams);
        if (foreignAuthor) {
            // Following is known either from the shared set or from the post's own authorFollowed
            // flag. The reply's following value wins, with the requested value as fallback, and it
            // is written back to the set and to the post.
            final boolean[] following = {followed != null && followed.contains(authorId) || post.optBoolean("authorFollowed")};
            final Button[] follow = {null}; actions.addView(follow[0] = CreamUi.capsuleChip(activity, following[0] ? "已关注" : "关注作者", following[0], () -> { boolean next = !following[0]; request(follow[0], () -> activity.api.put("/v1/users/" + authorId + "/follow", obj("following", next)), reaction -> { following[0] = reaction.optBoolean("following", next); if (followed != null) { if (following[0]) followed.add(authorId); else followed.remove(authorId); } try { post.put("authorFollowed", following[0]); } catch (JSONException ignored) {} follow[0].setText(following[0] ? "已关注" : "关注作者"); follow[0].setSelected(following[0]); activity.toast(following[0] ? "已关注该岛友" : "已取消关注"); }); }));
        }
        card.addView(actions); return card;
    }

    /**
     * A lost-pet post counts as public only with the exact visibility value 公开.
     */
    private static boolean publicLostPost(JSONObject post) { return post.optBoolean("isLostPet") && "公开".equals(str(post, "visibility")); }

    /**
     * Loads up to 40 posts after cursor and, in the same call, the full list of followed user ids,
     * then shows only public lost-pet posts. Failures while paging the followed ids are ignored,
     * keeping whatever was collected; the loop ends when the cursor is empty or repeats. Because
     * filtering happens here, a page can show nothing and still offer a next page. A card change
     * reloads the same cursor.
     */
    private void lostPets(String cursor) {
        begin("lost-pets"); title("附近走失互助"); add(activity.button("发布走失求助", () -> compose(true)));
        String path = "/v1/posts?limit=40" + (cursor.isEmpty() ? "" : "&cursor=" + Uri.encode(cursor));
        refresh(() -> { JSONObject page = activity.api.get(path); JSONArray followed = new JSONArray(); String followingCursor = ""; try { while (true) { JSONObject response = activity.api.get("/v1/me/following" + (followingCursor.isEmpty() ? "" : "?cursor=" + Uri.encode(followingCursor))); JSONArray userIds = response.optJSONArray("userIds"); if (userIds != null) for (int index = 0; index < userIds.length(); index++) followed.put(userIds.optString(index)); String next = str(response, "nextCursor"); if (next.equals(followingCursor) || next.isEmpty()) break; followingCursor = next; } } catch (Exception ignored) {} return obj("page", page, "following", followed); }, response -> { JSONObject page = response.optJSONObject("page"); Set<String> followed = new HashSet<>(); JSONArray followedJson = response.optJSONArray("following"); if (followedJson != null) for (int index = 0; index < followedJson.length(); index++) followed.add(followedJson.optString(index)); int shown = 0; JSONArray posts = page == null ? null : page.optJSONArray("posts"); if (posts != null) for (int index = 0; index < posts.length(); index++) { JSONObject post = posts.optJSONObject(index); if (post != null && publicLostPost(post)) { add(postCard(post, followed, () -> lostPets(cursor))); shown++; } } if (shown == 0) note(activity.body(), "这一页暂无公开走失求助。"); String next = str(page, "nextCursor"); if (!next.isEmpty() && !next.equals(cursor)) add(activity.button("下一页求助", () -> lostPets(next))); });
    }

    /**
     * The chosen reason text is sent as the report reason after a second confirmation.
     */
    private void report(String id) {
        String[] reasons = {"骚扰或辱骂", "不实信息", "伤害动物", "其他不当内容"};
        new AlertDialog.Builder(activity).setTitle("举报原因").setItems(reasons, (dialog, choice) -> ask("提交举报？", "原因：" + reasons[choice], "提交", () -> request(null, () -> activity.api.post("/v1/posts/" + id + "/report", obj("reason", reasons[choice])), ignored -> activity.toast("举报已提交")))).setNegativeButton("取消", null).show();
    }

    /**
     * Adds a 160dp placeholder and loads the photo only when it first shows on screen; stamp is
     * the page's generation. Lazy watches pre-draw while the image is attached, stops once the
     * page is stale, the image is detached or loading has begun, and registers again when the
     * image is re-attached. The direct call after registering covers an image that is already
     * attached.
     */
    void thumbnail(LinearLayout host, String key, String label) {
        ImageView image = new ImageView(activity); image.setContentDescription(label); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(CreamHome.rounded(activity, activity.theme.surfaceSoft, 14, 0)); image.setClipToOutline(true);
        host.addView(image, new LinearLayout.LayoutParams(-1, activity.dp(160))); int stamp = generation;
        // Loads the photo only once the image first becomes visible on screen.
        class Lazy implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
            ViewTreeObserver observer;
            @Override public void onViewAttachedToWindow(View view) {
                observer = image.getViewTreeObserver();
                observer.addOnPreDrawListener(this);
            }
            @Override public void onViewDetachedFromWindow(View view) { stopObserving(); }
            void stopObserving() { if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this); observer = null; }
            void stop() { stopObserving(); image.removeOnAttachStateChangeListener(this); }
            @Override public boolean onPreDraw() {
                // A stale page or a finishing activity removes both listeners for good; returning
                // true never blocks drawing.
                if (stamp != generation || activity.isFinishing() || activity.isDestroyed()) { stop(); return true; }
                if (!image.isAttachedToWindow()) { stopObserving(); return true; }
                // getGlobalVisibleRect is false while the image is entirely off screen, so loading
                // waits for a later frame.
                if (!image.getGlobalVisibleRect(new Rect())) return true;
                // The listeners are removed before queueing, so each thumbnail is fetched at most
                // once. The download runs on the single photo thread and is scaled by
                // IslandMedia.preview with 600 as the size argument. A bitmap arriving after a
                // page change is recycled, and any failure hides the image.
                stop(); photos.execute(() -> { if (stamp != generation || activity.isDestroyed()) return; try (IslandMedia.Item photo = IslandMedia.download(activity, activity.api, key, false)) { Bitmap bitmap = IslandMedia.preview(photo.file, 600); activity.runOnUiThread(() -> { if (stamp == generation && !activity.isDestroyed()) image.setImageBitmap(bitmap); else bitmap.recycle(); }); } catch (Exception error) { activity.runOnUiThread(() -> { if (stamp == generation) image.setVisibility(View.GONE); }); } }); return true;
            }
        } Lazy lazy = new Lazy(); image.addOnAttachStateChangeListener(lazy); if (image.isAttachedToWindow()) lazy.onViewAttachedToWindow(image);
    }



    /**
     * Shows the post text, a comment field of up to 1000 characters and the loaded comment list.
     * Posting rebuilds this page, which reloads the list; each comment shows its author_name and
     * body fields.
     */
    private void comments(JSONObject post) {
        begin("comments");
        String postId = str(post, "id");
        title("\u8bc4\u8bba");
        if (!str(post, "text").isEmpty()) note(activity.body(), str(post, "text"));
        EditText input = field("\u5199\u8bc4\u8bba", "\u548c\u5c9b\u53cb\u8bf4\u70b9\u4ec0\u4e48", 1000);
        Button[] btn = {null};
        btn[0] = activity.button("\u53d1\u8868\u8bc4\u8bba", () -> {
            if (!require(input, "\u8bf7\u586b\u5199\u8bc4\u8bba")) return;
            String text = value(input);
            request(btn[0], () -> activity.api.post("/v1/posts/" + postId + "/comments", obj("text", text)), v -> comments(post));
        });
        add(btn[0]);
        refresh(() -> activity.api.get("/v1/posts/" + postId + "/comments"), data -> {
            JSONArray comments = data.optJSONArray("comments");
            if (comments == null || comments.length() == 0) { note(activity.body(), "\u8fd8\u6ca1\u6709\u8bc4\u8bba\u3002"); return; }
            for (int i = 0; i < comments.length(); i++) { JSONObject comment = comments.optJSONObject(i); if (comment == null) continue; LinearLayout item = block(); text(item, str(comment, "author_name"), 16); note(item, str(comment, "body")); }
        });
    }

    /**
     * Builds the post form in three cards plus a submit button. lostPet presets the check box
     * whose state is sent as isLostPet, and changes the header and button text. The topic chips
     * only copy their text into the topic field. The media buttons use pick(), so a chosen file
     * lands in selection through onActivityResult.
     */
    private void compose(boolean lostPet) {
        begin("post-form");
        add(CreamUi.pageHeader(activity, lostPet ? "\u53d1\u5e03\u8d70\u5931\u6c42\u52a9" : "\u53d1\u5e03", "\u628a\u6bdb\u5b69\u5b50\u7684\u53ef\u7231\u5206\u4eab\u7ed9\u5c0f\u5c9b", null));
        LinearLayout contentCard = CreamUi.card(activity, 16);
        contentCard.addView(CreamUi.text(activity, "\u52a8\u6001\u5185\u5bb9", 14, activity.theme.muted, true));
        EditText input = activity.input(lostPet ? "\u8bf7\u63cf\u8ff0\u8d70\u5931\u65f6\u95f4\u3001\u5730\u70b9\u3001\u5ba0\u7269\u7279\u5f81\u548c\u8054\u7cfb\u65b9\u5f0f\u2026" : "\u4eca\u5929\u548c\u6bdb\u5b69\u5b50\u53d1\u751f\u4e86\u4ec0\u4e48\uff1f");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)}); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setMinLines(4); input.setGravity(Gravity.TOP | Gravity.START);
        contentCard.addView(input, CreamUi.lp(-1, -2, activity.dp(8)));
        HorizontalScrollView topicsScroll = new HorizontalScrollView(activity); topicsScroll.setHorizontalScrollBarEnabled(false); LinearLayout topics = CreamUi.row(activity);
        EditText topic = activity.input("\u8bdd\u9898\uff08\u9009\u586b\uff0c\u4f8b\u5982\uff1a#\u4eca\u65e5\u4efd\u5ba0\u7231\uff09"); topic.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        for (String value : new String[]{"#\u4eca\u65e5\u4efd\u5ba0\u7231", "#\u6652\u6652\u6bdb\u5b69\u5b50", "#\u517b\u5ba0\u65e5\u8bb0", "#\u840c\u5ba0\u65e5\u5e38", "#\u8d70\u5931\u6c42\u52a9"}) {
            Button chip = CreamUi.capsuleChip(activity, value, false, () -> topic.setText(value));
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(-2, -2); chipLp.setMarginEnd(activity.dp(6)); topics.addView(chip, chipLp);
        }
        topicsScroll.addView(topics);
        contentCard.addView(topicsScroll, CreamUi.lp(-1, -2, activity.dp(10)));
        activity.body().addView(contentCard, CreamUi.lp(-1, -2, activity.dp(12)));

        LinearLayout mediaCard = CreamUi.card(activity, 16);
        mediaCard.addView(CreamUi.text(activity, "\u7167\u7247\u4e0e\u89c6\u9891", 15, activity.theme.text, true));
        pickButton = CreamUi.softButton(activity, "\u6dfb\u52a0\u4e00\u5f20\u7167\u7247", () -> pick(false));
        mediaCard.addView(pickButton, CreamUi.lp(-1, -2, activity.dp(10)));
        LinearLayout mediaActions = CreamUi.row(activity);
        Button video = CreamUi.softButton(activity, "\u9009\u62e9 MP4 \u89c6\u9891\uff08\u6700\u591a 32 MB\uff09", () -> pick(true));
        // Clearing only forgets the selection and restores the photo button text; nothing has been
        // uploaded yet.
        Button clearMedia = CreamUi.softButton(activity, "\u79fb\u9664\u6240\u9009\u5a92\u4f53", () -> { selection = null; selectedVideo = false; pickButton.setText("\u6dfb\u52a0\u4e00\u5f20\u7167\u7247"); });
        LinearLayout.LayoutParams videoLp = new LinearLayout.LayoutParams(0, -2, 1.3f); videoLp.setMarginEnd(activity.dp(8));
        mediaActions.addView(video, videoLp); mediaActions.addView(clearMedia, new LinearLayout.LayoutParams(0, -2, 1));
        mediaCard.addView(mediaActions, CreamUi.lp(-1, -2, activity.dp(8)));
        activity.body().addView(mediaCard, CreamUi.lp(-1, -2, activity.dp(12)));

        LinearLayout settings = CreamUi.card(activity, 16);
        settings.addView(CreamUi.text(activity, "\u53d1\u5e03\u8bbe\u7f6e", 15, activity.theme.text, true));
        settings.addView(CreamUi.text(activity, "\u8c01\u53ef\u4ee5\u770b", 12, activity.theme.muted, false), CreamUi.lp(-1, -2, activity.dp(10)));
        Spinner visibility = new Spinner(activity); visibility.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"\u516c\u5f00", "\u597d\u53cb\u53ef\u89c1", "\u4ec5\u81ea\u5df1"})); settings.addView(visibility);
        settings.addView(CreamUi.text(activity, "\u53d1\u5e03\u9891\u9053", 12, activity.theme.muted, false), CreamUi.lp(-1, -2, activity.dp(8)));
        Spinner channel = new Spinner(activity);
        channel.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"\u63a8\u8350", "\u732b\u54aa", "\u72d7\u72d7"}));
        settings.addView(channel);
        settings.addView(topic, CreamUi.lp(-1, -2, activity.dp(8)));
        EditText location = activity.input("\u5730\u70b9\uff08\u9009\u586b\uff1a\u6240\u5728\u533a\u57df\u6216\u8d70\u5931\u5730\u70b9\uff09"); location.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)}); settings.addView(location, CreamUi.lp(-1, -2, activity.dp(8)));
        CheckBox lost = new CheckBox(activity); lost.setText("\u6807\u8bb0\u4e3a\u8d70\u5931\u6c42\u52a9"); lost.setTextColor(activity.theme.text); lost.setMinHeight(activity.dp(48)); lost.setChecked(lostPet);
        settings.addView(lost, CreamUi.lp(-1, -2, activity.dp(6)));
        activity.body().addView(settings, CreamUi.lp(-1, -2, activity.dp(12)));

        Button[] btn = {null};
        btn[0] = CreamUi.primaryButton(activity, lostPet ? "\u53d1\u5e03\u8d70\u5931\u6c42\u52a9" : "\u53d1\u5e03\u5230\u732b\u72d7\u5708", () -> {
            String text = value(input); String selectedVisibility = visibility.getSelectedItem().toString(); String selectedChannel = channel.getSelectedItem().toString();
            // Every value, including the picked file and its kind, is copied on tap so a later
            // pick or edit does not change what is being sent.
            String selectedTopic = value(topic); String selectedLocation = value(location); Uri mediaSnapshot = selection; boolean selectedVideoSnapshot = selectedVideo; boolean selectedLost = lost.isChecked();
            // A post needs either text or media. When the check box is ticked, the post also needs
            // a location and the first visibility option.
            if (text.isEmpty() && mediaSnapshot == null) { input.setError("\u8bf7\u5199\u70b9\u4ec0\u4e48\uff0c\u6216\u9009\u62e9\u7167\u7247\u3001\u89c6\u9891"); return; }
            if (selectedLost && !require(location, "\u8bf7\u586b\u5199\u8d70\u5931\u5730\u70b9")) return;
            if (selectedLost && !"\u516c\u5f00".equals(selectedVisibility)) { activity.toast("\u8d70\u5931\u6c42\u52a9\u8bf7\u9009\u62e9\u516c\u5f00"); return; }
            final int composedGeneration = generation;
            request(btn[0], () -> {
                String userId = activity.api.currentUserId();
                JSONObject body = obj("text", text, "visibility", selectedVisibility, "channel", selectedChannel, "topic", selectedTopic, "location", selectedLocation, "isLostPet", selectedLost, "media", new JSONArray());
                // Without media the post is sent directly. With media, the item is prepared,
                // uploaded and attached, then closed by try-with-resources after the request.
                if (mediaSnapshot == null) return activity.api.withUser(userId, () -> activity.api.post("/v1/posts", body));
                try (IslandMedia.Item item = IslandMedia.prepare(activity, mediaSnapshot, selectedVideoSnapshot)) {
                    return activity.api.withUser(userId, () -> {
                        // Skip the upload once the screen has been rebuilt since submitting.
                        if (composedGeneration != generation) throw new CancellationException();
                        String key = IslandMedia.upload(activity.api, item, "post");
                        JSONArray media = new JSONArray().put(obj("objectKey", key, "kind", selectedVideoSnapshot ? "video" : "image"));
                        return IslandMedia.attach(activity.api, "/v1/posts", body.put("media", media), key);
                    });
                }
            }, result -> {
                // The returned post status picks the message: reviewing and pending_review share
                // one, published and rejected have their own, and anything else falls back to a
                // generic one. A fixed tab is then opened through activity.showTab either way.
                String status = str(result.optJSONObject("post"), "status");
                String message;
                switch (status) {
                    case "reviewing":
                    case "pending_review": message = "\u52a8\u6001\u5df2\u63d0\u4ea4\u5ba1\u6838\uff0c\u5ba1\u6838\u901a\u8fc7\u540e\u4f1a\u6309\u53ef\u89c1\u8303\u56f4\u5c55\u793a"; break;
                    case "published": message = "\u52a8\u6001\u5df2\u53d1\u5e03"; break;
                    case "rejected": message = "\u52a8\u6001\u672a\u901a\u8fc7\u5ba1\u6838"; break;
                    default: message = "\u52a8\u6001\u5df2\u63d0\u4ea4\uff0c\u53ef\u5237\u65b0\u67e5\u770b";
                }
                activity.toast(message); activity.showTab("\u732b\u72d7\u5708");
            });
        }); btn[0].setContentDescription("\u53d1\u5e03");
        activity.body().addView(btn[0], CreamUi.lp(-1, -2, activity.dp(16)));
    }

    /**
     * After the first successful load, the page starts a poller that keeps this response's text as
     * its fingerprint.
     */
    private void contacts() {
        begin("root"); add(contactsHeader()); refresh(this::contactData, result -> { drawContacts(result); watchContacts(generation, result.toString()); });
    }
    private LinearLayout contactsHeader() {
        Button addButton = CreamUi.capsuleChip(activity, "+ \u6dfb\u52a0\u597d\u53cb", true, this::addFriend); addButton.setContentDescription("\u6dfb\u52a0\u597d\u53cb");
        return CreamUi.pageHeader(activity, "\u6d88\u606f", "\u79c1\u804a\u3001\u7fa4\u804a\u4e0e\u597d\u53cb\u7533\u8bf7", addButton);
    }
    /**
     * Friend requests and contacts come in one call. getJSONArray throws on a missing key, so
     * drawContacts can rely on both arrays.
     */
    JSONObject contactData() throws Exception {
        return obj("requests", activity.api.get("/v1/friend-requests").getJSONArray("requests"), "contacts", activity.api.get("/v1/contacts").getJSONArray("contacts"));
    }
    /**
     * Polls every 9 seconds while this page's generation is current. While the app is not in the
     * foreground, the window lacks focus, or activity.rtc reports isExpanded(), it only
     * reschedules. Fetch errors become an empty object, which keeps the old view. When the text
     * differs from the fingerprint, the page is redrawn in place with begin("root") and no loading
     * label, and a new poller starts under the new generation; this chain then stops because its
     * generation is stale.
     */
    private void watchContacts(int observedGeneration, String fingerprint) {
        if (observedGeneration != generation || activity.isDestroyed()) return;
        activity.body().postDelayed(() -> {
            if (observedGeneration != generation || activity.isDestroyed()) return;
            if (!activity.foreground || !activity.hasWindowFocus() || activity.rtc.isExpanded()) { watchContacts(observedGeneration, fingerprint); return; }
            activity.runApi(() -> { try { return contactData(); } catch (Exception ignored) { return new JSONObject(); } }, result -> {
                if (observedGeneration != generation) return;
                // Only the error fallback lacks contacts, since a successful contactData always
                // includes both arrays.
                if (result.has("contacts") && !fingerprint.equals(result.toString())) {
                    begin("root"); add(contactsHeader()); drawContacts(result); watchContacts(generation, result.toString());
                } else watchContacts(observedGeneration, fingerprint);
            });
        }, 9000L);
    }
    /**
     * Draws, in order, the shortcut row, pending friend requests, the contacts header, and either
     * the empty state or one button per contact. Each contact button keeps its plain label as its
     * tag and is registered in chatLinks, so the updateUnread call at the end can add counts at
     * once.
     */
    private void drawContacts(JSONObject data) {
        LinearLayout actions = CreamUi.row(activity); Button notifications = CreamUi.softButton(activity, "\u7cfb\u7edf\u901a\u77e5", this::notifications); Button groups = CreamUi.softButton(activity, "\u6211\u7684\u7fa4\u804a", this::groups); Button device = CreamUi.softButton(activity, "\u804a\u5929\u6362\u673a", activity.conversations::openKeyTransfer);
        LinearLayout.LayoutParams notifyLp = new LinearLayout.LayoutParams(0, -2, 1); notifyLp.setMarginEnd(activity.dp(8)); LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(0, -2, 1); groupLp.setMarginEnd(activity.dp(8)); LinearLayout.LayoutParams deviceLp = new LinearLayout.LayoutParams(0, -2, 1);
        actions.addView(notifications, notifyLp); actions.addView(groups, groupLp); actions.addView(device, deviceLp); activity.body().addView(actions, CreamUi.lp(-1, -2, activity.dp(10)));
        JSONArray requests = data.optJSONArray("requests");
        if (requests.length() > 0) activity.body().addView(CreamUi.sectionHeader(activity, "\u597d\u53cb\u7533\u8bf7", requests.length() + " \u6761\u5f85\u5904\u7406", null, null), CreamUi.lp(-1, -2, activity.dp(14)));
        for (int index = 0; index < requests.length(); index++) {
            JSONObject request = requests.optJSONObject(index); if (request == null) continue;
            JSONObject peer = request.optJSONObject("user"); String requestId = str(request, "id");
            LinearLayout requestCard = CreamUi.card(activity, 14); requestCard.addView(CreamUi.text(activity, name(peer), 16, activity.theme.text, true)); requestCard.addView(CreamUi.text(activity, "\u5c9b\u6c11 ID " + str(peer, "id"), 12, activity.theme.muted, false));
            if (idOk(requestId)) {
                LinearLayout requestActions = CreamUi.row(activity); requestActions.setPadding(0, activity.dp(8), 0, 0);
                // Incoming requests can be accepted or declined; outgoing ones show a waiting note
                // and can be withdrawn.
                if ("incoming".equals(str(request, "direction"))) { action(requestActions, "\u901a\u8fc7", requestId, "accept"); action(requestActions, "\u62d2\u7edd", requestId, "decline"); }
                else { requestCard.addView(CreamUi.text(activity, "\u7b49\u5f85\u5bf9\u65b9\u901a\u8fc7", 12, activity.theme.brandDeep, false)); action(requestActions, "\u64a4\u56de", requestId, "cancel"); }
                requestCard.addView(requestActions);
            }
            activity.body().addView(requestCard, CreamUi.lp(-1, -2, activity.dp(8)));
        }

        JSONArray contacts = data.optJSONArray("contacts");
        activity.body().addView(CreamUi.sectionHeader(activity, "\u804a\u5929\u4e0e\u597d\u53cb", "\u5171 " + contacts.length() + " \u4f4d\u597d\u53cb", "\u53d1\u8d77\u7fa4\u804a", this::createGroupForm), CreamUi.lp(-1, -2, activity.dp(16)));
        if (contacts.length() == 0) { LinearLayout empty = CreamUi.card(activity, 24); empty.setGravity(Gravity.CENTER_HORIZONTAL); empty.addView(CreamUi.art(activity, R.drawable.art_community, 118)); TextView title = CreamUi.text(activity, "\u8fd8\u6ca1\u6709\u6d88\u606f", 18, activity.theme.text, true); title.setPadding(0, activity.dp(10), 0, activity.dp(4)); empty.addView(title); TextView hint = CreamUi.text(activity, "\u6dfb\u52a0\u597d\u53cb\u6216\u53d1\u8d77\u7fa4\u804a\uff0c\u5f00\u542f\u5c0f\u5c9b\u804a\u5929\u5427~", 13, activity.theme.muted, false); hint.setGravity(Gravity.CENTER); empty.addView(hint); LinearLayout actionsEmpty = CreamUi.row(activity); actionsEmpty.setPadding(0, activity.dp(14), 0, 0); Button createEmpty = CreamUi.primaryButton(activity, "\u53d1\u8d77\u7fa4\u804a", this::createGroupForm); Button addEmpty = CreamUi.softButton(activity, "\u6dfb\u52a0\u597d\u53cb", this::addFriend); LinearLayout.LayoutParams emptyLp = new LinearLayout.LayoutParams(-2, -2); emptyLp.setMarginEnd(activity.dp(10)); actionsEmpty.addView(createEmpty, emptyLp); actionsEmpty.addView(addEmpty); empty.addView(actionsEmpty); activity.body().addView(empty, CreamUi.lp(-1, -2, activity.dp(10))); }
        // A missing session is ignored, and the avatar loader gets an empty user id.
        String currentUser = ""; try { currentUser = activity.api.currentUserId(); } catch (Exception ignored) {}
        for (int index = 0; index < contacts.length(); index++) {
            JSONObject contact = contacts.optJSONObject(index); if (contact == null) continue;
            String contactId = str(contact, "id"); String label = name(contact); ChatAvatars.Portrait portrait = new ChatAvatars.Portrait(contact, label);
            Button button = activity.button(label, () -> activity.openConversation(contactId, label, portrait));
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setBackgroundTintList(null); button.setBackground(CreamUi.softRipple(activity, activity.theme.surface, 20, activity.theme.line)); button.setTextColor(activity.theme.text); button.setTextSize(16); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12)); button.setElevation(activity.dp(1));
            button.setStateListAnimator(null); button.setCompoundDrawablePadding(activity.dp(12)); button.setCompoundDrawablesRelative(activity.avatars.badge(portrait, 40), null, null, null); button.setContentDescription("与" + label + "聊天"); button.setTag(label); chatLinks.put(contactId, button);
            activity.body().addView(button, CreamUi.lp(-1, -2, activity.dp(8))); activity.avatars.loadVisible(currentUser, portrait, button);
        }
        updateUnread();
    }



    void notifications() {
        begin("notifications");
        title("系统通知");
        link(activity.body(), "刷新通知", this::notifications);
        // Notifications without a valid id are shown but cannot be opened; opening is handled by
        // the activity.
        refresh(() -> activity.api.get("/v1/notifications"), object -> {
            JSONArray notifications = object.optJSONArray("notifications");
            if (notifications == null || notifications.length() == 0) {
                note(activity.body(), "暂无通知。");
                return;
            }
            for (int index = 0; index < notifications.length(); index++) {
                JSONObject notification = notifications.optJSONObject(index);
                if (notification == null) continue;
                LinearLayout box = block();
                text(box, str(notification, "title"), 19);
                note(box, str(notification, "body"));
                String time = day(str(notification, "created_at"));
                if (!time.isEmpty()) note(box, time);
                if (idOk(str(notification, "id"))) link(box, "查看通知", () ->
                        activity.openNotificationRecord(notification));
            }
        });
    }
    /**
     * Entry point for opening a group from outside this class; groupChat returns without change
     * for an invalid id.
     */
    void openNotificationGroup(JSONObject group) { groupChat(group); }

    /**
     * Accepting runs immediately, while declining and withdrawing ask first, with the label in the
     * question. Every outcome rebuilds the contacts page.
     */
    private void action(LinearLayout row, String label, String id, String operation) {
        Button[] button = {null};
        button[0] = link(row, label, () -> {
            Runnable decide = () -> request(button[0], () -> activity.api.post(
                    "/v1/friend-requests/" + id + "/" + operation, new JSONObject()),
                    ignored -> contacts());
            if ("accept".equals(operation)) decide.run();
            else ask(label + "这条好友申请？", "", "确认" + label, decide);
        });
    }

    private void addFriend() {
        begin("friend-form");
        title("添加好友");
        LinearLayout row = row(activity.body());
        row.addView(activity.button("扫一扫", activity.friendQr::scan), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(activity.button("我的二维码", activity.friendQr::showMine), new LinearLayout.LayoutParams(0, -2, 1));
        // Capped at 11 characters, the exact length of MYG plus eight digits. Input is uppercased
        // on submit, so myg12345678 is accepted.
        EditText userId = field("岛民 ID", "MYG 加八位数字", 11);
        userId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        Button[] sendButton = {null};
        add(sendButton[0] = activity.button("发送好友申请", () -> {
            String id = value(userId).toUpperCase(Locale.ROOT);
            if (!id.matches("MYG[0-9]{8}")) {
                userId.setError("格式为 MYG 加八位数字");
                return;
            }
            request(sendButton[0], () -> activity.api.post("/v1/friend-requests",
                    obj("userId", id)), ignored -> {
                activity.toast("已发送，等待对方通过");
                contacts();
            });
        }));
    }

    private void groups() {
        begin("groups");
        title("我的群聊");
        add(activity.button("发起新群聊", this::createGroupForm));
        // block() appends to the body, so the loaded groups appear below the back link that is
        // added synchronously after this call.
        refresh(() -> activity.api.get("/v1/groups"), object -> {
            JSONArray groups = object.optJSONArray("groups");
            if (groups == null || groups.length() == 0) {
                note(activity.body(), "还没有加入任何群聊，可点击上方按钮邀请好友建群。");
                return;
            }
            for (int index = 0; index < groups.length(); index++) {
                JSONObject group = groups.optJSONObject(index);
                if (group == null) continue;
                LinearLayout box = block();
                text(box, str(group, "name"), 19);
                JSONArray members = group.optJSONArray("members");
                note(box, "成员 " + (members == null ? 0 : members.length()) + " 人");
                if (!str(group, "announcement").isEmpty()) {
                    note(box, "公告：" + str(group, "announcement"));
                }
                String id = str(group, "id");
                if (!idOk(id)) continue;
                LinearLayout actions = row(box);
                link(actions, "进入群聊", () -> groupChat(group));
                // Leaving asks for confirmation, then reloads the group list.
                link(actions, "退出群聊", () -> ask("退出「" + str(group, "name") + "」？",
                        "退出后将不再接收该群消息。", "退出", () -> request(null, () ->
                        activity.api.post("/v1/groups/" + id + "/leave", new JSONObject()),
                        result -> groups())));
            }
        });
        link(activity.body(), "返回消息列表", this::contacts);
    }

    /**
     * True only while the group chat page is open and its loader is registered.
     */
    boolean groupChatVisible() {
        return refreshOpenGroup != null && "group-chat".equals(page);
    }

    /**
     * Reruns the open group's loader; the loader skips when another load is already running.
     */
    void onChatSynchronized() {
        if (groupChatVisible()) refreshOpenGroup.run();
    }

    /**
     * Opens a group's message page for the signed-in user. An invalid id does nothing, and a
     * missing session is reported through runApi before any view is cleared. Every load, send and
     * retry runs through activity.conversations.store.as with the captured user id and renders
     * only while start still equals generation. lastJson lets renderGroupMessages skip redrawing
     * an unchanged list.
     */
    private void groupChat(JSONObject group) {
        String id = str(group, "id");
        String name = str(group, "name");
        if (!idOk(id)) return;
        String self;
        try { self = activity.api.currentUserId(); } catch (IOException denied) {
            activity.runApi(() -> { throw denied; }, ignored -> { });
            return;
        }
        JSONArray members = group.optJSONArray("members");
        begin("group-chat");
        title(name.isEmpty() ? "群聊" : name);
        int start = generation;
        note(activity.body(), "成员 " + (members == null ? 0 : members.length()) + " 人 · 端到端加密群聊");
        LinearLayout box = block();
        EditText draft = field("发一条群消息", "输入消息内容", 500);
        LinearLayout row = row(activity.body());
        String[] lastJson = {""};
        // pending stops loads from overlapping. It is reset on the UI thread in finally, so a
        // failed load still allows the next one.
        boolean[] pending = {false};
        Runnable load = () -> {
            if (start != generation || pending[0]) return;
            pending[0] = true;
            activity.runApi(() -> {
                try { return activity.conversations.store.as(self,
                        () -> activity.conversations.store.listGroup(id)); }
                finally { activity.runOnUiThread(() -> pending[0] = false); }
            }, object -> {
                if (start == generation) renderGroupMessages(id, self, box, lastJson, object);
            });
        };
        // Registered after begin(), which nulls it, so onChatSynchronized() only reaches this
        // page's loader.
        refreshOpenGroup = load;
        Button send = link(row, "发送", () -> { });
        send.setOnClickListener(ignored -> {
            String text = value(draft);
            if (text.isEmpty()) {
                draft.setError("请输入消息内容");
                return;
            }
            request(send, () -> activity.conversations.store.as(self,
                    () -> activity.conversations.store.sendGroup(id, text)), object -> {
                // The draft is cleared only if it still holds the sent text, so anything typed
                // while sending is kept.
                if (text.equals(value(draft))) draft.setText("");
                renderGroupMessages(id, self, box, lastJson, object);
                String error = str(object, "error");
                if (!error.isEmpty()) activity.toast(error);
                activity.conversations.wake();
            });
        });
        link(row, "刷新消息", () -> {
            onChatSynchronized();
            activity.conversations.wake();
        });
        LinearLayout media = row(activity.body());
        // Photo and video use pickMediaFor's callback path, not the form path, so they do not
        // touch selection.
        link(media, "发照片", () -> pickMediaFor(false, image -> request(null, () ->
                activity.conversations.store.as(self, () -> activity.conversations.store
                        .sendGroupMedia(id, image, false)), object -> {
            if (start == generation) renderGroupMessages(id, self, box, lastJson, object);
            String error = str(object, "error");
            if (!error.isEmpty()) activity.toast(error);
            activity.conversations.wake();
        })));
        link(media, "发视频", () -> pickMediaFor(true, video -> request(null, () ->
                activity.conversations.store.as(self, () -> activity.conversations.store
                        .sendGroupMedia(id, video, true)), object -> {
            if (start == generation) renderGroupMessages(id, self, box, lastJson, object);
            String error = str(object, "error");
            if (!error.isEmpty()) activity.toast(error);
            activity.conversations.wake();
        })));
        link(media, "发位置", () -> {
            // Permission is requested when neither location permission is held, but the dialog
            // still opens at once. A location can then be sent on a later try, after permission is
            // granted.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 9201);
            }
            LinearLayout form = vBox();
            form.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0);
            EditText label = activity.input("位置名称（留空则发我的当前位置）");
            form.addView(label);
            CheckBox sendCurrent = new CheckBox(activity);
            sendCurrent.setText("附带我当前定位坐标（仅发本人所在位置时勾选）");
            sendCurrent.setChecked(false);
            form.addView(sendCurrent);
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("发送位置")
                    .setView(form).setNegativeButton("取消", null).setPositiveButton("发送", null).show();
            // The positive button's listener is replaced after show(), so failed validation leaves
            // the dialog open; it is dismissed only when a location is about to be sent.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(click -> {
                String text = label.getText().toString().trim();
                double latitude = Double.NaN;
                double longitude = Double.NaN;
                // Coordinates are needed when the box is checked or no name was typed. A named
                // place without the box is sent with NaN coordinates.
                boolean includeCurrent = sendCurrent.isChecked() || text.isEmpty();
                if (includeCurrent) {
                    try {
                        LocationManager manager = activity.getSystemService(LocationManager.class);
                        boolean permitted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED;
                        if (manager != null && permitted) {
                            Location best = null;
                            long now = System.currentTimeMillis();
                            // Among enabled providers, last known fixes older than 10 minutes are
                            // ignored. A fix more than 2 minutes newer than the current best
                            // replaces it; otherwise, a fix that is not more than 2 minutes older
                            // replaces it when more accurate. Example: best is 5 minutes old at 50
                            // m and the candidate is 4 minutes old at 20 m. The delta is 1 minute,
                            // so the more accurate candidate wins.
                            for (String provider : manager.getProviders(true)) {
                                Location candidate =
                                        manager.getLastKnownLocation(provider);
                                if (candidate == null
                                        || now - candidate.getTime() > 10 * 60 * 1000L) continue;
                                if (best == null) best = candidate;
                                else {
                                    long delta = candidate.getTime() - best.getTime();
                                    boolean muchNewer = delta > 2 * 60 * 1000L;
                                    boolean muchOlder = delta < -2 * 60 * 1000L;
                                    boolean moreAccurate = candidate.hasAccuracy()
                                            && (!best.hasAccuracy()
                                            || candidate.getAccuracy() < best.getAccuracy());
                                    if (muchNewer || !muchOlder && moreAccurate) best = candidate;
                                }
                            }
                            if (best != null) {
                                latitude = best.getLatitude();
                                longitude = best.getLongitude();
                            }
                        }
                    } catch (SecurityException ignored) { }
                    if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                        activity.toast(text.isEmpty()
                                ? "暂未获取到当前定位，请开启定位权限或输入位置名称后发送"
                                : "暂未获取到当前定位，请开启定位权限，或取消勾选“附带我当前定位坐标”后仅按地名发送");
                        return;
                    }
                }
                final String finalLabel = text.isEmpty() ? "我的当前位置" : text;
                final double finalLatitude = latitude;
                final double finalLongitude = longitude;
                dialog.dismiss();
                request(null, () -> activity.conversations.store.as(self,
                        () -> activity.conversations.store.sendGroupLocation(id, finalLabel,
                                finalLatitude, finalLongitude)), object -> {
                    if (start == generation) renderGroupMessages(id, self, box, lastJson, object);
                    String error = str(object, "error");
                    if (!error.isEmpty()) activity.toast(error);
                    activity.conversations.wake();
                });
            });
        });
        link(activity.body(), "返回群聊列表", this::groups);
        // Runs the first load now that refreshOpenGroup and the page name are set, and wakes the
        // conversation sync.
        onChatSynchronized();
        activity.conversations.wake();
    }

    /**
     * Redraws the message list unless the messages array has the same JSON text as last time; a
     * missing array leaves the view as is. Incoming text is split into author and body at the
     * first full-width colon when it sits at position 1 to 23, so 小岛：你好 shows author 小岛 and bubble
     * 你好. Unread incoming messages are marked read only while the app is in the foreground with
     * focus.
     */
    private void renderGroupMessages(String group, String self, LinearLayout box, String[] lastJson,
            JSONObject data) {
        JSONArray messages = data.optJSONArray("messages");
        if (messages == null) return;
        String json = messages.toString();
        if (json.equals(lastJson[0])) return;
        lastJson[0] = json;
        box.removeAllViews();
        if (messages.length() == 0) {
            note(box, "暂无群消息，发一句话打个招呼吧。");
            return;
        }
        boolean markRead = false;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            boolean mine = message.optBoolean("mine");
            // markRead becomes true as soon as any incoming message lacks the read flag, and stays
            // true.
            markRead |= !mine && !message.optBoolean("read");
            String body = str(message, "text");
            LinearLayout row = vBox();
            row.setGravity(mine ? Gravity.END : Gravity.START);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.setMargins(0, activity.dp(4), 0, activity.dp(6));
            if (!mine) {
                int colon = body.indexOf("：");
                // colon > 0 rules out a leading colon, and the limit of 24 stops a colon deep in
                // the sentence from being taken as an author.
                if (colon > 0 && colon < 24) {
                    TextView author = activity.label(body.substring(0, colon), 12);
                    author.setTextColor(activity.theme.muted);
                    row.addView(author);
                    body = body.substring(colon + 1);
                }
            }
            TextView bubble = activity.label(body, 15);
            bubble.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
            bubble.setMaxWidth(activity.dp(260));
            bubble.setBackground(CreamTheme.rounded(mine ? activity.theme.brandDeep : activity.theme.surface,
                    activity.dp(18), mine ? 0 : activity.dp(1), mine ? 0 : activity.theme.line));
            bubble.setTextColor(mine
                    ? (activity.theme.isDark ? activity.theme.background : Color.WHITE)
                    : activity.theme.text);
            row.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
            String status = str(message, "status");
            String messageId = str(message, "id");
            String mediaKind = str(message, "mediaKind");
            if (("image".equals(mediaKind) || "video".equals(mediaKind))
                    && idOk(messageId)) {
                link(row, "video".equals(mediaKind) ? "播放视频" : "查看照片", () ->
                        activity.conversations.openGroupAttachment(group, self, messageId,
                                mine, "video".equals(mediaKind)));
            } else if (mediaKind.startsWith("location")) {
                String finalBody = body;
                link(row, "打开地图", () -> activity.conversations.openLocationMap(
                        mediaKind, finalBody));
            }
            if (mine && !status.isEmpty()) note(row, status);
            // Only your own messages flagged canRetry with a valid id get a retry action, which
            // redraws the list from the response.
            if (mine && message.optBoolean("canRetry") && idOk(messageId)) {
                Button retry = link(row, "重试群消息", () -> { });
                retry.setOnClickListener(ignored -> request(retry, () -> activity.conversations.store
                        .as(self, () -> activity.conversations.store.retryGroup(group, messageId)),
                        object -> {
                            renderGroupMessages(group, self, box, lastJson, object);
                            String error = str(object, "error");
                            if (!error.isEmpty()) activity.toast(error);
                        }));
            }
            box.addView(row, rowParams);
        }
        if (markRead && activity.foreground && activity.hasWindowFocus()) {
            int start = generation;
            // generation is checked again inside the store call, so leaving the page before the
            // call starts skips the read marker.
            activity.runApi(() -> activity.conversations.store.as(self, () -> {
                if (start == generation) activity.conversations.store.markGroupRead(group);
                return new JSONObject();
            }), ignored -> {
                if (start == generation) activity.conversations.wake();
            });
        }
    }



    /**
     * Creates a group from a name, member ids and an optional announcement, then opens the group
     * list.
     */
    private void createGroupForm() {
        begin("group-create");
        title("发起新群聊");
        EditText name = field("群名称", "例如：周末遛狗小分队", 40);
        EditText members = field("邀请好友岛民 ID（逗号分隔）",
                "例如：MYG10000002,MYG10000003", 200);
        EditText announcement = field("群公告（选填）", "欢迎爱宠人士加入", 200);
        Button[] createOnce = {null};
        add(createOnce[0] = activity.button("创建群聊", () -> {
            String input = value(members).toUpperCase(Locale.ROOT);
            JSONArray memberIds = new JSONArray();
            // Splits on ASCII commas, full-width commas and whitespace, and keeps only ids of the
            // form MYG plus eight digits. For example, myg10000002， bad gives one id. Duplicates
            // are not removed.
            for (String part : input.split("[,，\\s]+")) {
                String id = part.trim();
                if (id.matches("MYG[0-9]{8}")) {
                    memberIds.put(id);
                }
            }
            if (memberIds.length() == 0) {
                members.setError("请至少输入一位好友的 MYG 岛民 ID");
                return;
            }
            String groupName = value(name);
            String groupAnnouncement = value(announcement);
            request(createOnce[0],
                    () -> activity.api.post("/v1/groups", obj("name", groupName,
                            "announcement", groupAnnouncement, "memberUserIds", memberIds)),
                    result -> {
                        activity.toast("群聊创建成功");
                        groups();
                    });
        }));
        link(activity.body(), "返回群聊列表", this::groups);
    }

    void pickPhotoFor(Consumer<Uri> callback) {
        pickMediaFor(false, callback);
    }

    /**
     * Starts a file pick whose result goes to callback instead of a form. The callback and code
     * are stored before launching and both are reset if no picker app exists, so onActivityResult
     * does not wait on a pick that never opened.
     */
    void pickMediaFor(boolean video, Consumer<Uri> callback) {
        this.externalMediaCallback = callback;
        // MOVIE marks a video pick and PHOTO a photo pick. onActivityResult relies on the same pair.
        externalMediaCode = video ? MOVIE : PHOTO;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(video ? "video/mp4" : "image/*");
        try {
            activity.startActivityForResult(intent, externalMediaCode);
        } catch (ActivityNotFoundException e) {
            this.externalMediaCallback = null;
            externalMediaCode = -1;
            activity.toast("这台设备没有可用的文件选择器");
        }
    }

    /**
     * Starts a pick for the open form. The external callback is cleared first because both paths
     * use the same request codes, and pickerGeneration ties the result to this page.
     */
    private void pick(boolean video) {
        externalMediaCallback = null;
        externalMediaCode = -1;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(video ? "video/mp4" : "image/*");
        pickerGeneration = generation;
        try {
            activity.startActivityForResult(intent, video ? MOVIE : PHOTO);
        } catch (ActivityNotFoundException e) {
            activity.toast("这台设备没有可用的文件选择器");
        }
    }

    /**
     * The callback path is tried first: a matching code with a stored callback consumes the
     * result, calling back only for a successful content Uri and returning either way. Otherwise,
     * a form pick is taken only for the page that started it and only while a pick button is on
     * screen; a non-content Uri is refused.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == externalMediaCode) {
            Consumer<Uri> callback = externalMediaCallback;
            if (callback != null) {
                externalMediaCallback = null;
                externalMediaCode = -1;
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                        && "content".equals(data.getData().getScheme())) {
                    callback.accept(data.getData());
                }
                return;
            }
        }
        if ((requestCode == PHOTO || requestCode == MOVIE) && pickerGeneration == generation && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null && pickButton != null) {
            Uri uri = data.getData();
            if (!"content".equals(uri.getScheme())) {
                activity.toast("无法读取所选文件");
                return;
            }
            selection = uri;
            boolean video = requestCode == MOVIE;
            selectedVideo = video;
            pickButton.setText(video ? "已选视频 · 改选照片" : "已选照片 · 重新选择");
        }
    }

    /**
     * Downloads the media on tap and shows it in a dialog. The button stays disabled during the
     * download and is re-enabled only if the page is unchanged. Photos are scaled with 1500 as the
     * size argument, and their file item is closed at once. A video item stays open in videoFiles
     * for the player; it is closed when the dialog goes away, or straight away if the page is
     * stale.
     */
    private void mediaButton(LinearLayout parent, String label, String objectKey, boolean video) {
        Button[] buttonOnce = {null};
        buttonOnce[0] = link(parent, label, () -> {
            int stamp = generation;
            IslandMedia.Item[] items = {null};
            Bitmap[] previews = {null};
            if (!buttonOnce[0].isEnabled()) {
                return;
            }
            buttonOnce[0].setEnabled(false);
            activity.runApi(() -> {
                try {
                    IslandMedia.Item item = items[0] = IslandMedia.download(activity, activity.api, objectKey, video);
                    if (!video) {
                        try {
                            previews[0] = IslandMedia.preview(item.file, 1500);
                        } finally {
                            items[0].close();
                        }
                    } else {
                        // Keep the downloaded video only while this screen is still current
                        synchronized (videoFiles) {
                            // The check and the add share the set's lock with releaseVideos, so a
                            // page change cannot empty the set between them and miss this item.
                            if (stamp != generation || activity.isDestroyed()) {
                                items[0].close();
                                throw new CancellationException();
                            }
                            videoFiles.add(items[0]);
                        }
                    }
                    return new JSONObject();
                } finally {
                    activity.runOnUiThread(() -> {
                        if (stamp == generation) {
                            buttonOnce[0].setEnabled(true);
                        }
                    });
                }
            }, result -> {
                if (stamp == generation && !activity.isFinishing() && !activity.isDestroyed()) {
                    if (video) {
                        VideoView player = new VideoView(activity);
                        MediaController controller = new MediaController(activity);
                        player.setMediaController(controller);
                        controller.setAnchorView(player);
                        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("视频").setView(player)
                                .setPositiveButton("关闭", null).create();
                        dialog.setOnDismissListener(dismissed -> {
                            player.stopPlayback();
                            releaseVideo(items[0]);
                        });
                        player.setOnErrorListener((mediaPlayer, what, extra) -> {
                            activity.toast("此视频无法播放");
                            dialog.dismiss();
                            return true;
                        });
                        // The dialog is shown before the path is set and playback starts. A
                        // playback error shows a message, and dismissal stops the player and
                        // releases the file.
                        dialog.show();
                        player.setVideoPath(items[0].file.getAbsolutePath());
                        player.start();
                        return;
                    }
                    ImageView photo = new ImageView(activity);
                    photo.setAdjustViewBounds(true);
                    photo.setContentDescription("宠物照片");
                    photo.setImageBitmap(previews[0]);
                    new AlertDialog.Builder(activity).setView(photo).setPositiveButton("关闭", null).show();
                    return;
                }
                // A result that arrives after a page change shows nothing, and a video kept by the
                // background step is released here.
                if (video) {
                    IslandMedia.Item item = items[0];
                    if (item != null) {
                        releaseVideo(item);
                    }
                }
            });
        });
    }

    /**
     * Feed controller for one feed page, created by feed() right after begin() so that stamp
     * matches that page. posts holds loaded posts in load order, postIds drops repeats across
     * pages, and cards caches each post's card by object identity so re-renders reuse views.
     * version increases with every load, so only the newest response applies.
     */
    private final class HomeTimeline {
        private boolean failed;
        private boolean hasPet;
        private boolean loading;
        private Runnable pendingSearch;
        private volatile int version;
        private final int stamp = generation;
        private final List<JSONObject> posts = new ArrayList<>();
        private final Map<JSONObject, LinearLayout> cards = new IdentityHashMap<>();
        private final Set<String> postIds = new HashSet<>();
        private Set<String> following = Collections.emptySet();
        private String nextCursor = "";
        /**
         * Home view callbacks: the pet tile opens the pet list when a pet is known and the add
         * form otherwise. The other callbacks open health records, lost pets, search and channel
         * selection.
         */
        private final CreamHome view = new CreamHome(activity, () -> {
            if (hasPet) {
                petArchives(false);
                return;
            }
            petForm();
        }, () -> petArchives(true), () -> lostPets(""),
                feedQuery, feedChannel, this::onSearchChanged, this::select);

        /**
         * The visible list is filtered again right away from the loaded posts; a server reload
         * follows only when the trimmed query changed. That reload clears the list and fetches the
         * first page after 250 ms, or at once when the query was cleared. Each new change cancels
         * the pending reload.
         */
        private void onSearchChanged(String query) {
            String previous = feedQuery.trim();
            feedQuery = query;
            render();
            String current = query.trim();
            if (previous.equals(current)) {
                return;
            }
            if (pendingSearch != null) {
                view.posts.removeCallbacks(pendingSearch);
            }
            pendingSearch = () -> {
                posts.clear();
                cards.clear();
                postIds.clear();
                nextCursor = "";
                load("");
            };
            view.posts.postDelayed(pendingSearch, current.isEmpty() ? 0L : 250L);
        }

        /**
         * The nickname and first pet load independently of the posts and are dropped if the page
         * changes; hasPet decides where the pet tile leads.
         */
        void start() {
            request(null, () -> activity.api.get("/v1/me"),
                    result -> view.setNickname(name(result.optJSONObject("user"))));
            request(null, () -> activity.api.get("/v1/pets"), result -> {
                JSONArray pets = result.optJSONArray("pets");
                JSONObject first = pets == null ? null : pets.optJSONObject(0);
                hasPet = first != null;
                if (hasPet) {
                    view.setPet(str(first, "name"), str(first, "breed"));
                }
            });
            load("");
        }

        /**
         * Picking the current channel does nothing. Otherwise any pending search reload is
         * cancelled, and the list, followed ids and cursor are reset before the first page loads.
         */
        private void select(String channel) {
            if (channel.equals(feedChannel)) {
                return;
            }
            if (pendingSearch != null) {
                view.posts.removeCallbacks(pendingSearch);
                pendingSearch = null;
            }
            feedChannel = channel;
            view.selectChannel(channel);
            posts.clear();
            cards.clear();
            postIds.clear();
            following = Collections.emptySet();
            nextCursor = "";
            load("");
        }

        /**
         * Loads one page of 20 posts into the list. The version is taken before the request, so an
         * older response that arrives later is ignored. The channel values 猫咪 and 狗狗 are sent as a
         * channel parameter, 关注 as followingOnly, and the trimmed query as q; other channels are
         * filtered only in render().
         */
        private void load(String cursor) {
            String channel = feedChannel;
            int requestVersion = version + 1;
            version = requestVersion;
            loading = true;
            failed = false;
            render();
            boolean firstPage = cursor.isEmpty();
            String path = "/v1/posts?limit=20" + (firstPage ? "" : "&cursor=" + Uri.encode(cursor));
            if (channel.equals("猫咪") || channel.equals("狗狗")) {
                path = path + "&channel=" + Uri.encode(channel);
            } else if (channel.equals("关注")) {
                path = path + "&followingOnly=true";
            }
            String query = feedQuery.trim();
            String url = query.isEmpty() ? path : path + "&q=" + Uri.encode(query);
            activity.runApi(() -> {
                try {
                    // me is refreshed from the signed-in session on each load.
                    String userId = me = activity.api.currentUserId();
                    return activity.api.withUser(userId, () -> {
                        // Followed ids are fetched only with the first page. A failure there is
                        // fatal only on the following channel; elsewhere the set is simply empty.
                        JSONArray followed = firstPage ? followingIdsSafe(requestVersion, channel.equals("关注")) : null;
                        if (stamp != generation || requestVersion != version) {
                            throw new CancellationException();
                        }
                        return obj("page", activity.api.get(url), "following", followed);
                    });
                } catch (Exception e) {
                    // A failure of the current load marks the list failed and is rethrown for
                    // runApi to report. A failure of a stale load is swallowed and returns an
                    // empty object, which the result handler ignores.
                    if (stamp == generation && requestVersion == version) {
                        activity.runOnUiThread(() -> {
                            if (stamp == generation && requestVersion == version) {
                                loading = false;
                                failed = true;
                                render();
                            }
                        });
                        throw e;
                    }
                    return new JSONObject();
                }
            }, result -> {
                if (stamp == generation && requestVersion == version) {
                    JSONArray followed = result.optJSONArray("following");
                    if (followed != null) {
                        Set<String> ids = new HashSet<>();
                        for (int i = 0; i < followed.length(); i++) {
                            ids.add(followed.optString(i));
                        }
                        following = ids;
                    }
                    JSONObject page = result.optJSONObject("page");
                    JSONArray pagePosts = page == null ? null : page.optJSONArray("posts");
                    if (pagePosts != null) {
                        for (int i = 0; i < pagePosts.length(); i++) {
                            JSONObject post = pagePosts.optJSONObject(i);
                            // postIds.add returns false for an id already seen, so a post repeated
                            // on a later page is not added twice.
                            if (post != null && postIds.add(str(post, "id"))) {
                                posts.add(post);
                            }
                        }
                    }
                    nextCursor = str(page, "nextCursor");
                    // A cursor that does not advance would load the same page forever
                    if (nextCursor.equals(cursor)) {
                        nextCursor = "";
                    }
                    loading = false;
                    render();
                }
            });
        }

        /**
         * Returns the followed ids, or an empty array on failure when required is false.
         */
        private JSONArray followingIdsSafe(int requestVersion, boolean required) throws Exception {
            try {
                return followingIds(requestVersion);
            } catch (Exception e) {
                if (required) {
                    throw e;
                }
                return new JSONArray();
            }
        }

        /**
         * Pages through all followed ids while the load is still current. userIds is required, and
         * a non-empty next cursor must be a well-formed id greater than the current cursor;
         * otherwise an IOException stops the load. Ids of the form MYG plus eight digits sort as
         * text in the same order as their numbers. Leaving the loop because the load went stale
         * throws CancellationException.
         */
        private JSONArray followingIds(int requestVersion) throws Exception {
            JSONArray ids = new JSONArray();
            String cursor = "";
            while (stamp == generation && requestVersion == version) {
                JSONObject page = activity.api.get("/v1/me/following"
                        + (cursor.isEmpty() ? "" : "?cursor=" + Uri.encode(cursor)));
                JSONArray userIds = page.getJSONArray("userIds");
                for (int i = 0; i < userIds.length(); i++) {
                    ids.put(userIds.getString(i));
                }
                String next = str(page, "nextCursor");
                // The next cursor must be a user id that sorts after the current one
                if (!next.isEmpty() && (!next.matches("MYG[0-9]{8}") || next.compareTo(cursor) <= 0)) {
                    throw new IOException("关注列表分页异常");
                }
                if (next.isEmpty()) {
                    return ids;
                }
                cursor = next;
            }
            throw new CancellationException();
        }

        /**
         * Redraws the whole list from posts each time, and refreshes the lost-pet count only on
         * the first channel without a query. Cached cards are reused; removeAllViews detaches them
         * first, so they can be added again. The footer shows a loading note, a retry after a
         * failure, an empty note, or load more.
         */
        private void render() {
            LinearLayout list = view.posts;
            list.removeAllViews();
            String query = feedQuery.trim().toLowerCase(Locale.ROOT);
            if (feedChannel.equals("推荐") && query.isEmpty()) {
                int lostCount = 0;
                for (JSONObject post : posts) {
                    if (publicLostPost(post)) {
                        lostCount++;
                    }
                }
                view.setLostCount(lostCount);
            }
            for (JSONObject post : posts) {
                // && binds tighter than ||, so a post is skipped for any of three reasons: on 关注
                // its author is not followed, on 同城 it has no location, or the query is not found
                // in its text, pet name, topic, location or author name, compared in lower case.
                if (feedChannel.equals("关注")
                        && !following.contains(str(post.optJSONObject("author"), "id"))
                        || feedChannel.equals("同城") && str(post, "location").isEmpty()
                        || !query.isEmpty() && !String.join(" ",
                        str(post, "text"), str(post, "petName"), str(post, "topic"), str(post, "location"),
                        name(post.optJSONObject("author"))).toLowerCase(Locale.ROOT).contains(query)) {
                    continue;
                }
                // changed removes the post from posts and cards but leaves its id in postIds, so a
                // hidden or blocked post does not return on later pages.
                list.addView(cards.computeIfAbsent(post, key -> postCard(key, following, () -> {
                    posts.remove(key);
                    cards.remove(key);
                    render();
                })));
            }
            if (loading) {
                note(list, "正在加载动态…");
            } else if (failed) {
                // After a failed first page nextCursor is empty, so retry loads the first page
                // again. After a failed later page it reloads the same cursor.
                link(list, "重新加载动态", () -> load(nextCursor));
            } else if (list.getChildCount() == 0) {
                note(list, query.isEmpty() ? "这里还没有符合条件的动态。" : "没有找到相关动态。");
            }
            if (!loading && !failed && !nextCursor.isEmpty()) {
                link(list, "加载更多动态", () -> load(nextCursor));
            }
        }
    }
}
