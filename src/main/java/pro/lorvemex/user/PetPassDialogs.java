/*
 * Shows a pet's health pass in a scrollable dialog with a QR code, the pass code and a copy
 * button, hospital access grants with approve and revoke buttons, finder reports, the recent
 * access log and the collar and lost-mode settings. open fetches the pass for one account, and
 * showDialog builds the views and fills each list into its own container. While the dialog is
 * showing, a main-looper Handler fetches again every four seconds and refills those containers in
 * place. A shared in-flight flag and a generation counter stop an older response from replacing a
 * newer one, and every request goes through runApi under api.withUser with the same account.
 */
package pro.lorvemex.user;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PetPassDialogs {
    /**
     * Focus kinds that open accepts; either one scrolls the new dialog to its panel after it is
     * shown, and any other value leaves it at the top.
     */
    static final String GRANT_REQUEST = "pet_pass_grant_request";
    static final String FINDER_REPORT = "pet_finder_report";

    /**
     * A fixed zone makes shown times the same whatever zone the device is set to.
     */
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter BJ_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA).withZone(BEIJING);
    /**
     * Delay between refresh polls, and also the delay before the first poll after the dialog
     * appears.
     */
    private static final long POLL_INTERVAL_MS = 4000;
    private PetPassDialogs() {
    }

    /**
     * Opens the dialog for the current user with no focus panel. If currentUserId throws, the
     * exception goes to runApi inside a task that rethrows it, so the failure takes runApi's
     * normal error path and the success callback cannot run.
     */
    static void open(MainActivity activity, JSONObject pet) {
        try {
            open(activity, pet, activity.api.currentUserId(), "");
        } catch (IOException e) {
            activity.runApi(() -> { throw e; }, response -> {/* unreachable */});
        }
    }

    // The account is passed into every dialog action and refresh.
    static void open(MainActivity activity, JSONObject pet, String account, String focusKind) {
        String petId = pet.optString("id", "");
        // Returns without a request when WireRules.entityId rejects the id, because the id is
        // joined straight into the request path.
        if (!WireRules.entityId(petId)) return;
        activity.runApi(() -> activity.api.withUser(account, () -> activity.api.get("/v1/pets/" + petId + "/pass")), response -> {
            JSONObject pass = response.optJSONObject("pass");
            JSONArray grants = response.optJSONArray("grants");
            JSONArray finderReports = response.optJSONArray("finderReports");
            JSONArray recentScans = response.optJSONArray("recentScans");
            // Only a missing pass object stops here; missing arrays come through as null, and each
            // render method shows its empty state for null.
            if (pass == null) {
                activity.toast("暂时未能获取宠物健康码");
                return;
            }
            showDialog(activity, pet, account, focusKind, pass, grants, finderReports, recentScans);
        });
    }

    /**
     * Builds and shows one dialog from the first fetch, then keeps it updated by polling until it
     * is dismissed.
     */
    private static void showDialog(
            MainActivity activity,
            JSONObject pet,
            String account,
            String focusKind,
            JSONObject pass,
            JSONArray grants,
            JSONArray finderReports,
            JSONArray recentScans
    ) {
        String petId = pet.optString("id", "");
        String petName = pet.optString("name", "宠物");
        String passCode = pass.optString("passCode", "");
        String webUrl = pass.optString("webUrl", "");
        // Picks webUrl when it is non-empty, otherwise qrPayload, and falls back to passCode when
        // qrPayload is absent; for example, a pass with an empty webUrl and no qrPayload encodes
        // just the pass code.
        String qrText = webUrl.isEmpty() ? pass.optString("qrPayload", passCode) : webUrl;

        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(14));
        content.setFocusableInTouchMode(true);
        scroll.addView(content);

        TextView intro = activity.label("认证宠物医院扫码后需经您批准授权方可读写病历；路人扫码仅见走失提醒（不泄露手机号）。", 12);
        intro.setTextColor(activity.theme.muted);
        content.addView(intro);

        // makeQr returns null when encoding fails (ZXing rejects empty contents, for instance),
        // and then the dialog simply has no QR image.
        Bitmap qrBitmap = makeQr(qrText, activity.dp(200));
        if (qrBitmap != null) {
            ImageView qrView = new ImageView(activity);
            qrView.setImageBitmap(qrBitmap);
            LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(activity.dp(200), activity.dp(200));
            qrLp.gravity = Gravity.CENTER_HORIZONTAL;
            qrLp.topMargin = activity.dp(12);
            qrLp.bottomMargin = activity.dp(8);
            content.addView(qrView, qrLp);
        }

        TextView codeText = activity.label("宠物健康码：" + passCode, 14);
        codeText.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(codeText);
        content.addView(activity.button("复制健康码编号", () -> {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // With no clipboard service the copy does nothing and shows no toast.
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("pet-pass", passCode));
                activity.toast("已复制健康码：" + passCode);
            }
        }));

        // The three containers are created once and kept; each render call clears and refills its
        // own container, which is how polling updates the dialog without rebuilding it.
        LinearLayout grantContainer = new LinearLayout(activity);
        grantContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout finderContainer = new LinearLayout(activity);
        finderContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout scanContainer = new LinearLayout(activity);
        scanContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(grantContainer);
        // The scan log container is added later, after the save button, so the log sits below the
        // collar settings.
        content.addView(finderContainer);

        // Collar tag + lost-mode settings, saved to the pet through the backend.
        TextView collarLabel = activity.label("绑定松果智能定位项圈（留空保存即解绑）", 13);
        collarLabel.setPadding(0, activity.dp(14), 0, activity.dp(4));
        content.addView(collarLabel);
        EditText collarInput = new EditText(activity);
        collarInput.setHint("例如：COLLAR-SG-0001");
        // The isNull check keeps a JSON null from being turned into text in the field; lostNote at
        // the next field uses the same check.
        collarInput.setText(pass.isNull("collarTagId") ? "" : pass.optString("collarTagId", ""));
        content.addView(collarInput);
        CheckBox lostBox = new CheckBox(activity);
        lostBox.setText("开启走失寻宠模式");
        lostBox.setChecked(pass.optBoolean("lostMode", false));
        content.addView(lostBox);
        EditText lostNote = new EditText(activity);
        lostNote.setHint("走失地点与特征说明（选填）");
        lostNote.setText(pass.isNull("lostNote") ? "" : pass.optString("lostNote", ""));
        content.addView(lostNote);

        // The neutral button gets a null listener here, and its real listener is set after show(),
        // which is what keeps a click from dismissing the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(petName + " · 宠物健康码")
                .setView(scroll)
                .setNeutralButton("刷新申请和线索", null)
                .setNegativeButton("关闭", null)
                .create();
        // Reads the three inputs at click time. An empty collar tag also sends clearCollar=true,
        // which unbinds the collar.
        Runnable saveAction = () -> {
            String collarTag = collarInput.getText().toString().trim();
            boolean lost = lostBox.isChecked();
            String note = lostNote.getText().toString().trim();
            JSONObject update = new JSONObject();
            try {
                update.put("collarTagId", collarTag);
                update.put("clearCollar", collarTag.isEmpty());
                update.put("lostMode", lost);
                update.put("lostNote", note);
            } catch (Exception ignored) {
            }
            activity.runApi(
                    () -> activity.api.withUser(account, () -> activity.api.post("/v1/pets/" + petId + "/pass/collar", update)),
                    r -> {
                        // A response that arrives after the user closed the dialog is dropped, so
                        // no new dialog pops up.
                        if (!dialog.isShowing()) return;
                        activity.toast(collarTag.isEmpty() ? "已解绑项圈并保存" : "已绑定项圈 " + collarTag);
                        // Dismissing first fires the dismiss listener, which stops this dialog's
                        // poller before the reopened dialog starts its own.
                        dialog.dismiss();
                        open(activity, pet, account, ""); // refresh the dialog with the persisted collar state
                    }
            );
        };
        content.addView(activity.button("保存项圈与寻宠设置", saveAction));
        content.addView(scanContainer);

        // Poll the pass + grant list while the dialog is open so finder reports, grant requests
        // and revocations show up without reopening it.
        Handler poller = new Handler(Looper.getMainLooper());
        // One-element arrays let the lambdas and anonymous Runnables change shared state: polling
        // is true while a fetch is in flight, and generation numbers the most recently started
        // fetch.
        final boolean[] polling = {false};
        final int[] generation = {0};
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing()) return;
                // A tick that finds a fetch still in flight does nothing. Each started fetch takes
                // the next generation number and keeps it for its callback.
                if (!polling[0]) {
                    polling[0] = true;
                    final int currentGeneration = ++generation[0];
                    activity.runApi(
                            () -> {
                                try { return activity.api.withUser(account, () -> activity.api.get("/v1/pets/" + petId + "/pass")); }
                                // A failed request ends its turn too, or no later poll would run.
                                catch (Exception failure) { activity.runOnUiThread(() -> polling[0] = false); throw failure; }
                            },
                            r -> {
                                polling[0] = false;
                                // Example: a timer poll starts generation 1, then the refresh
                                // button starts generation 2; when generation 1's response
                                // arrives, 1 != 2 so it is dropped, and only generation 2 renders.
                                if (!dialog.isShowing() || currentGeneration != generation[0]) return;
                                // Passes this poll as the grant rows' refresh, so approve and
                                // revoke buttons trigger the same guarded fetch.
                                renderGrants(activity, grantContainer, account, petId, r.optJSONArray("grants"), this);
                                renderReports(activity, finderContainer, r.optJSONArray("finderReports"));
                                renderScans(activity, scanContainer, r.optJSONArray("recentScans"));
                            }
                    );
                }
            }
        };
        // Runs a poll and then reschedules itself. The chain stops once the dialog is no longer
        // showing, and the dismiss listener also removes any pending post.
        Runnable pollLoop = new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing()) return;
                poll.run();
                poller.postDelayed(this, POLL_INTERVAL_MS);
            }
        };
        // A null token removes every pending callback and message on this Handler, which ends the
        // poll loop.
        dialog.setOnDismissListener(d -> poller.removeCallbacksAndMessages(null));

        Runnable refresh = poll;
        renderGrants(activity, grantContainer, account, petId, grants, refresh);
        renderReports(activity, finderContainer, finderReports);
        // The first render uses the data fetched by open; polling only takes over after the first
        // interval.
        renderScans(activity, scanContainer, recentScans);
        dialog.show();
        poller.postDelayed(pollLoop, POLL_INTERVAL_MS);

        // getButton only returns the button once the dialog is shown, so this has to come after
        // show().
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            // Clear the in-flight flag so the button always starts a fresh request; an older
            // response is then ignored by the generation check.
            polling[0] = false;
            refresh.run();
        });

        if (FINDER_REPORT.equals(focusKind) || GRANT_REQUEST.equals(focusKind)) {
            // A finder report opens at the reports panel, a grant request at the grant list.
            LinearLayout target = FINDER_REPORT.equals(focusKind) ? finderContainer : grantContainer;
            // Posting waits for layout, since before layout target.getTop() would still be 0 and
            // the scroll would not move.
            scroll.post(() -> scroll.scrollTo(0, target.getTop()));
        }
    }

    // Parse an ISO-8601 instant and render it in 北京时间 regardless of the device time zone.
    private static String formatBeijingTime(String iso) {
        // Null or empty input gives an empty string. A value Instant.parse rejects is shown as its
        // first 16 characters with T turned into a space, which keeps date, hour and minute for an
        // ISO date-time; shorter strings come back unchanged.
        if (iso == null || iso.isEmpty()) return "";
        try {
            return BJ_FMT.format(Instant.parse(iso)) + " (北京时间)";
        } catch (Exception e) {
            return iso.length() >= 16 ? iso.substring(0, 16).replace('T', ' ') : iso;
        }
    }

    // Render up to 10 entries of the cross-hospital access log.
    private static void renderScans(MainActivity activity, LinearLayout container, JSONArray scans) {
        // The header counts every entry but only the first 10 are listed; for example, 25 scans
        // show "(25)" and ten lines. Null entries are skipped but still use up one of the 10
        // slots.
        container.removeAllViews();
        int total = scans == null ? 0 : scans.length();
        TextView title = activity.label("跨医院访问与授权日志 (" + total + ")", 14);
        title.setPadding(0, activity.dp(16), 0, activity.dp(6));
        container.addView(title);
        if (total == 0) {
            TextView empty = activity.label("还没有医院扫码记录。", 12);
            empty.setTextColor(activity.theme.muted);
            container.addView(empty);
            return;
        }
        for (int i = 0; i < Math.min(total, 10); i++) {
            JSONObject scan = scans.optJSONObject(i);
            if (scan == null) continue;
            String actionCode = scan.optString("action", "");
            String actionName;
            if ("write_record".equals(actionCode)) {
                actionName = "写入了新的健康/诊疗记录";
            } else if ("scan_read".equals(actionCode)) {
                actionName = "扫码查阅了全平台健康档案";
            } else if ("request_access".equals(actionCode)) {
                actionName = "发起了档案查阅授权申请";
            } else if ("grant_approved".equals(actionCode)) {
                actionName = "您已批准该医院授权";
            } else if ("grant_revoked".equals(actionCode)) {
                actionName = "您已撤回该医院授权";
            } else {
                // Action codes not known here are shown as they are.
                actionName = actionCode;
            }

            TextView line = activity.label(
                    scan.optString("providerName", "认证医院") + " · " + actionName + "\n"
                            + formatBeijingTime(scan.optString("createdAt", "")), 12);
            line.setTextColor(activity.theme.muted);
            line.setPadding(0, activity.dp(4), 0, activity.dp(6));
            container.addView(line);
        }
    }

    /**
     * Rebuilds the grant list and always shows its header. status maps to active, pending or
     * revoked text, and any other value shows as expired; a missing status counts as pending.
     */
    private static void renderGrants(MainActivity activity, LinearLayout container, String account, String petId, JSONArray grants, Runnable refresh) {
        container.removeAllViews();
        TextView header = activity.label("医院授权管理", 14);
        header.setPadding(0, activity.dp(16), 0, activity.dp(6));
        container.addView(header);
        if (grants == null || grants.length() == 0) {
            TextView empty = activity.label("暂无医院申请访问。医院扫码后会显示在这里供您批准或撤回。", 12);
            empty.setTextColor(activity.theme.muted);
            container.addView(empty);
            return;
        }
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.optJSONObject(i);
            if (grant == null) continue;
            String grantId = grant.optString("id", "");
            String providerName = grant.optString("providerName", "认证宠物医院");
            String status = grant.optString("status", "pending");
            String statusText = "active".equals(status) ? "已授权" : "pending".equals(status) ? "待您批准" : "revoked".equals(status) ? "已撤回" : "已过期";
            String expiresAt = grant.optString("expiresAt", "");

            StringBuilder rowInfo = new StringBuilder(providerName + " · " + statusText);
            // An expiry time is shown only for active grants that have one.
            if ("active".equals(status) && !expiresAt.isEmpty()) {
                rowInfo.append("\n有效期至：").append(formatBeijingTime(expiresAt));
            }

            TextView info = activity.label(rowInfo.toString(), 13);
            info.setPadding(0, activity.dp(6), 0, activity.dp(2));
            container.addView(info);

            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            if ("active".equals(status)) {
                // Currently authorized: offer revoke below.
            } else {
                actions.addView(activity.button("批准24小时", () -> approveGrant(activity, account, petId, grantId, 24, refresh)));
                actions.addView(activity.button("批准7天", () -> approveGrant(activity, account, petId, grantId, 168, refresh)));
                actions.addView(activity.button("30天", () -> approveGrant(activity, account, petId, grantId, 720, refresh)));
                container.addView(actions);
            }
            // The revoke endpoint serves two labels: it rejects a pending request or withdraws an
            // active grant. pending is captured so the toast matches the button.
            if ("active".equals(status) || "pending".equals(status)) {
                boolean pending = "pending".equals(status);
                container.addView(activity.button(pending ? "拒绝" : "立即撤回", () -> activity.runApi(
                        () -> activity.api.withUser(account, () -> activity.api.post("/v1/pets/" + petId + "/pass/grants/" + grantId + "/revoke", new JSONObject())),
                        r -> { activity.toast(pending ? "已拒绝医院申请" : "已撤回授权"); refresh.run(); }
                )));
            }
        }
    }

    private static void renderReports(MainActivity activity, LinearLayout container, JSONArray finderReports) {
        container.removeAllViews();
        // When there are no reports, only the placeholder is shown, with the padding the title
        // would have had, and no count header.
        if (finderReports == null || finderReports.length() == 0) {
            TextView empty = activity.label("暂无拾获者走失线索", 12);
            empty.setPadding(0, activity.dp(16), 0, activity.dp(6));
            empty.setTextColor(activity.theme.muted);
            container.addView(empty);
            return;
        }
        TextView title = activity.label("拾获者走失线索 (" + finderReports.length() + ")", 14);
        title.setPadding(0, activity.dp(16), 0, activity.dp(6));
        container.addView(title);
        for (int i = 0; i < finderReports.length(); i++) {
            JSONObject report = finderReports.optJSONObject(i);
            if (report == null) continue;
            String reportText = "";
            // The contact goes in full-width parentheses only when it is non-empty; the message
            // line below is likewise left out when it is empty.
            reportText += report.optString("finderName", "路人") + (report.optString("finderContact", "").isEmpty() ? "" : "（" + report.optString("finderContact") + "）");
            reportText += "\n发现地点：" + report.optString("locationText", "");
            reportText += report.optString("message", "").isEmpty() ? "" : "\n留言：" + report.optString("message");
            TextView line = activity.label(reportText, 12);
            line.setPadding(0, activity.dp(4), 0, activity.dp(8));
            container.addView(line);
        }
    }

    /**
     * Sends the chosen duration in hours as durationHours. On success it shows a toast and runs
     * refresh to reload the grant list.
     */
    private static void approveGrant(MainActivity activity, String account, String petId, String grantId, int hours, Runnable refresh) {
        JSONObject body = new JSONObject();
        try {
            body.put("durationHours", hours);
        } catch (Exception ignored) {
        }
        activity.runApi(
                () -> activity.api.withUser(account, () -> activity.api.post("/v1/pets/" + petId + "/pass/grants/" + grantId + "/approve", body)),
                r -> {
                    activity.toast("已批准医院授权");
                    refresh.run();
                }
        );
    }

    private static Bitmap makeQr(String content, int sizePx) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 2);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // MARGIN 2 asks for a two-module quiet zone, and level M sets medium error correction.
            // The matrix can be bigger than sizePx when the code needs more modules, so its own
            // width and height are used below.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Each set module becomes an opaque black pixel and each unset module an
                    // opaque white one, row by row, as ARGB values.
                    pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            // Any encoding or bitmap failure gives null, and the caller then leaves out the QR
            // view.
            return null;
        }
    }
}
