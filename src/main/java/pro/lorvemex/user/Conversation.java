/*
 * Runs one direct-chat screen. open builds the views, load and sync fetch message snapshots on a
 * single background worker, and render draws them on the main thread. Each background task
 * captures owner, peer, cursor and the revision counter, and visible drops replies once
 * leaveThread or destroy has bumped revision. resume must set owner and enable polling before wake
 * schedules sync, and each sync reply schedules the next one. Decrypted attachments are held as
 * byte arrays that are zero-filled after an image is decoded, when a video dialog closes, or when
 * the reply is no longer wanted.
 */
package pro.lorvemex.user;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Conversation {
    final MainActivity activity;
    final DirectChat store;
    /**
     * One thread runs sync, load, sends, read marks and media reads, so these store calls execute
     * one at a time in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Page size passed to store.list for the latest page.
     */
    private final int limit = 60;
    /**
     * An empty peer means no thread is open. owner is the account id read in resume and open.
     */
    private volatile String owner = "", peer = "";
    /**
     * cursor is empty on the latest page and otherwise names the older page shown. shownCursor
     * keeps the previous cursor so a failed page load can roll back. next is the older-page cursor
     * from the last render. signature is the JSON text of the rendered messages, used to skip
     * identical redraws. summaryOwner is the account the unread map belongs to.
     */
    private String nick = "", cursor = "", shownCursor = "", next = "", signature = "", summaryOwner = "";
    /**
     * The unreadByPeer object from the latest sync summary. It is replaced with an empty object
     * when the account changes or the summary lacks it.
     */
    JSONObject unread = new JSONObject();
    private JSONArray entries = new JSONArray();
    private ListView list;
    private Rows adapter;
    private EditText draft;
    private Button send, older, latest;
    private TextView notice;
    private ChatAvatars.Portrait selfAvatar, peerAvatar;
    /**
     * enabled runs from resume to pause, and closed is set by destroy. again records a wake that
     * arrived while a sync was running. working, posting, reading and loadingHistory each mark one
     * kind of request in flight, so a second request of that kind is not started.
     */
    private boolean enabled, closed, again, reading, working, posting, loadingHistory;
    private AlertDialog attachmentDialog;
    /**
     * Incremented by leaveThread and destroy. Replies whose captured token differs are ignored.
     */
    private volatile int revision;
    private final ChatKeyTransferDialog keyTransfer;
    /**
     * One Runnable instance is kept so removeCallbacks can cancel a pending sync.
     */
    private final Runnable timer = this::sync;

    Conversation(MainActivity activity) {
        this.activity = activity;
        store = new DirectChat(activity, activity.api);
        // The key transfer dialog shares this store and worker and calls wake when it is done.
        keyTransfer = new ChatKeyTransferDialog(activity, store, worker, this::wake);
    }

    void openKeyTransfer() { keyTransfer.show(); }

    void resume() {
        // If the user id cannot be read, enabled stays false and no polling starts.
        try { owner = activity.api.currentUserId(); }
        catch (Exception ignored) { return; }
        // Switching accounts discards the previous account's unread counts.
        if (!owner.equals(summaryOwner)) { summaryOwner = owner; unread = new JSONObject(); }
        enabled = true; wake();
    }

    void pause() {
        // Clearing enabled makes a sync reply that is still in flight return before rescheduling,
        // so polling stops fully.
        enabled = false; mainHandler.removeCallbacks(timer); again = false; closeAttachment();
        keyTransfer.close();
    }

    /**
     * Bumping revision invalidates pending replies. shutdownNow then stops queued work.
     */
    void destroy() { closed = true; pause(); revision++; worker.shutdownNow(); }

    void leaveThread() {
        closeAttachment();
        keyTransfer.close();
        // Stale tokens now fail visible, and an empty peer makes later syncs skip the thread
        // snapshot.
        revision++;
        peer = ""; list = null; adapter = null; peerAvatar = null; selfAvatar = null;
        entries = new JSONArray(); signature = ""; posting = false; loadingHistory = false;
    }

    /**
     * Coalesces refresh requests. A pending timer is replaced by one due in 90 ms. While a sync
     * runs, only again is set, and that reply reschedules after 180 ms.
     */
    void wake() {
        if (!enabled || closed || !activity.authenticatedPage()) return;
        mainHandler.removeCallbacks(timer);
        if (working) { again = true; return; }
        mainHandler.postDelayed(timer, 90);
    }

    /**
     * True only while the same thread is still open, not left or destroyed since token was taken,
     * and its list exists.
     */
    private boolean visible(String expectedPeer, int token) {
        return !closed && token == revision && expectedPeer.equals(peer) && !peer.isEmpty() && list != null;
    }

    private void sync() {
        if (!enabled || closed || working) return;
        // Snapshots taken on the main thread keep the worker from seeing fields that change during
        // the request.
        String ownerSnapshot = owner, peerSnapshot = peer, cursorSnapshot = cursor;
        int token = revision; working = true;
        worker.execute(() -> {
            JSONObject summary = null; Exception failure = null;
            // The account summary, including unread counts, is fetched on every tick even when no
            // thread is open.
            try { summary = store.as(ownerSnapshot, store::sync); }
            catch (Exception e) { failure = e; }
            JSONObject snapshot = null;
            try {
                // The thread is refetched only on the latest page, so polling never overwrites an
                // older page the user is reading.
                if (!peerSnapshot.isEmpty() && token == revision && cursorSnapshot.isEmpty())
                    snapshot = store.as(ownerSnapshot, () -> store.list(peerSnapshot, limit));
            } catch (Exception e) { if (failure == null) failure = e; }
            JSONObject finalSummary = summary, finalSnapshot = snapshot; Exception finalFailure = failure;
            mainHandler.post(() -> {
                working = false;
                if (closed || !enabled) return;
                // A reply for an account that is no longer current updates nothing but still
                // reschedules.
                if (ownerSnapshot.equals(owner)) {
                    if (finalSummary != null) {
                        unread = finalSummary.optJSONObject("unreadByPeer");
                        if (unread == null) unread = new JSONObject();
                        activity.screens.updateUnread();
                        activity.refreshUnreadBadge();
                        activity.screens.onChatSynchronized();
                    }
                    if (visible(peerSnapshot, token)) {
                        // If the user paged away while this request ran, the snapshot is dropped.
                        if (finalSnapshot != null && this.cursor.equals(cursorSnapshot)) render(finalSnapshot);
                        // Notice priority: error text first, then the blocked-message warning,
                        // then the empty-history text or blank. A send in progress keeps its own
                        // notice.
                        if (finalFailure != null) notice.setText(friendly(finalFailure));
                        else if (finalSummary != null && finalSummary.optInt("blocked") > 0) notice.setText("有些消息暂不能在这部手机上打开");
                        else if (!posting) notice.setText(entries.length() == 0 ? "还没有聊天记录" : "");
                    }
                    // A 401 with no session left ends the session and returns without scheduling
                    // another sync.
                    if (finalFailure instanceof Api.Failure
                            && ((Api.Failure) finalFailure).status == 401 && !activity.api.hasSession()) {
                        activity.expired();
                        return;
                    }
                }
                mainHandler.removeCallbacks(timer);
                // Parsed as again ? 180 : (noPeer && groupHidden ? 15000 : 5000). A wake during
                // the sync gives 180 ms, the list view with no group chat shown gives 15 s, and an
                // open thread gives 5 s.
                mainHandler.postDelayed(timer, again ? 180 : peer.isEmpty()
                        && !activity.screens.groupChatVisible() ? 15000 : 5000);
                again = false;
            });
        });
    }

    /**
     * Shows the message of an Api.Failure, or of any exception whose message contains a Han
     * character. Anything else gets the generic retry-later text.
     */
    private static String friendly(Exception e) {
        String message = e.getMessage();
        return e instanceof Api.Failure || message != null && message.matches(".*[\\p{IsHan}].*")
                ? message : "暂时无法连接，消息会在恢复后同步";
    }

    /**
     * Builds the whole thread screen into root and resets paging and draft state for nextPeer. If
     * the user id cannot be read, the session is treated as expired.
     */
    void open(LinearLayout root, String nextPeer, String name, ChatAvatars.Portrait avatar) {
        try { owner = activity.api.currentUserId(); }
        catch (Exception ignored) { activity.expired(); return; }
        peer = nextPeer; nick = name; cursor = ""; next = ""; entries = new JSONArray(); signature = "";
        posting = false;
        selfAvatar = new ChatAvatars.Portrait(null, "我");
        peerAvatar = avatar;
        root.setFocusableInTouchMode(true); root.requestFocus();
        LinearLayout title = new LinearLayout(activity); title.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(title); title.addView(activity.button("返回", () -> activity.showTab("消息")));
        TextView heading = activity.label(name, 22);
        ImageView headerAvatar = activity.avatars.image(peerAvatar, 36);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36));
        avatarParams.setMarginStart(activity.dp(8));
        title.addView(headerAvatar, avatarParams);
        heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END); heading.setPadding(activity.dp(8), 0, 0, 0);
        title.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout call = new LinearLayout(activity); root.addView(call);
        // Adds a voice button, then a video button, both calling rtc.start for this peer.
        for (boolean video : new boolean[]{false, true})
            call.addView(activity.button(video ? "视频通话" : "语音通话",
                    () -> activity.rtc.start(nextPeer, name, video)), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout pager = new LinearLayout(activity); root.addView(pager);
        // Moves to the older page named by next, saving the shown cursor first so load can restore
        // it on failure. loadingHistory blocks repeat taps until load replies.
        older = activity.button("查看更早消息", () -> {
            if (loadingHistory || next.isEmpty()) return;
            loadingHistory = true;
            shownCursor = cursor; cursor = next;
            load();
        });
        pager.addView(older, new LinearLayout.LayoutParams(0, -2, 1));
        older.setVisibility(View.GONE);
        // Returns to the latest page by clearing cursor, with the same rollback and single-request
        // rules.
        latest = activity.button("回到最新", () -> {
            if (loadingHistory) return;
            loadingHistory = true;
            shownCursor = cursor; cursor = "";
            load();
        });
        pager.addView(latest, new LinearLayout.LayoutParams(0, -2, 1));
        latest.setVisibility(View.GONE);
        // Stacking from the bottom keeps a short history against the composer.
        list = new ListView(activity); list.setDivider(null); list.setStackFromBottom(true);
        list.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        adapter = new Rows(); list.setAdapter(adapter); root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // Read marks are sent only once scrolling stops, not for each row that passes by.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_IDLE) readVisible();
            }
            @Override public void onScroll(AbsListView view, int first, int count, int total) { }
        });
        notice = activity.label("", 14); notice.setPadding(activity.dp(14), 0, activity.dp(14), 0);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(notice);
        LinearLayout composer = new LinearLayout(activity); composer.setPadding(activity.dp(12), activity.dp(4), activity.dp(8), activity.dp(4));
        composer.setGravity(Gravity.BOTTOM); root.addView(composer);
        draft = activity.input("写消息"); draft.setContentDescription("消息内容"); draft.setSingleLine(false); draft.setMaxLines(4);
        // Caps a draft at 3000 characters.
        draft.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3000)});
        composer.addView(draft, new LinearLayout.LayoutParams(0, -2, 1));
        send = activity.button("发送", () -> {
            String body = draft.getText().toString();
            // A whitespace-only draft is rejected, but the body is sent untrimmed.
            if (body.trim().isEmpty()) { draft.setError("先写一条消息"); return; }
            transmit(nextPeer, body, null);
        });
        composer.addView(send);
        LinearLayout media = new LinearLayout(activity); root.addView(media);
        media.addView(activity.button("发照片", () -> chooseAttachment(false)), new LinearLayout.LayoutParams(0, -2, 1));
        media.addView(activity.button("发视频", () -> chooseAttachment(true)), new LinearLayout.LayoutParams(0, -2, 1));
        // Captured so avatar callbacks that arrive after the thread is left do nothing.
        int token = revision;
        // The peer avatar is fetched only when the passed portrait has no picture yet.
        if (peerAvatar.picture == null) {
            activity.avatars.load(owner, peerAvatar, () -> {
                if (visible(nextPeer, token)) { headerAvatar.invalidate(); adapter.notifyDataSetChanged(); }
            });
        }
        activity.avatars.loadSelf(owner, me -> {
            if (visible(nextPeer, token)) { selfAvatar = me; adapter.notifyDataSetChanged(); }
        });
        // Shows the first page now, then lets wake schedule polling.
        load(); wake();
    }

    /**
     * Fetches the page named by cursor. An empty cursor means the latest messages, otherwise
     * messages before that cursor.
     */
    private void load() {
        int token = revision; String principal = owner, selected = peer, page = cursor;
        worker.execute(() -> {
            try {
                JSONObject snapshot = store.as(principal, () -> page.isEmpty()
                        ? store.list(selected, limit) : store.listBefore(selected, page));
                mainHandler.post(() -> {
                    // A reply for a page the user has since left (a send returns to the latest
                    // one) is discarded, yet it ends the wait that `loadingHistory` marks.
                    if (!visible(selected, token)) return;
                    // A reply is rendered only if cursor still names the page it asked for.
                    if (cursor.equals(page)) render(snapshot);
                    loadingHistory = false;
                });
            } catch (Exception e) { mainHandler.post(() -> {
                if (visible(selected, token)) {
                    // A page that failed leaves the cursor on the page still shown.
                    if (loadingHistory && cursor.equals(page)) cursor = shownCursor;
                    loadingHistory = false;
                    notice.setText(friendly(e));
                }
            }); }
        });
    }

    /**
     * Sends a new message when retryId is null, or resends that stored message. Only one send runs
     * at a time, and the send button stays disabled until the reply.
     */
    private void transmit(String target, String body, String retryId) {
        if (posting || closed) return;
        posting = true; send.setEnabled(false); notice.setText("正在发送…");
        int token = revision; String principal = owner;
        worker.execute(() -> {
            try {
                JSONObject snapshot = store.as(principal, () -> retryId == null
                        ? store.send(target, body) : store.retry(target, retryId));
                mainHandler.post(() -> {
                    if (!visible(target, token)) return;
                    posting = false; send.setEnabled(true);
                    // The draft is cleared only if it still holds the sent text, so anything typed
                    // during the send is kept.
                    if (retryId == null && body.contentEquals(draft.getText())) draft.getText().clear();
                    // The reply shows the latest page, so paging resets to it.
                    cursor = ""; render(snapshot);
                    // Only a service error message is surfaced here.
                    notice.setText(snapshot.optString("error", ""));
                    // The same service error is also shown as a toast.
                    if (snapshot.has("error")) activity.toast(snapshot.optString("error"));
                    // Schedules a prompt poll so delivery status updates soon.
                    wake();
                });
            } catch (Exception e) { mainHandler.post(() -> {
                if (visible(target, token)) {
                    posting = false; send.setEnabled(true);
                    notice.setText(friendly(e));
                }
            }); }
        });
    }

    /**
     * Opens the media picker, then asks for confirmation. Both the pick result and the confirm
     * button check that the same thread is still open.
     */
    private void chooseAttachment(boolean video) {
        if (posting || closed) return;
        String selected = peer; int token = revision;
        activity.screens.pickMediaFor(video, uri -> {
            if (!visible(selected, token) || posting) return;
            new AlertDialog.Builder(activity)
                    .setTitle(video ? "发送这段视频？" : "发送这张照片？")
                    .setMessage(video ? "视频需为 MP4，最多 32 MB。" : "照片会加密后发送给当前好友。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("发送", (dialog, which) -> {
                        if (visible(selected, token)) transmitAttachment(selected, uri, video);
                    })
                    .show();
        });
    }

    /**
     * Works like transmit for an encrypted photo or video. It shares the posting flag, so a text
     * send and an attachment cannot overlap.
     */
    private void transmitAttachment(String target, Uri uri, boolean video) {
        if (posting || closed) return;
        posting = true; send.setEnabled(false); notice.setText("正在加密并发送附件…");
        String principal = owner; int token = revision;
        worker.execute(() -> {
            try {
                JSONObject snapshot = store.as(principal, () -> store.sendMedia(target, uri, video));
                mainHandler.post(() -> {
                    if (!visible(target, token)) return;
                    posting = false; send.setEnabled(true); cursor = "";
                    render(snapshot); notice.setText(snapshot.optString("error", ""));
                    wake();
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (!visible(target, token)) return;
                    posting = false; send.setEnabled(true); notice.setText(friendly(e));
                });
            }
        });
    }

    /**
     * Direct-chat attachments are read for the open peer and current owner.
     */
    private void openAttachment(JSONObject message) {
        openAttachmentFor(peer, owner, message.optString("id"), message.optBoolean("mine"),
                "video".equals(message.optString("mediaKind")), true);
    }

    /** Open a group image or video. */
    void openGroupAttachment(String groupId, String owner, String messageId, boolean mine,
            boolean video) {
        // Group media uses a group-prefixed peer key and skips the direct-thread visibility check.
        openAttachmentFor("group:" + groupId, owner, messageId, mine, video, false);
    }

    /**
     * Decrypts the attachment on the worker and shows it on the main thread.
     */
    private void openAttachmentFor(String expectedPeer, String principal, String messageId,
            boolean mine, boolean video, boolean directChat) {
        int token = revision;
        worker.execute(() -> {
            try {
                byte[] clear = store.as(principal, () -> store.readMedia(expectedPeer, messageId, mine));
                mainHandler.post(() -> {
                    // Bytes that will not be shown are wiped at once: direct-chat media once its
                    // thread is left, and any media once the activity is in the background.
                    if ((directChat && !visible(expectedPeer, token)) || !activity.foreground) {
                        Arrays.fill(clear, (byte) 0);
                        return;
                    }
                    // Any open attachment dialog is dismissed first, so only one is held at a
                    // time.
                    closeAttachment();
                    if (video) showVideo(clear); else showImage(clear);
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    // Group errors are always toasted. Direct-chat errors are toasted only while
                    // that thread is open.
                    if (!directChat || visible(expectedPeer, token)) activity.toast(friendly(e));
                });
            }
        });
    }

    /**
     * Builds a geo URI from a location media kind. For example, "location:31.2,121.5" with label
     * "Park" gives "geo:31.2,121.5?q=" plus the encoded "31.2,121.5(Park)". Without the prefix,
     * the result is "geo:0,0?q=" plus the encoded label.
     */
    void openLocationMap(String mediaKind, String label) {
        // A null label falls back to the default place title.
        String title = label == null ? "位置" : label.trim();
        String geo = mediaKind != null && mediaKind.startsWith("location:")
                ? "geo:" + mediaKind.substring("location:".length())
                + "?q=" + Uri.encode(mediaKind.substring("location:".length())
                + "(" + title + ")")
                : "geo:0,0?q=" + Uri.encode(title);
        // With no app to handle geo URIs, a toast is shown instead of crashing.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)));
        } catch (ActivityNotFoundException e) {
            activity.toast("未找到可用的地图应用");
        }
    }

    private void closeAttachment() {
        if (attachmentDialog != null) attachmentDialog.dismiss();
        attachmentDialog = null;
    }

    /**
     * Reads the image bounds first, then decodes with a power-of-two sample size until the longer
     * side is at most 1800. For example, 5000×3000 takes sample sizes 2 and then 4, giving about
     * 1250×750.
     */
    private void showImage(byte[] clear) {
        BitmapFactory.Options measure = new BitmapFactory.Options();
        measure.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(clear, 0, clear.length, measure);
        Bitmap bitmap = null;
        // Zero bounds mean the bytes did not decode as an image, so bitmap stays null and the
        // failure toast is shown.
        if (measure.outWidth > 0 && measure.outHeight > 0) {
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (Math.max(measure.outWidth, measure.outHeight) / decode.inSampleSize > 1800)
                decode.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeByteArray(clear, 0, clear.length, decode);
        }
        // The decrypted bytes are wiped whether or not decoding worked.
        Arrays.fill(clear, (byte) 0);
        if (bitmap == null) { activity.toast("无法显示这张照片"); return; }
        ImageView view = new ImageView(activity);
        view.setAdjustViewBounds(true); view.setContentDescription("聊天照片"); view.setImageBitmap(bitmap);
        final Bitmap shown = bitmap;
        attachmentDialog = new AlertDialog.Builder(activity).setTitle("照片")
                .setView(view).setPositiveButton("关闭", null).create();
        // Dismissal detaches and recycles the bitmap so its memory is freed with the dialog.
        attachmentDialog.setOnDismissListener(d -> { view.setImageDrawable(null); shown.recycle(); });
        attachmentDialog.show();
    }

    /**
     * Plays the decrypted MP4 from memory through a MediaDataSource, so no file is written.
     */
    private void showVideo(byte[] clear) {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        SurfaceView surface = new SurfaceView(activity);
        root.addView(surface, new LinearLayout.LayoutParams(-1, activity.dp(240)));
        TextView status = activity.label("正在打开视频…", 15); root.addView(status);
        MediaPlayer player = new MediaPlayer();
        // A one-element array gives the listeners below a flag they can change.
        boolean[] prepared = {false};
        // The empty action is replaced by the click listener set just below.
        Button control = activity.button("暂停", () -> { });
        control.setEnabled(false);
        control.setOnClickListener(v -> {
            if (!prepared[0]) return;
            if (player.isPlaying()) { player.pause(); control.setText("播放"); }
            else { player.start(); control.setText("暂停"); }
        });
        root.addView(control);
        attachmentDialog = new AlertDialog.Builder(activity).setTitle("视频").setView(root)
                .setPositiveButton("关闭", null).create();
        // Dismissal marks the player unprepared so later clicks do nothing, then releases it and
        // wipes the bytes.
        attachmentDialog.setOnDismissListener(d -> {
            prepared[0] = false; player.release(); Arrays.fill(clear, (byte) 0);
        });
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            private boolean opened;
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // A MediaPlayer accepts a data source only once, so a recreated surface must not
                // set it up again.
                if (opened) return; opened = true;
                try {
                    player.setDisplay(holder);
                    player.setDataSource(new MediaDataSource() {
                        @Override public int readAt(long position, byte[] buffer, int offset, int size) {
                            // Returning -1 marks end of data. For example, with 1000 bytes, a read
                            // at position 900 asking for 4096 copies 100 bytes.
                            if (position < 0 || position >= clear.length) return -1;
                            int count = Math.min(size, clear.length - (int) position);
                            System.arraycopy(clear, (int) position, buffer, offset, count);
                            return count;
                        }
                        @Override public long getSize() { return clear.length; }
                        @Override public void close() { }
                    });
                    // The control is enabled only after preparation, and playback starts on its
                    // own.
                    player.setOnPreparedListener(it -> {
                        prepared[0] = true; control.setEnabled(true); status.setText(""); it.start();
                    });
                    player.setOnCompletionListener(it -> control.setText("重新播放"));
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    player.setOnErrorListener((it, what, extra) -> {
                        prepared[0] = false; control.setEnabled(false);
                        status.setText("此设备无法播放该视频"); return true;
                    });
                    player.prepareAsync();
                } catch (Exception e) { status.setText("此设备无法播放该视频"); }
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        attachmentDialog.show();
    }

    /**
     * Takes a snapshot's messages and next cursor. The paging buttons follow next and cursor even
     * when the list is unchanged.
     */
    private void render(JSONObject snapshot) {
        JSONArray snapshotEntries = snapshot.optJSONArray("messages");
        if (snapshotEntries == null) return;
        String nextSignature = snapshotEntries.toString(); next = snapshot.optString("nextCursor", "");
        older.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
        latest.setVisibility(cursor.isEmpty() ? View.GONE : View.VISIBLE);
        // An identical message list is not redrawn. Only the visible messages are marked read
        // again.
        if (nextSignature.equals(signature)) { readVisible(); return; }
        // The scroll position is taken before the entries are replaced, so it can be restored
        // afterwards.
        int first = list.getFirstVisiblePosition();
        View firstRow = list.getChildAt(0); int firstTop = firstRow == null ? 0 : firstRow.getTop();
        // Counts as at the bottom within two rows of the end. For example, with 20 entries, a last
        // visible row of 18 qualifies.
        boolean atBottom = entries.length() == 0 || list.getLastVisiblePosition() >= entries.length() - 2;
        String anchor = first < entries.length() && first >= 0 ? entries.optJSONObject(first).optString("id") : "";
        // Local copy of the paging flag as it was before this render.
        boolean loadingHistory = this.loadingHistory;
        entries = snapshotEntries; signature = nextSignature; adapter.notifyDataSetChanged();
        if (snapshotEntries.length() == 0) notice.setText("还没有聊天记录");
        else if (loadingHistory || !atBottom) {
            for (int i = 0; i < snapshotEntries.length(); i++)
                if (snapshotEntries.optJSONObject(i).optString("id").equals(anchor)) {
                    list.setSelectionFromTop(i, firstTop); break;
                }
        } else list.setSelection(snapshotEntries.length() - 1);
        int token = revision;
        // Marking read waits for the list to lay out the new rows, and is skipped if the thread
        // was left meanwhile.
        list.post(() -> { if (token == revision) readVisible(); });
    }

    /**
     * Sends one markRead for unread incoming messages in the visible rows. It runs only when the
     * window is focused, the list is shown, no expanded call covers it, and no earlier mark is
     * still pending.
     */
    private void readVisible() {
        if (closed || reading || !enabled || list == null || !activity.hasWindowFocus()
                || activity.rtc.isExpanded() || !list.isShown() || peer.isEmpty()) return;
        JSONArray visible = new JSONArray();
        for (int i = Math.max(0, list.getFirstVisiblePosition());
                i <= list.getLastVisiblePosition() && i < entries.length(); i++) {
            JSONObject message = entries.optJSONObject(i);
            if (message != null && !message.optBoolean("mine")
                    && !message.optBoolean("read")) visible.put(message.optString("id"));
        }
        if (visible.length() == 0) return;
        reading = true; int token = revision; String principal = owner, selected = peer;
        worker.execute(() -> {
            try {
                // The token is checked again on the worker, so marks queued before the thread was
                // left are skipped.
                if (token == revision) store.as(principal, () -> store.markRead(selected, visible));
            } catch (Exception ignored) {
            } finally { mainHandler.post(() -> reading = false); }
        });
    }

    /**
     * Builds each row from the current entries array. A new view is made every time and recycled
     * views are ignored.
     */
    private final class Rows extends BaseAdapter {
        @Override public int getCount() { return entries.length(); }
        @Override public Object getItem(int position) { return entries.optJSONObject(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reused, ViewGroup parent) {
            JSONObject message = entries.optJSONObject(position); boolean mine = message.optBoolean("mine");
            LinearLayout line = new LinearLayout(activity);
            // Own messages are indented from the start and incoming ones from the end, so bubbles
            // lean to their sides.
            line.setPadding(mine ? activity.dp(42) : 0, activity.dp(6), mine ? 0 : activity.dp(42),
                    activity.dp(4));
            ImageView avatar = activity.avatars.image(mine ? selfAvatar : peerAvatar, 30);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    activity.dp(30), activity.dp(30));
            int margin = activity.dp(8);
            if (mine) avatarParams.setMarginStart(margin); else avatarParams.setMarginEnd(margin);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL); content.setGravity(mine ? Gravity.END : Gravity.START);
            // The avatar comes before incoming content and after own content.
            if (!mine) line.addView(avatar, avatarParams);
            line.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
            if (mine) line.addView(avatar, avatarParams);
            TextView body = activity.label(message.optString("text"), 17); body.setTextIsSelectable(true);
            GradientDrawable rounded = new GradientDrawable(); rounded.setColor(activity.bubble(mine)); rounded.setCornerRadius(activity.dp(15));
            body.setBackground(rounded); body.setPadding(activity.dp(14), activity.dp(9), activity.dp(14), activity.dp(9));
            content.addView(body, new LinearLayout.LayoutParams(-2, -2));
            String time = "";
            try {
                // A missing or unparsable time leaves the timestamp blank instead of failing the
                // row.
                time = DateTimeFormatter.ofPattern("MM-dd HH:mm").format(Instant.parse(message.optString("time"))
                        .atZone(ZoneId.systemDefault()));
            } catch (Exception ignored) { }
            String mediaKind = message.optString("mediaKind");
            // Photos and videos get an open button. Any kind starting with "location" gets a map
            // button that reads the coordinates from the kind.
            if ("image".equals(mediaKind) || "video".equals(mediaKind))
                content.addView(activity.button("video".equals(mediaKind) ? "播放视频" : "查看照片",
                        () -> openAttachment(message)));
            else if (mediaKind.startsWith("location"))
                content.addView(activity.button("打开地图", () ->
                        openLocationMap(mediaKind, message.optString("text"))));
            // Delivery status is shown only on one's own messages.
            content.addView(activity.label(time + (mine ? "  " + message.optString("status") : ""), 13));
            if (message.optBoolean("canRetry"))
                content.addView(activity.button("重试发送", () -> transmit(peer, "", message.optString("id"))));
            return line;
        }
    }
}
