/*
 * Drives the 猫狗圈 feed through the app's activity on one Screen. Each test registers a user and
 * posts from 发布 with a text holding the test's random word. It then finds the post again by
 * searching for that word, since the feed also holds other tests' posts. Follow, like, comment,
 * photo and lost-pet steps are checked by the labels and toasts they show. NATIVE graphics mode
 * lets real bitmaps be encoded, decoded and measured.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import phone.Screen;

/** 猫狗圈 through the real activity: posts, likes, comments, a photo post and the lost-pet board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class FeedTest {
    private final Screen screen = new Screen();
    /// A word no other post has, to find this test's post by search.
    private final String word = "w" + UUID.randomUUID().toString().substring(0, 8);

    @After
    public void close() {
        screen.close();
    }

    /** Posts a text from the open 发布 page and searches the feed for this test's word. */
    private void post(String text) {
        screen.type("今天和毛孩子", text);
        screen.tap("发布到猫狗圈");
        assertEquals("动态已发布", screen.toast());
        // The search is what brings the new post on screen for the asserts that follow, whatever
        // else the feed holds.
        screen.type("搜索宠物", word);
    }

    @Test
    public void theFeedShowsAPostOfAnotherUser() {
        screen.open();
        SignInTest.register(screen, "阿花");
        screen.tap("发布");
        post("橘子晒太阳 " + word);
        // Own posts offer no follow, before 我的 was ever opened too.
        assertFalse(screen.shows("关注作者"));
        screen.activity().signOut();
        screen.settle();
        SignInTest.register(screen, "小黑");
        // The second user searches for the word again after registering, before the post can be
        // found.
        screen.type("搜索宠物", word);
        assertTrue(screen.texts().toString(), screen.shows("橘子晒太阳 " + word));
        assertTrue(screen.shows("阿花"));
        screen.tap("关注作者");
        assertEquals("已关注该岛友", screen.toast());
        // The followed author's post must still show after tapping 关注.
        screen.tap("关注");
        assertTrue(screen.shows("橘子晒太阳 " + word));
    }

    @Test
    public void aLikeStays() {
        screen.open();
        SignInTest.register(screen, "豆豆");
        screen.tap("发布");
        post("今天学会握手 " + word);
        // The like label carries the count, so a tap turns 赞 0 into 已赞 1.
        screen.tap("赞 0");
        assertTrue(screen.shows("已赞 1"));
        // reopen rebuilds the activity, so 已赞 1 after a fresh search shows the like was stored and
        // not only drawn.
        screen.reopen();
        screen.type("搜索宠物", word);
        assertTrue(screen.texts().toString(), screen.shows("已赞 1"));
    }

    @Test
    public void aCommentShowsWithItsAuthor() {
        screen.open();
        SignInTest.register(screen, "团子");
        screen.tap("发布");
        post("第一次洗澡 " + word);
        // 评论 0 opens the comment page, and going back must show the count raised to 1.
        screen.tap("评论 0");
        screen.type("和岛友说点什么", "好乖呀");
        screen.tap("发表评论");
        assertTrue(screen.shows("团子"));
        assertTrue(screen.shows("好乖呀"));
        screen.back();
        assertTrue(screen.texts().toString(), screen.shows("评论 1"));
    }

    @Test
    public void aPhotoPostOpensInTheViewer() throws Exception {
        File photo = File.createTempFile("cat", ".jpg");
        // A 64 by 48 JPEG written to a temp file is the picture picked below; its width is what
        // the viewer check compares.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(230, 160, 60));
        try (OutputStream out = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        screen.open();
        SignInTest.register(screen, "咪咪");
        screen.tap("发布");
        screen.tap("添加一张照片");
        screen.pick(photo.getPath());
        assertTrue(screen.shows("已选照片"));
        post(word);
        screen.tap("查看照片");
        ArrayList<View> found = new ArrayList<>();
        // The viewer is the latest dialog, and its image is found by the content description 宠物照片.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "宠物照片", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // A width of 64 shows the viewer holds the picture at its full size.
        assertEquals(64, ((BitmapDrawable) ((ImageView) found.get(0)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aLostPetPostShowsOnTheBoard() {
        screen.open();
        SignInTest.register(screen, "煤球家");
        screen.tap("附近走失互助");
        screen.tap("发布走失求助");
        screen.type("请描述走失", "黑猫煤球走丢了 " + word);
        screen.type("地点（选填", "西湖区文三路");
        screen.tap("发布");
        assertEquals("动态已发布", screen.toast());
        // Reopening the board must list the new post together with its 走失求助 tag.
        screen.tap("附近走失互助");
        assertTrue(screen.texts().toString(), screen.shows("黑猫煤球走丢了 " + word));
        assertTrue(screen.shows("走失求助"));
    }
}
