/*
 * Shows the signed-in user's friend code as a QR dialog, launches the scanner, and turns a scanned
 * code into a friend request. The scannerOwner field links scan() to onActivityResult: it is set
 * when a scan starts, cleared when any SCAN result arrives, and checked against the current
 * account so that a result is refused if the account changed. An accepted scan goes through the
 * account check, parsing and a self check, then a profile lookup, a confirm dialog and finally
 * send().
 */
package pro.lorvemex.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

final class FriendQr {
    static final String PUBLIC_ID = "pro.lorvemex.user.friend.publicId";
    static final String OWNER = "pro.lorvemex.user.friend.owner";

    private static final int SCAN = 6825;
    private final MainActivity activity;
    private String scannerOwner;

    FriendQr(MainActivity activity) { this.activity = activity; }

    /**
     * Accepts the current user ID only if it is already in canonical form, meaning
     * FriendQrCode.parse returns it unchanged (uppercase MYG plus eight digits). Any other value,
     * or an exception from the API, shows a re-login toast and yields null.
     */
    private String owner() {
        try {
            String id = activity.api.currentUserId();
            if (id != null && id.equals(FriendQrCode.parse(id)) && id.length() == 11) return id;
        } catch (Exception ignored) {}
        activity.toast("请重新登录后查看好友码");
        return null;
    }

    void scan() {
        // While a scan is pending, a second call does nothing, so the scanner cannot be stacked.
        if (scannerOwner != null) return;
        String owner = owner();
        if (owner == null) return;
        scannerOwner = owner;
        // The owner also travels as an extra, which lets onActivityResult recover it after the
        // field is lost.
        activity.startActivityForResult(new Intent(activity, FriendQrScanActivity.class)
                .putExtra(OWNER, owner), SCAN);
    }

    void showMine() {
        String id = owner();
        if (id == null) return;
        try {
            // Takes the smaller of height minus 170 and width minus 80, clamps it to 96..260 and
            // passes it to activity.dp. For example, 360 wide by 640 high gives min(470, 280) =
            // 280, which clamps to 260.
            int edge = activity.dp(Math.min(260, Math.max(96, Math.min(
                    activity.getResources().getConfiguration().screenHeightDp - 170,
                    activity.getResources().getConfiguration().screenWidthDp - 80))));
            // The bitmap is capped at 512 pixels and drawn unfiltered at the view's size.
            int bitmapEdge = Math.min(512, edge);
            // Throws for an invalid ID or an encoding failure, and the catch below turns either
            // into a toast.
            BitMatrix matrix = FriendQrCode.encode(id, bitmapEdge);
            int[] pixels = new int[bitmapEdge * bitmapEdge];
            for (int row = 0; row < bitmapEdge; row++) {
                for (int column = 0; column < bitmapEdge; column++) {
                    // BitMatrix.get takes x then y, so column comes first while the array is
                    // filled row by row. Set modules become opaque black and all others opaque
                    // white.
                    pixels[row * bitmapEdge + column] = matrix.get(column, row) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, bitmapEdge, bitmapEdge, Bitmap.Config.ARGB_8888);
            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
            drawable.setFilterBitmap(false);
            LinearLayout content = new LinearLayout(activity);
            content.setGravity(Gravity.CENTER);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(activity.dp(16.0F), activity.dp(12.0F), activity.dp(16.0F), activity.dp(4.0F));
            ImageView image = new ImageView(activity);
            image.setImageDrawable(drawable);
            image.setContentDescription("我的好友二维码");
            // The view is sized to the full edge even when the bitmap was capped smaller, so the
            // drawable is scaled up.
            content.addView(image, edge, edge);
            TextView text = new TextView(activity);
            text.setText("岛民 ID：" + id);
            text.setTextSize(17);
            text.setPadding(0, activity.dp(12.0F), 0, 0);
            content.addView(text);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);
            new AlertDialog.Builder(activity).setTitle("我的好友码").setView(scroll)
                    .setNegativeButton("关闭", null)
                    .setPositiveButton("复制 ID", (dialog, choice) -> {
                        // If no clipboard service is returned, nothing is copied and no toast is
                        // shown.
                        ClipboardManager clipboard = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText("岛民 ID", id));
                            activity.toast("岛民 ID 已复制");
                        }
                    }).show();
        } catch (Exception unavailable) {
            activity.toast("好友码暂时无法显示，请稍后重试");
        }
    }

    boolean onActivityResult(int request, int result, Intent data) {
        // Returning false lets the caller pass other request codes elsewhere. Every SCAN result
        // returns true, whatever its outcome.
        if (request != SCAN) return false;
        String expectedOwner = scannerOwner;
        // Cleared before any check so that a cancelled or rejected scan still lets scan() run
        // again.
        scannerOwner = null;
        if (result != Activity.RESULT_OK || data == null) return true;
        // A main screen recreated during the scan knows its owner only from the result.
        if (expectedOwner == null) expectedOwner = data.getStringExtra(OWNER);
        String currentOwner = owner();
        String id = FriendQrCode.parse(data.getStringExtra(PUBLIC_ID));
        if (currentOwner == null) {
            // owner() has already asked the user to log in again.
        } else if (!currentOwner.equals(expectedOwner)) {
            activity.toast("请用当前账号重新扫码");
        } else if (id == null) {
            activity.toast("不是猫屿狗好友码");
        } else if (currentOwner.equals(id)) {
            activity.toast("这是你自己的好友码");
        } else {
            // Both the lookup and the later request are bound to currentOwner through withUser.
            activity.runApi(() -> activity.api.withUser(currentOwner, () ->
                            activity.api.get("/v1/users/" + id)),
                    response -> {
                        JSONObject profile = response.optJSONObject("user");
                        // The profile must come back with exactly the scanned ID, otherwise it is
                        // treated as not found.
                        if (profile == null || !id.equals(profile.optString("id"))) {
                            activity.toast("没有找到这位岛民");
                            return;
                        }
                        // Control and format characters are removed, the rest is trimmed and cut
                        // to 40 characters, and an empty result falls back to a generic title.
                        String name = profile.optString("nickname")
                                .replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
                        if (name.length() > 40) name = name.substring(0, 40);
                        if (name.isEmpty()) name = "添加好友";
                        new AlertDialog.Builder(activity).setTitle(name)
                                .setMessage("岛民 ID：" + id + "\n对方通过申请后，你们才会成为好友。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("发送好友申请",
                                        (dialog, confirm) -> send(currentOwner, id))
                                .show();
                    });
        }
        return true;
    }

    private void send(String owner, String id) {
        activity.runApi(() -> activity.api.withUser(owner, () -> {
            try {
                return activity.api.post("/v1/friend-requests",
                        new JSONObject().put("userId", id));
            } catch (Api.Failure failure) {
                // Known conflicts are reported to the user as a notice instead of an error.
                if ("already_friends".equals(failure.code)) {
                    return new JSONObject().put("notice", "你们已经是好友了");
                }
                if ("incoming_friend_request_exists".equals(failure.code)) {
                    return new JSONObject().put("notice", "对方已经发来申请，请在好友申请中处理");
                }
                throw failure;
            }
        }), response -> {
            JSONObject request = response.optJSONObject("request");
            if (response.has("notice")) {
                activity.toast(response.optString("notice"));
            } else if (request != null && "pending".equals(request.optString("status"))
                    && "outgoing".equals(request.optString("direction"))) {
                activity.toast("好友申请已发送，等待对方通过");
            } else {
                activity.toast("请在好友申请中查看状态");
            }
            // Runs after every successful response, including the notice cases.
            activity.showTab("消息");
        });
    }
}
