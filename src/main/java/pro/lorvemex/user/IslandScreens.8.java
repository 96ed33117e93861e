package pro.lorvemex.user;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one screen's state. Async work captures generation first and drops its result once
 * generation has changed.
 */
final class IslandScreens {

    private final MainActivity activity;
    /**
     * Starts at -1, which differs from generation's initial 0, so a picker result that arrives
     * before any pick() is ignored.
     */
    private int pickerGeneration = -1;
    private String feedChannel = "推荐";
    private String feedQuery = "";
    private Uri selection;
    private boolean selectedVideo;
    private Button picked;
    /**
     * Volatile because background API tasks read it to decide whether their screen is still
     * current.
     */
    private volatile int generation;
    /**
     * Downloaded videos still open in a player. Access is synchronized on the set itself.
     */
    private final Set<IslandMedia.Item> videoFiles = new HashSet<>();
    private Consumer<Uri> externalPhotoCallback;
    /**
     * -1 matches neither 6222 nor 6223, so it means no outside caller is waiting.
     */
    private int externalMediaCode = -1;

    private void createGroupForm() {
        begin("group-create");
        title("发起新群聊");
        EditText name = field("群名称", "例如：周末遛狗小分队", 40);
        EditText members = field("邀请好友岛民 ID（逗号分隔）",
                "例如：MYG10000002,MYG10000003", 200);
        EditText announcement = field("群公告（选填）", "欢迎爱宠人士加入", 200);
        // A one-slot array lets the click handler refer to the button it is attached to.
        Button[] createOnce = {null};
        add(createOnce[0] = activity.button("创建群聊", () -> {
            // IDs are uppercased and split on ASCII commas, full-width commas or whitespace.
            // Tokens that are not MYG plus eight digits are dropped silently, and duplicates are
            // kept.
            String input = value(members).toUpperCase(Locale.ROOT);
            JSONArray memberIds = new JSONArray();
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

    void pickMediaFor(boolean video, Consumer<Uri> externalPhotoCallback) {
        this.externalPhotoCallback = externalPhotoCallback;
        // 6223 marks a video pick and 6222 a photo pick. onActivityResult relies on the same pair.
        externalMediaCode = video ? 6223 : 6222;
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(video ? "video/mp4" : "image/*");
        try {
            activity.startActivityForResult(intent, externalMediaCode);
        } catch (ActivityNotFoundException e) {
            // Cleared so a later picker result is not sent to a callback whose picker never
            // opened.
            this.externalPhotoCallback = null;
            externalMediaCode = -1;
            activity.toast("这台设备没有可用的文件选择器");
        }
    }

    private void pick(boolean video) {
        // Clears any outside callback so the result goes to the in-screen picker path below.
        externalPhotoCallback = null;
        externalMediaCode = -1;
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(video ? "video/mp4" : "image/*");
        // The result is used only if the screen is unchanged when it returns.
        pickerGeneration = generation;
        try {
            activity.startActivityForResult(intent, video ? 6223 : 6222);
        } catch (ActivityNotFoundException e) {
            activity.toast("这台设备没有可用的文件选择器");
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An outside caller takes priority over the in-screen picker for the same request code.
        if (requestCode == externalMediaCode) {
            Consumer<Uri> callback = externalPhotoCallback;
            if (callback != null) {
                // The callback runs at most once. On cancel, no data or a non-content URI, it is
                // dropped without being called.
                externalPhotoCallback = null;
                externalMediaCode = -1;
                // -1 is Activity.RESULT_OK
                if (resultCode == -1 && data != null && data.getData() != null
                        && "content".equals(data.getData().getScheme())) {
                    callback.accept(data.getData());
                }
                return;
            }
        }
        // A result from a screen that has been replaced fails the generation check and is ignored.
        if ((requestCode == 6222 || requestCode == 6223) && pickerGeneration == generation && resultCode == -1
                && data != null && data.getData() != null && picked != null) {
            Uri uri = data.getData();
            if (!"content".equals(uri.getScheme())) {
                activity.toast("无法读取所选文件");
                return;
            }
            selection = uri;
            boolean video = requestCode == 6223;
            selectedVideo = video;
            picked.setText(video ? "已选视频 · 改选照片" : "已选照片 · 重新选择");
        }
    }

    private void mediaButton(LinearLayout parent, String label, String url, boolean video) {
        Button[] buttonOnce = {null};
        buttonOnce[0] = link(parent, label, () -> {
            // Captured before the download so a screen change during it can be detected.
            int stamp = generation;
            IslandMedia.Item[] items = {null};
            Bitmap[] previews = {null};
            // Ignores repeat taps while a download is in flight.
            if (!buttonOnce[0].isEnabled()) {
                return;
            }
            buttonOnce[0].setEnabled(false);
            activity.runApi(() -> {
                try {
                    IslandMedia.Item item = items[0] = IslandMedia.download(activity, activity.api, url, video);
                    if (!video) {
                        try {
                            previews[0] = IslandMedia.preview(item.file, 1500);
                        } finally {
                            // Only the decoded bitmap is kept, so the downloaded image is closed
                            // even if decoding fails.
                            items[0].close();
                        }
                    } else {
                        // Keep the downloaded video only while this screen is still current
                        synchronized (videoFiles) {
                            // The check and the add share the videoFiles lock. A video for a
                            // replaced or destroyed screen is closed and never recorded.
                            if (stamp != generation || activity.isDestroyed()) {
                                items[0].close();
                                throw new CancellationException();
                            }
                            videoFiles.add(items[0]);
                        }
                    }
                    return new JSONObject();
                } finally {
                    // Runs after success or failure. The button is re-enabled only if its screen
                    // is still current.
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
                            // The video file is released when the dialog closes, including after a
                            // playback error.
                            releaseVideo(items[0]);
                        });
                        player.setOnErrorListener((mediaPlayer, what, extra) -> {
                            activity.toast("此视频无法播放");
                            dialog.dismiss();
                            return true;
                        });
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
                // A video that was recorded but can no longer be shown is released here.
                if (video) {
                    IslandMedia.Item item = items[0];
                    if (item != null) {
                        releaseVideo(item);
                    }
                }
            });
        });
    }

    private final class HomeTimeline {
        private boolean failed;
        private boolean hasPet;
        private boolean loading;
        private Runnable pendingSearch;
        private volatile int version;
        /**
         * Fixed when the timeline is built. Every callback checks it against generation.
         */
        private final int stamp = generation;
        private final List<JSONObject> posts = new ArrayList<>();
        private final Map<JSONObject, LinearLayout> cards = new IdentityHashMap<>();
        private final Set<String> postIds = new HashSet<>();
        private Set<String> following = Collections.emptySet();
        private String nextCursor = "";
        private final CreamHome view = new CreamHome(activity, () -> {
            if (hasPet) {
                petArchives(false);
                return;
            }
            petForm();
        }, () -> petArchives(true), () -> lostPets(""),
                feedQuery, feedChannel, this::onSearchChanged, this::select);

        HomeTimeline() {}

        private void onSearchChanged(String query) {
            // Trimmed comparison: whitespace-only edits re-render locally but do not reload.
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
            // Clearing the query reloads at once. Typing waits 250 ms and cancels the previous
            // pending reload.
            view.posts.postDelayed(pendingSearch, current.isEmpty() ? 0L : 250L);
        }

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

        private void load(String cursor) {
            String channel = feedChannel;
            // Each load supersedes earlier ones. Responses for an older version are discarded.
            int requestVersion = version + 1;
            version = requestVersion;
            loading = true;
            failed = false;
            render();
            boolean firstPage = cursor.isEmpty();
            String path = "/v1/posts?limit=20" + (firstPage ? "" : "&cursor=" + Uri.encode(cursor));
            // Only these two channels filter on the server. "同城" is filtered in render().
            if (channel.equals("猫咪") || channel.equals("狗狗")) {
                path = path + "&channel=" + Uri.encode(channel);
            } else if (channel.equals("关注")) {
                path = path + "&followingOnly=true";
            }
            String query = feedQuery.trim();
            String url = query.isEmpty() ? path : path + "&q=" + Uri.encode(query);
            activity.runApi(() -> {
                try {
                    String userId = activity.api.currentUserId();
                    return activity.api.withUser(userId, () -> {
                        // The follow list is fetched only with a first page. A failure aborts the
                        // load only on the "关注" channel; elsewhere it becomes an empty list.
                        JSONArray followed = firstPage ? followingIdsSafe(requestVersion, channel.equals("关注")) : null;
                        if (stamp != generation || requestVersion != version) {
                            throw new CancellationException();
                        }
                        return obj("page", activity.api.get(url), "following", followed);
                    });
                } catch (Exception e) {
                    // Only the current request shows an error. A superseded one returns an empty
                    // object, which the result handler ignores.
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
                            // Posts are deduplicated by id across pages.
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

        private JSONArray followingIds(int requestVersion) throws Exception {
            JSONArray ids = new JSONArray();
            String cursor = "";
            // Stops paging once superseded and reports cancellation.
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

        private void render() {
            LinearLayout list = view.posts;
            list.removeAllViews();
            String query = feedQuery.trim().toLowerCase(Locale.ROOT);
            // The lost-pet count is refreshed only on "推荐" with no query. Filtered views keep the
            // last count.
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
                // && binds tighter than ||. A post is skipped if any one filter rejects it. The
                // query matches text, pet name, topic, location and author name,
                // case-insensitively.
                if (feedChannel.equals("关注")
                        && !following.contains(str(post.optJSONObject("author"), "id"))
                        || feedChannel.equals("同城") && str(post, "location").isEmpty()
                        || !query.isEmpty() && !String.join(" ",
                        str(post, "text"), str(post, "petName"), str(post, "topic"), str(post, "location"),
                        name(post.optJSONObject("author"))).toLowerCase(Locale.ROOT).contains(query)) {
                    continue;
                }
                // Cards are cached by object identity so re-rendering reuses views. Removal drops
                // the post and its card but keeps its id in postIds, so a later page will not
                // bring it back.
                list.addView(cards.computeIfAbsent(post, key -> postCard(key, following, () -> {
                    posts.remove(key);
                    cards.remove(key);
                    render();
                })));
            }
            if (loading) {
                note(list, "正在加载动态…");
            } else if (failed) {
                // Retries the failed page. After a first-page failure nextCursor is empty, so the
                // first page reloads.
                link(list, "重新加载动态", () -> load(nextCursor));
            } else if (list.getChildCount() == 0) {
                note(list, query.isEmpty() ? "这里还没有符合条件的动态。" : "没有找到相关动态。");
            }
            // "Load more" appears only when idle, without error, and with a cursor that advances.
            if (!loading && !failed && !nextCursor.isEmpty()) {
                link(list, "加载更多动态", () -> load(nextCursor));
            }
        }
    }
}
