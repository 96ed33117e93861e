package pro.lorvemex.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class IslandScreens {
    private final MainActivity a;
    /**
     * With a core size of zero and an unbounded queue, this executor never grows past one thread,
     * so photo loads run one at a time in submission order; the idle thread exits after 8 seconds.
     */
    private final ThreadPoolExecutor photos = new ThreadPoolExecutor(0, 1, 8L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * generation is read from the photo thread and from request bodies; work compares it with an
     * earlier snapshot and drops its result once the value has changed.
     */
    private String tab = "", me = ""; private volatile int generation; private Uri selection; private Button picked;

    private void petForm() {
        begin("pet-form"); title("绑定毛孩子"); EditText name = field("名字", "它叫什么？", 64);
        Spinner kind = list("种类", "猫咪", "狗狗", "其他"); EditText breed = field("品种", "例如：中华田园猫", 96);
        Spinner gender = list("性别", "未知", "妹妹", "弟弟"); String[] birthday = {""}; Calendar calendar = Calendar.getInstance();
        Button birth = a.button("选择生日", () -> {
            DatePickerDialog dialog = new DatePickerDialog(a, (view, year, month, day) -> {
                // DatePicker months are zero-based, hence month + 1; Locale.ROOT keeps ASCII
                // digits in the yyyy-MM-dd string.
                birthday[0] = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day);
                // The button is found by tag at pick time, so if the screen was rebuilt meanwhile
                // the label update is skipped.
                Button saved = a.body().findViewWithTag("pet-birth"); if (saved != null) saved.setText("生日　" + birthday[0]);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Birthdays cannot be in the future.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis()); dialog.show();
        }); birth.setTag("pet-birth"); add(birth);
        add(picked = a.button("选择它的照片", () -> pick(false))); final Button[] submit = {null};
        add(submit[0] = a.button("绑定", () -> {
            if (!require(name, "请填写名字") || !require(breed, "请填写品种")) return;
            if (birthday[0].isEmpty()) { a.toast("请选择生日"); return; }
            Uri media = selection; if (media == null) { a.toast("请选择一张照片"); return; }
            String petName = value(name), petBreed = value(breed), petKind = kind.getSelectedItem().toString(), petGender = gender.getSelectedItem().toString(), petBirthday = birthday[0];
            // Snapshot taken before the request; if the screen changes before the upload starts,
            // the request is cancelled. The photo is still prepared and always closed by the try.
            int generation = this.generation;
            request(submit[0], () -> { String userId = a.api.currentUserId(); try (IslandMedia.Item photo = IslandMedia.prepare(a, media, false)) { return a.api.withUser(userId, () -> { if (generation != this.generation) throw new CancellationException(); String photoKey = IslandMedia.upload(a.api, photo, "pet"); return IslandMedia.attach(a.api, "/v1/pets", obj("name", petName, "kind", petKind, "breed", petBreed, "gender", petGender, "birthday", petBirthday, "photoObjectKey", photoKey), photoKey); }); } }, response -> { a.toast("已绑定" + petName); if ("我的".equals(tab)) profile(); else petArchives(false); });
        }));
    }

    private void feed() {
        begin("root"); new HomeTimeline().start();
    }

    private LinearLayout postCard(JSONObject post, Runnable changed) { return postCard(post, null, changed); }

    private LinearLayout postCard(JSONObject post, Set<String> followed, Runnable changed) {
        LinearLayout card = CreamUi.card(a, 16); LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2); cardParams.topMargin = a.dp(12); card.setLayoutParams(cardParams); String id = str(post, "id");
        String authorName = name(post.optJSONObject("author")); String pet = str(post, "petName");
        String facts = day(str(post, "createdAt")) + (pet.isEmpty() ? "" : " · 和" + pet)
            + (str(post, "location").isEmpty() ? "" : " · " + str(post, "location"));
        LinearLayout header = CreamUi.row(a);
        TextView avatar = CreamUi.text(a, authorName.isEmpty() ? "岛" : authorName.substring(0, 1), 16, a.theme.brandDeep, true);
        avatar.setGravity(Gravity.CENTER); avatar.setBackground(CreamTheme.rounded(a.theme.brandSoft, a.dp(20))); LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(a.dp(40), a.dp(40));
        avatarParams.setMarginEnd(a.dp(10)); header.addView(avatar, avatarParams);
        LinearLayout author = CreamUi.column(a); author.addView(CreamUi.text(a, authorName, 16, a.theme.text, true));
        if (!facts.trim().isEmpty()) author.addView(CreamUi.text(a, facts, 12, a.theme.muted, false));
        header.addView(author, CreamUi.weight(1, -2));
        // Block and follow apply only to ids of the form MYG plus 8 digits that are not the
        // current user.
        String authorId = str(post.optJSONObject("author"), "id"); boolean foreignAuthor = authorId.matches("MYG[0-9]{8}") && !authorId.equals(me);
        if (idOk(id)) {
            String[] labels = foreignAuthor ? new String[]{"不再显示这条动态", "举报这条动态", "拉黑该作者"} : new String[]{"不再显示这条动态", "举报这条动态"};
            Button manage = CreamUi.capsuleChip(a, "···", false, () -> new AlertDialog.Builder(a).setTitle("管理动态").setItems(labels, (dialog, choice) -> {
                // Choice 2 exists only in the three-item list shown for foreign authors.
                if (choice == 0) request(null, () -> a.api.post("/v1/posts/" + id + "/hide", new JSONObject()), ignored -> changed.run());
                else if (choice == 1) report(id);
                else ask("拉黑 " + authorName + "？", "拉黑后将不再看到对方动态，也无法互相发消息。", "确认拉黑", () -> request(null, () -> a.api.post("/v1/users/" + authorId + "/block", obj("reason", "用户主动拉黑")), ignored -> { a.toast("已拉黑该用户"); changed.run(); }));
            }).setNegativeButton("取消", null).show());
            manage.setContentDescription("管理动态"); header.addView(manage);
        }
        card.addView(header); String topic = str(post, "topic"); boolean lostPet = post.optBoolean("isLostPet");
        if (lostPet || !topic.isEmpty()) { LinearLayout tags = CreamUi.row(a); tags.setPadding(0, a.dp(8), 0, 0); if (lostPet) { TextView lost = CreamUi.badgePill(a, "走失求助", -1, a.theme.coral); LinearLayout.LayoutParams lostParams = new LinearLayout.LayoutParams(-2, -2); lostParams.setMarginEnd(a.dp(6)); tags.addView(lost, lostParams); } if (!topic.isEmpty()) tags.addView(CreamUi.badgePill(a, topic.startsWith("#") ? topic : "#" + topic, a.theme.brandDeep, a.theme.brandSoft)); card.addView(tags); }
        if (!str(post, "text").isEmpty()) { TextView body = CreamUi.text(a, str(post, "text"), 15, a.theme.text, false); body.setLineSpacing(a.dp(3), 1); body.setPadding(0, a.dp(10), 0, a.dp(8)); card.addView(body); }
        JSONArray images = post.optJSONArray("media");
        if (images != null) for (int index = 0; index < images.length(); index++) {
            JSONObject media = images.optJSONObject(index); String key = str(media, "objectKey"); if (key.isEmpty()) continue;
            boolean video = "video".equals(str(media, "kind"));
            // Only the first entry gets a thumbnail, and only if it is a photo; if that entry has
            // no key, no thumbnail is shown.
            if (index == 0 && !video) thumbnail(card, key, authorName + "分享的照片");
            // Numbers follow the raw index, so skipped entries leave gaps; a single item gets no
            // number.
            mediaButton(card, (video ? "播放视频" : "查看照片") + (images.length() > 1 ? " " + (index + 1) : ""), key, video);
        }
        // Without a valid id, the card shows no divider, like, comment or follow actions.
        if (!idOk(id)) return card;
        View divider = new View(a); divider.setBackgroundColor(a.theme.line);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, a.dp(1)); dividerParams.topMargin = a.dp(10); dividerParams.bottomMargin = a.dp(8); card.addView(divider, dividerParams);
        LinearLayout actions = CreamUi.row(a); final Button[] likeButton = {null};
        // The count moves only when the liked state actually flips, and never drops below zero:
        // liked false, count 3, active true gives 4. The post JSON is updated so a rebuilt card
        // matches.
        likeButton[0] = CreamUi.capsuleChip(a, (post.optBoolean("liked") ? "已赞 " : "赞 ") + post.optInt("likeCount"), post.optBoolean("liked"), () -> request(likeButton[0], () -> a.api.post("/v1/posts/" + id + "/like", new JSONObject()), reaction -> { boolean wasLiked = post.optBoolean("liked"), nowLiked = reaction.optBoolean("active"); int likes = Math.max(0, post.optInt("likeCount") + (nowLiked == wasLiked ? 0 : (nowLiked ? 1 : -1))); try { post.put("liked", nowLiked).put("likeCount", likes); } catch (JSONException ignored) {} likeButton[0].setText((nowLiked ? "已赞 " : "赞 ") + likes); likeButton[0].setSelected(nowLiked); }));
        LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(-2, -2); likeParams.setMarginEnd(a.dp(8)); actions.addView(likeButton[0], likeParams);
        Button comment = CreamUi.capsuleChip(a, "评论 " + post.optInt("commentCount"), false, () -> comments(post)); LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(-2, -2); commentParams.setMarginEnd(a.dp(8)); actions.addView(comment, commentParams);
        if (foreignAuthor) {
            // && binds before ||: following if the shared set holds the author, or the post says
            // so.
            final boolean[] following = {followed != null && followed.contains(authorId) || post.optBoolean("authorFollowed")};
            // The server's "following" value wins, with the requested state as fallback; the
            // shared set and the post JSON are updated so later cards agree.
            final Button[] follow = {null}; actions.addView(follow[0] = CreamUi.capsuleChip(a, following[0] ? "已关注" : "关注作者", following[0], () -> { boolean next = !following[0]; request(follow[0], () -> a.api.put("/v1/users/" + authorId + "/follow", obj("following", next)), reaction -> { following[0] = reaction.optBoolean("following", next); if (followed != null) { if (following[0]) followed.add(authorId); else followed.remove(authorId); } try { post.put("authorFollowed", following[0]); } catch (JSONException ignored) {} follow[0].setText(following[0] ? "已关注" : "关注作者"); follow[0].setSelected(following[0]); a.toast(following[0] ? "已关注该岛友" : "已取消关注"); }); }));
        }
        card.addView(actions); return card;
    }

    /**
     * Both the lost-pet flag and public visibility are required.
     */
    private static boolean publicLostPost(JSONObject post) { return post.optBoolean("isLostPet") && "公开".equals(str(post, "visibility")); }

    private void lostPets(String cursor) {
        begin("lost-pets"); title("附近走失互助"); add(a.button("发布走失求助", () -> compose(true)));
        String path = "/v1/posts?limit=40" + (cursor.isEmpty() ? "" : "&cursor=" + Uri.encode(cursor));
        // The following list is paged until the cursor is empty or repeats; any error keeps what
        // was collected so the page still renders. Only public lost-pet posts are shown, and "next
        // page" appears only when the cursor advances.
        refresh(() -> { JSONObject page = a.api.get(path); JSONArray followed = new JSONArray(); String followingCursor = ""; try { while (true) { JSONObject response = a.api.get("/v1/me/following" + (followingCursor.isEmpty() ? "" : "?cursor=" + Uri.encode(followingCursor))); JSONArray page_ = response.optJSONArray("userIds"); if (page_ != null) for (int index = 0; index < page_.length(); index++) followed.put(page_.optString(index)); String next = str(response, "nextCursor"); if (next.equals(followingCursor) || next.isEmpty()) break; followingCursor = next; } } catch (Exception ignored) {} return obj("page", page, "following", followed); }, response -> { JSONObject page = response.optJSONObject("page"); Set<String> followed = new HashSet<>(); JSONArray followedJson = response.optJSONArray("following"); if (followedJson != null) for (int index = 0; index < followedJson.length(); index++) followed.add(followedJson.optString(index)); int shown = 0; JSONArray posts = page == null ? null : page.optJSONArray("posts"); if (posts != null) for (int index = 0; index < posts.length(); index++) { JSONObject post = posts.optJSONObject(index); if (post != null && publicLostPost(post)) { add(postCard(post, followed, () -> lostPets(cursor))); shown++; } } if (shown == 0) note(a.body(), "这一页暂无公开走失求助。"); String next = str(page, "nextCursor"); if (!next.isEmpty() && !next.equals(cursor)) add(a.button("下一页求助", () -> lostPets(next))); });
    }

    private void report(String id) {
        String[] reasons = {"骚扰或辱骂", "不实信息", "伤害动物", "其他不当内容"};
        new AlertDialog.Builder(a).setTitle("举报原因").setItems(reasons, (dialog, choice) -> ask("提交举报？", "原因：" + reasons[choice], "提交", () -> request(null, () -> a.api.post("/v1/posts/" + id + "/report", obj("reason", reasons[choice])), ignored -> a.toast("举报已提交")))).setNegativeButton("取消", null).show();
    }

    void thumbnail(LinearLayout host, String key, String label) {
        ImageView image = new ImageView(a); image.setContentDescription(label); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(CreamHome.rounded(a, a.theme.surfaceSoft, 14, 0)); image.setClipToOutline(true);
        // stamp ties this thumbnail to the current generation; a view already attached gets its
        // attach callback run directly.
        host.addView(image, new LinearLayout.LayoutParams(-1, a.dp(160))); int stamp = generation;
        // Loads the photo only once the image first becomes visible on screen.
        class Lazy implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
            ViewTreeObserver observer;
            @Override public void onViewAttachedToWindow(View view) {
                // The observer is kept from attach time so removal targets the same instance the
                // listener was added to.
                observer = image.getViewTreeObserver();
                observer.addOnPreDrawListener(this);
            }
            @Override public void onViewDetachedFromWindow(View view) { stopObserving(); }
            /**
             * Removing a listener from an observer that is no longer alive throws, hence the
             * isAlive check.
             */
            void stopObserving() { if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this); observer = null; }
            void stop() { stopObserving(); image.removeOnAttachStateChangeListener(this); }
            @Override public boolean onPreDraw() {
                // Stale screen or dying activity: drop both listeners for good.
                if (stamp != generation || a.isFinishing() || a.isDestroyed()) { stop(); return true; }
                // Detached: stop polling but keep the attach listener, so reattaching the view
                // resumes the wait.
                if (!image.isAttachedToWindow()) { stopObserving(); return true; }
                // Still off screen: keep waiting; returning true never blocks the draw.
                if (!image.getGlobalVisibleRect(new Rect())) return true;
                // Stopping before the load is queued means each thumbnail is fetched at most once.
                // The background task and the UI callback both recheck the stamp; a bitmap that
                // arrives for a stale screen is recycled instead of shown, and any failure hides
                // the image.
                stop(); photos.execute(() -> { if (stamp != generation || a.isDestroyed()) return; try (IslandMedia.Item photo = IslandMedia.download(a, a.api, key, false)) { Bitmap bitmap = IslandMedia.preview(photo.file, 600); a.runOnUiThread(() -> { if (stamp == generation && !a.isDestroyed()) image.setImageBitmap(bitmap); else bitmap.recycle(); }); } catch (Exception error) { a.runOnUiThread(() -> { if (stamp == generation) image.setVisibility(View.GONE); }); } }); return true;
            }
        } Lazy lazy = new Lazy(); image.addOnAttachStateChangeListener(lazy); if (image.isAttachedToWindow()) lazy.onViewAttachedToWindow(image);
    }

}
