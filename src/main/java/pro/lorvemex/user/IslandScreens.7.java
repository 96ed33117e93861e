package pro.lorvemex.user;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class IslandScreens {
    private final MainActivity a;
    private String page = "";
    private volatile int generation;
    private Runnable refreshOpenGroup;

    void notifications() {
        begin("notifications");
        title("系统通知");
        link(a.body(), "刷新通知", this::notifications);
        refresh(() -> a.api.get("/v1/notifications"), object -> {
            JSONArray notifications = object.optJSONArray("notifications");
            if (notifications == null || notifications.length() == 0) {
                note(a.body(), "暂无通知。");
                return;
            }
            for (int index = 0; index < notifications.length(); index++) {
                JSONObject notification = notifications.optJSONObject(index);
                // Entries that are not objects are skipped.
                if (notification == null) continue;
                LinearLayout box = block();
                text(box, str(notification, "title"), 19);
                note(box, str(notification, "body"));
                String time = day(str(notification, "created_at"));
                if (!time.isEmpty()) note(box, time);
                if (idOk(str(notification, "id"))) link(box, "查看通知", () ->
                        a.openNotificationRecord(notification));
            }
        });
    }
    void openNotificationGroup(JSONObject group) { groupChat(group); }

    private void action(LinearLayout row, String label, String id, String operation) {
        // Holds the button in an array so the click lambda can refer to the button it belongs to.
        Button[] clicked = {null};
        clicked[0] = link(row, label, () -> {
            Runnable decide = () -> request(clicked[0], () -> a.api.post(
                    "/v1/friend-requests/" + id + "/" + operation, new JSONObject()),
                    ignored -> contacts());
            // Accepting runs at once. Every other operation needs confirmation first.
            if ("accept".equals(operation)) decide.run();
            else ask(label + "这条好友申请？", "", "确认" + label, decide);
        });
    }

    private void addFriend() {
        begin("friend-form");
        title("添加好友");
        LinearLayout row = row(a.body());
        row.addView(a.button("扫一扫", a.friendQr::scan), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(a.button("我的二维码", a.friendQr::showMine), new LinearLayout.LayoutParams(0, -2, 1));
        EditText userId = field("岛民 ID", "MYG 加八位数字", 11);
        userId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        Button[] clicked = {null};
        add(clicked[0] = a.button("发送好友申请", () -> {
            // Locale.ROOT keeps upper-casing independent of the device language. The pattern is
            // "MYG" plus 8 digits, 3 + 8 = 11 characters, which matches the field limit.
            String id = value(userId).toUpperCase(Locale.ROOT);
            if (!id.matches("MYG[0-9]{8}")) {
                userId.setError("格式为 MYG 加八位数字");
                return;
            }
            request(clicked[0], () -> a.api.post("/v1/friend-requests",
                    obj("userId", id)), object -> {
                a.toast("已发送，等待对方通过");
                contacts();
            });
        }));
    }

    private void groups() {
        begin("groups");
        title("我的群聊");
        add(a.button("发起新群聊", this::createGroupForm));
        refresh(() -> a.api.get("/v1/groups"), object -> {
            JSONArray groups = object.optJSONArray("groups");
            if (groups == null || groups.length() == 0) {
                note(a.body(), "还没有加入任何群聊，可点击上方按钮邀请好友建群。");
                return;
            }
            for (int index = 0; index < groups.length(); index++) {
                JSONObject group = groups.optJSONObject(index);
                if (group == null) continue;
                LinearLayout box = block();
                text(box, str(group, "name"), 19);
                JSONArray members = group.optJSONArray("members");
                // A group without a members array is shown as having 0 members.
                note(box, "成员 " + (members == null ? 0 : members.length()) + " 人");
                if (!str(group, "announcement").isEmpty()) {
                    note(box, "公告：" + str(group, "announcement"));
                }
                String id = str(group, "id");
                if (!idOk(id)) continue;
                LinearLayout actions = row(box);
                link(actions, "进入群聊", () -> groupChat(group));
                link(actions, "退出群聊", () -> ask("退出「" + str(group, "name") + "」？",
                        "退出后将不再接收该群消息。", "退出", () -> request(null, () ->
                        a.api.post("/v1/groups/" + id + "/leave", new JSONObject()),
                        result -> groups())));
            }
        });
        link(a.body(), "返回消息列表", this::contacts);
    }

    boolean groupChatVisible() {
        // Needs both a registered loader and the group chat page to be current.
        return refreshOpenGroup != null && "group-chat".equals(page);
    }

    void onChatSynchronized() {
        if (groupChatVisible()) refreshOpenGroup.run();
    }

    private void groupChat(JSONObject group) {
        String id = str(group, "id");
        String name = str(group, "name");
        if (!idOk(id)) return;
        String self;
        // A failure to read the current user is rethrown inside runApi so it follows the usual API
        // error path. It returns before begin(), so the current screen stays unchanged.
        try { self = a.api.currentUserId(); } catch (IOException denied) {
            a.runApi(() -> { throw denied; }, ignored -> { });
            return;
        }
        JSONArray members = group.optJSONArray("members");
        begin("group-chat");
        title(name.isEmpty() ? "群聊" : name);
        // Captured after begin("group-chat"). Each async callback below compares against it, so a
        // result that arrives after generation has moved on is dropped instead of drawing into a
        // screen that is no longer shown.
        int start = generation;
        note(a.body(), "成员 " + (members == null ? 0 : members.length()) + " 人 · 端到端加密群聊");
        LinearLayout[] box = new LinearLayout[1];
        box[0] = block();
        EditText draft = field("发一条群消息", "输入消息内容", 500);
        LinearLayout row = row(a.body());
        // Starts empty. messages.toString() is at least "[]", so the first list received always
        // renders.
        String[] lastJson = {""};
        boolean[] pending = {false};
        Runnable load = () -> {
            // Skips the load when this screen is stale or a list request is still in flight, so
            // repeated sync signals never stack up requests.
            if (start != generation || pending[0]) return;
            pending[0] = true;
            a.runApi(() -> {
                try { return a.conversations.store.as(self,
                        () -> a.conversations.store.listGroup(id)); }
                finally { a.runOnUiThread(() -> pending[0] = false); }
            }, object -> {
                if (start == generation) renderGroupMessages(id, self, box[0], lastJson, object);
            });
        };
        refreshOpenGroup = load;
        // Created with a no-op first because the listener needs the button itself to pass to
        // request().
        Button send = link(row, "发送", () -> { });
        send.setOnClickListener(ignored -> {
            String text = value(draft);
            if (text.isEmpty()) {
                draft.setError("请输入消息内容");
                return;
            }
            request(send, () -> a.conversations.store.as(self,
                    () -> a.conversations.store.sendGroup(id, text)), object -> {
                // Clears the draft only if it still holds the sent text, so anything typed while
                // the send was pending is kept.
                if (text.equals(value(draft))) draft.setText("");
                renderGroupMessages(id, self, box[0], lastJson, object);
                String error = str(object, "error");
                if (!error.isEmpty()) a.toast(error);
                a.conversations.wake();
            });
        });
        link(row, "刷新消息", () -> {
            onChatSynchronized();
            a.conversations.wake();
        });
        LinearLayout media = row(a.body());
        link(media, "发照片", () -> pickMediaFor(false, image -> request(null, () ->
                a.conversations.store.as(self, () -> a.conversations.store
                        .sendGroupMedia(id, image, false)), object -> {
            if (start == generation) renderGroupMessages(id, self, box[0], lastJson, object);
            String error = str(object, "error");
            if (!error.isEmpty()) a.toast(error);
            a.conversations.wake();
        })));
        link(media, "发视频", () -> pickMediaFor(true, video -> request(null, () ->
                a.conversations.store.as(self, () -> a.conversations.store
                        .sendGroupMedia(id, video, true)), object -> {
            if (start == generation) renderGroupMessages(id, self, box[0], lastJson, object);
            String error = str(object, "error");
            if (!error.isEmpty()) a.toast(error);
            a.conversations.wake();
        })));
        link(media, "发位置", () -> {
            if (a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && a.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request does not block the dialog. Permission is checked again when the user
                // presses send.
                a.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 9201);
            }
            LinearLayout form = vBox();
            form.setPadding(a.dp(16), a.dp(8), a.dp(16), 0);
            EditText label = a.input("位置名称（留空则发我的当前位置）");
            form.addView(label);
            CheckBox sendCurrent = new CheckBox(a);
            sendCurrent.setText("附带我当前定位坐标（仅发本人所在位置时勾选）");
            sendCurrent.setChecked(false);
            form.addView(sendCurrent);
            AlertDialog dialog = new AlertDialog.Builder(a).setTitle("发送位置")
                    .setView(form).setNegativeButton("取消", null).setPositiveButton("发送", null).show();
            // This listener is set after show() so that returning early keeps the dialog open. A
            // builder listener would close it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(click -> {
                String text = label.getText().toString().trim();
                double latitude = Double.NaN;
                double longitude = Double.NaN;
                // An empty name always requires coordinates, since the label then becomes
                // "我的当前位置".
                boolean includeCurrent = sendCurrent.isChecked() || text.isEmpty();
                if (includeCurrent) {
                    try {
                        LocationManager manager = a.getSystemService(LocationManager.class);
                        boolean permitted = a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                                || a.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED;
                        if (manager != null && permitted) {
                            Location best = null;
                            long now = System.currentTimeMillis();
                            for (String provider : manager.getProviders(true)) {
                                Location candidate =
                                        manager.getLastKnownLocation(provider);
                                if (candidate == null
                                        || now - candidate.getTime() > 10 * 60 * 1000L) continue;
                                if (best == null) best = candidate;
                                else {
                                    long delta = candidate.getTime() - best.getTime();
                                    boolean later = delta > 2 * 60 * 1000L;
                                    boolean much = delta < -2 * 60 * 1000L;
                                    boolean moreAccurate = candidate.hasAccuracy()
                                            && (!best.hasAccuracy()
                                            || candidate.getAccuracy() < best.getAccuracy());
                                    // A candidate wins if it is more than 2 minutes newer than the
                                    // current best. It also wins if it is not more than 2 minutes
                                    // older and more accurate. Example: a fix 1 minute older with
                                    // 5 m accuracy replaces one with 20 m. A fix 3 minutes older
                                    // never does.
                                    if (later || !much && moreAccurate) best = candidate;
                                }
                            }
                            if (best != null) {
                                latitude = best.getLatitude();
                                longitude = best.getLongitude();
                            }
                        }
                    } catch (SecurityException ignored) { }
                    // The dialog stays open so the user can change the name or the checkbox.
                    if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                        a.toast(text.isEmpty()
                                ? "暂未获取到当前定位，请开启定位权限或输入位置名称后发送"
                                : "暂未获取到当前定位，请开启定位权限，或取消勾选“附带我当前定位坐标”后仅按地名发送");
                        return;
                    }
                }
                final String finalLabel = text.isEmpty() ? "我的当前位置" : text;
                final double finalLatitude = latitude;
                final double finalLongitude = longitude;
                // When no current location was wanted, latitude and longitude are sent as NaN.
                dialog.dismiss();
                request(null, () -> a.conversations.store.as(self,
                        () -> a.conversations.store.sendGroupLocation(id, finalLabel,
                                finalLatitude, finalLongitude)), object -> {
                    if (start == generation) renderGroupMessages(id, self, box[0], lastJson, object);
                    String error = str(object, "error");
                    if (!error.isEmpty()) a.toast(error);
                    a.conversations.wake();
                });
            });
        });
        link(a.body(), "返回群聊列表", this::groups);
        // Runs the first load through the same path that sync events use.
        onChatSynchronized();
        a.conversations.wake();
    }

    private void renderGroupMessages(String group, String self, LinearLayout box, String[] lastJson,
            JSONObject data) {
        JSONArray messages = data.optJSONArray("messages");
        // A reply without a message list leaves the displayed messages as they are.
        if (messages == null) return;
        String json = messages.toString();
        // An identical message list is not rebuilt. This keeps repeated sync refreshes from
        // recreating every bubble.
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
            markRead |= !mine && !message.optBoolean("read");
            String body = str(message, "text");
            LinearLayout row = vBox();
            row.setGravity(mine ? Gravity.END : Gravity.START);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.setMargins(0, a.dp(4), 0, a.dp(6));
            if (!mine) {
                // Splits a leading "name：" prefix only when the full-width colon is at index 1 to
                // 23, so an empty or very long prefix stays part of the text.
                int colon = body.indexOf("：");
                if (colon > 0 && colon < 24) {
                    TextView author = a.label(body.substring(0, colon), 12);
                    author.setTextColor(a.theme.muted);
                    row.addView(author);
                    body = body.substring(colon + 1);
                }
            }
            TextView bubble = a.label(body, 15);
            bubble.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10));
            bubble.setMaxWidth(a.dp(260));
            bubble.setBackground(CreamTheme.rounded(mine ? a.theme.brandDeep : a.theme.surface,
                    a.dp(18), mine ? 0 : a.dp(1), mine ? 0 : a.theme.line));
            bubble.setTextColor(mine
                    ? (a.theme.isDark ? a.theme.background : Color.WHITE)
                    : a.theme.text);
            row.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
            String status = str(message, "status");
            String messageId = str(message, "id");
            String mediaKind = str(message, "mediaKind");
            if (("image".equals(mediaKind) || "video".equals(mediaKind))
                    && idOk(messageId)) {
                link(row, "video".equals(mediaKind) ? "播放视频" : "查看照片", () ->
                        a.conversations.openGroupAttachment(group, self, messageId,
                                mine, "video".equals(mediaKind)));
            } else if (mediaKind.startsWith("location")) {
                // Copied because body is reassigned above and the lambda needs an effectively
                // final value.
                String finalBody = body;
                link(row, "打开地图", () -> a.conversations.openLocationMap(
                        mediaKind, finalBody));
            }
            if (mine && !status.isEmpty()) note(row, status);
            if (mine && message.optBoolean("canRetry") && idOk(messageId)) {
                // Same pattern as the send button: the listener needs the retry button's own
                // reference.
                Button retry = link(row, "重试群消息", () -> { });
                retry.setOnClickListener(ignored -> request(retry, () -> a.conversations.store
                        .as(self, () -> a.conversations.store.retryGroup(group, messageId)),
                        object -> {
                            renderGroupMessages(group, self, box, lastJson, object);
                            String error = str(object, "error");
                            if (!error.isEmpty()) a.toast(error);
                        }));
            }
            box.addView(row, rowParams);
        }
        // Marks the group read only while the app is in the foreground and focused, and only if it
        // contains an unread message from someone else.
        if (markRead && a.foreground && a.hasWindowFocus()) {
            int start = generation;
            a.runApi(() -> a.conversations.store.as(self, () -> {
                // Checked again on the worker, because the user may have left the chat between
                // render and this call.
                if (start == generation) a.conversations.store.markGroupRead(group);
                return new JSONObject();
            }), ignored -> {
                if (start == generation) a.conversations.wake();
            });
        }
    }

}
