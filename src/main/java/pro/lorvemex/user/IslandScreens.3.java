package pro.lorvemex.user;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;

final class IslandScreens {
    private final MainActivity a;
    private volatile int generation;
    private String page = "";
    private Runnable identityReturn;
    private boolean refreshIdentityOnResume;

    private void loadBlockedUsers(LinearLayout container, Button loadMore, String cursor) {
        var url = "/v1/me/blocks" + (cursor.isEmpty() ? "" : "?cursor=" + Uri.encode(cursor));
        // The retry action is pointed at the current cursor before the request, so a failed page
        // retries that page and not the first one.
        loadMore.setOnClickListener(ignored -> loadBlockedUsers(container, loadMore, cursor));
        loadMore.setText("正在读取黑名单…");
        accountRequest(loadMore, () -> {
            try {
                return a.api.get(url);
            } finally {
                // Left in place when the request fails; replaced below once the page has loaded.
                a.runOnUiThread(() -> loadMore.setText("重试加载黑名单"));
            }
        }, result -> {
            var list = result.optJSONArray("users");
            // The empty note is shown only for the first page; a later empty page just ends the
            // list.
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
                // Only ids of the form MYG plus eight digits get a remove link, since the id is
                // placed in the request path.
                if (id.matches("MYG[0-9]{8}")) {
                    var remove = link(row, "移出黑名单", () -> {});
                    remove.setOnClickListener(ignored -> ask("移出黑名单？", "解除你对该用户的限制。", "移出", () -> accountRequest(remove,
                        () -> a.api.put("/v1/users/" + id + "/block", obj("blocked", false)), ignoredResult -> {
                            a.toast("已移出黑名单");
                            blockedUsers();
                        })));
                }
            }
            var more = str(result, "nextCursor");
            // Paging stops when the next cursor is empty or equals the current one, so a server
            // repeating its cursor cannot make this screen fetch the same page forever.
            if (!more.isEmpty() && !more.equals(cursor)) {
                loadMore.setText("加载更多");
                loadMore.setOnClickListener(ignored -> loadBlockedUsers(container, loadMore, more));
                return;
            }
            loadMore.setVisibility(View.GONE);
        });
    }

    private void privacyExports() {
        begin("privacy-exports"); title("隐私与数据导出");
        var request = link(a.body(), "申请导出个人数据", () -> {});
        request.setOnClickListener(ignored -> ask(
            "申请导出个人数据？", "导出记录将在此处显示，文件可下载七天。", "确认申请", () -> accountRequest(request,
                () -> a.api.post("/v1/privacy/data-export", new JSONObject()), result -> {
                    var created = result.optJSONObject("request");
                    a.toast("ready".equals(str(created, "status")) ? "个人数据已可下载" : "已提交导出申请");
                    privacyExports();
                })));
        link(a.body(), "刷新隐私记录", this::privacyExports);
        refresh(() -> a.api.get("/v1/privacy/requests"), result -> {
            var list = result.optJSONArray("requests");
            var found = false;
            if (list != null) for (var index = 0; index < list.length(); index++) {
                var item = list.optJSONObject(index);
                // Only data_export requests are listed, and only they count toward found.
                if (!"data_export".equals(str(item, "request_type"))) continue;
                found = true;
                var row = block();
                var status = str(item, "status");
                var id = str(item, "id");
                var until = str(item, "available_until");
                // A ready export whose available_until is not after now is shown as expired; an
                // unparseable date leaves it as ready.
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
                // Download is offered only for a ready export whose id passes idOk, because the id
                // goes into the access-url path.
                if ("ready".equals(status) && idOk(id)) {
                    var download = link(row, "打开导出文件", () -> {});
                    download.setOnClickListener(ignored -> accountRequest(download, () -> a.api.post("/v1/privacy/data-export/" + id + "/access-url", new JSONObject()), access -> openTrustedWebLink(str(access, "accessUrl"))));
                }
            }
            if (!found) note(a.body(), "暂无个人数据导出记录。");
        });
    }
    /**
     * Equal to now counts as expired; a missing or malformed timestamp returns false, not expired.
     */
    private static boolean exportExpired(String value) {
        try { return !Instant.parse(value).isAfter(Instant.now()); }
        catch (DateTimeParseException ignored) { return false; }
    }

    private void passwordSettings() {
        begin("change-password"); title("修改密码");
        note(a.body(), "修改成功后需要用新密码重新登录。");
        var current = passwordField("当前密码");
        var next = passwordField("新密码（8–72 个字符）");
        var confirm = passwordField("再次输入新密码");
        var submit = link(a.body(), "保存新密码", () -> {});
        submit.setOnClickListener(ignored -> {
            var oldPassword = current.getText().toString();
            var newPassword = next.getText().toString();
            if (oldPassword.isEmpty()) { current.setError("请输入当前密码"); return; }
            // Both bounds are inclusive, with length counted in Java chars; for example, 8 chars
            // passes and 73 fails.
            if (newPassword.length() < 8 || newPassword.length() > 72) { next.setError("新密码需要 8–72 个字符"); return; }
            if (!newPassword.contentEquals(confirm.getText())) { confirm.setError("两次新密码不一致"); return; }
            accountRequest(submit, () -> a.api.post("/v1/me/password", obj("oldPassword", oldPassword, "newPassword", newPassword)), result -> {
                // The user is signed out only on an explicit password_changed status; any other
                // reply keeps the session and asks for a retry.
                if ("password_changed".equals(str(result, "status"))) a.signOutAfterPasswordChange();
                else a.toast("无法确认修改结果，请重试");
            });
        });
    }

    private EditText passwordField(String hint) {
        var field = field(hint, hint, 72);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }

    void identityVerification(Runnable back) {
        showIdentityVerification(back, null);
    }

    private void showIdentityVerification(Runnable back, JSONObject preloaded) {
        // Kept so onResume can rebuild this screen with the same back action.
        identityReturn = back;
        begin("identity"); title("实名认证");
        link(a.body(), "返回上一页", () -> backIdentity());
        link(a.body(), "刷新认证结果", () -> identityVerification(back));
        Consumer<JSONObject> render = result -> {
            var verification = result.optJSONObject("verification");
            var status = str(verification, "status");
            var state = switch (status) {
                case "pending" -> "认证中";
                case "verified" -> "已认证";
                case "failed", "rejected" -> "未通过";
                case "expired" -> "已过期";
                default -> "未认证";
            };
            note(a.body(), "认证状态：" + state);
            if ("verified".equals(status)) return;
            var link = str(verification, "launchUrl");
            if (!link.isEmpty()) {
                link(a.body(), "打开实名认证页面", () -> {
                    // The flag is set only when a browser actually launched, so returning from a
                    // failed launch does not reload.
                    if (openTrustedWebLink(link)) refreshIdentityOnResume = true;
                });
                return;
            }
            // Not configured is assumed only when providerConfigured is present and false; without
            // the key the start button is still offered.
            if (verification != null && verification.has("providerConfigured")
                && !verification.optBoolean("providerConfigured")) {
                note(a.body(), "当前环境尚未开通实名认证。");
                return;
            }
            var start = link(a.body(), "开始实名认证", () -> {});
            start.setOnClickListener(ignored -> accountRequest(start, () -> a.api.post(
                "/v1/identity/verifications", new JSONObject()), created -> {
                // The screen is redrawn from the create response without another GET, and then the
                // provider page is opened from that same response.
                showIdentityVerification(back, created);
                var providerLink = str(created.optJSONObject("verification"), "launchUrl");
                if (!providerLink.isEmpty() && openTrustedWebLink(providerLink))
                    refreshIdentityOnResume = true;
            }));
        };
        if (preloaded == null) refresh(() -> a.api.get("/v1/identity/verifications/me"), render);
        else render.accept(preloaded);
    }

    void onResume() {
        if (!refreshIdentityOnResume) return;
        // The flag is cleared before the page check, so one browser launch triggers at most one
        // refresh, even if the user has left the identity page.
        refreshIdentityOnResume = false;
        if ("identity".equals(page) && identityReturn != null) identityVerification(identityReturn);
    }

    void providerApplication() {
        begin("provider-application");
        title("服务者 / 商户入驻");
        link(a.body(), "返回我的", this::profile);
        link(a.body(), "刷新审核进度", this::providerApplication);
        var host = new ProviderEnrollmentScreen.Host() {
            @Override public void onBackToProfile() { profile(); }
            @Override public void onRefreshEnrollment() { providerApplication(); }
            @Override public void pickPhoto(Consumer<Uri> consumeResult) { pickPhotoFor(consumeResult); }
            @Override public void submitScoped(Button button, Callable<JSONObject> operation, Consumer<JSONObject> onSuccess) {
                accountRequest(button, operation, onSuccess);
            }
        };
        refresh(() -> a.api.get("/v1/provider-applications/me"), result -> {
            ProviderEnrollmentScreen.renderStatusAndForm(a, host, result.optJSONObject("application"));
        });
    }

    /** Opens an HTTPS link with a host and without user info in a browser; returns whether it was launched. */
    private boolean openTrustedWebLink(String rawUrl) {
        Uri target = Uri.parse(rawUrl);
        // Only https links with a host and no user-info part are opened; anything else shows a
        // toast and reports false, so callers set no resume flag.
        if (!"https".equalsIgnoreCase(target.getScheme()) || target.getHost() == null || target.getUserInfo() != null) {
            a.toast("无法打开该链接，请刷新后重试");
            return false;
        }
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, target)
                .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException missingBrowser) {
            a.toast("没有可用的浏览器");
            return false;
        }
    }

    /** Runs the request bound to the signed-in user; a missing session is reported through runApi. */
    private void accountRequest(Button button, Callable<JSONObject> operation,
                                Consumer<JSONObject> onSuccess) {
        final String userId;
        try {
            // The user id is read once, before the request, and passed to withUser together with
            // the operation.
            userId = a.api.currentUserId();
        } catch (IOException missingSession) {
            // A missing session is thrown inside runApi so that it goes through the usual error
            // reporting; nothing runs on success.
            a.runApi(() -> { throw missingSession; }, ignored -> {});
            return;
        }
        request(button, () -> a.api.withUser(userId, operation), onSuccess);
    }

    void accountDeletion() {
        begin("account-deletion"); title("注销账号");
        var notice = block(); text(notice, "账号注销说明", 19);
        note(notice, "提交注销申请后将立即退出当前设备登录，进入 15 天冷静期。冷静期结束后，系统会自动完成注销：清除登录凭证、推送设备、好友与群聊关系、宠物动态，并对账号资料永久匿名化。冷静期内可随时登录撤销申请。");
        var status = a.label("正在查询注销状态…", 14); add(status);
        // If generation has changed by the time the result arrives, the result is dropped and not
        // added to the page shown now.
        int captured = generation;
        a.runApi(() -> {
            try { return a.api.get("/v1/privacy/account-deletion"); }
            catch (Api.Failure failure) {
                // A 404 means there is no deletion request, so it becomes an empty object and the
                // form is shown.
                if (failure.status == 404) return new JSONObject();
                throw failure;
            }
        }, result -> {
            if (captured != generation) return; a.body().removeView(status);
            var request = result.optJSONObject("request");
            var id = str(request, "id");
            if (idOk(id)) {
                var pending = block(); text(pending, "账号正处于注销冷静期", 18);
                note(pending, "申请状态：" + str(request, "status") + "\u3000申请时间：" + day(str(request, "requested_at")));
                // A one-element array lets the click lambda refer to the button that is built in
                // the same expression.
                var action = new Button[]{null};
                pending.addView(action[0] = a.button("撤销注销申请", () ->
                    ask("撤销账号注销申请？", "撤销后账号将立即恢复正常使用。", "确认撤销", () -> request(action[0], () ->
                        a.api.post("/v1/privacy/requests/" + id + "/cancel", new JSONObject()), ignored -> {
                            a.toast("已撤销注销申请，账号已恢复正常");
                            profile();
                        }))));
            } else {
                var confirmation = field("确认口令", "请输入：删除我的猫屿狗账号", 32);
                var action = new Button[]{null};
                add(action[0] = a.button("提交注销申请", () -> {
                    var phrase = value(confirmation);
                    // The phrase must match exactly; any difference only sets a field error and
                    // sends nothing.
                    if (!"删除我的猫屿狗账号".equals(phrase)) {
                        confirmation.setError("请输入完整口令：删除我的猫屿狗账号"); return;
                    }
                    ask("确认注销猫屿狗账号？", "提交后将进入 15 天冷静期并退出当前设备登录。", "确认注销", () ->
                        request(action[0], () -> a.api.post("/v1/privacy/account-deletion",
                            obj("confirmation", phrase)), ignored -> {
                                a.toast("已提交注销申请，15 天冷静期后自动完成处理");
                                a.signOut();
                            }));
                }));
            }
            link(a.body(), "返回我的主页", this::profile);
        });
    }
}
