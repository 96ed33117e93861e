/*
 * Exercises end-to-end encrypted chat on a single Screen where users take turns. Helpers from
 * MessagesTest create accounts, make them friends and switch who is signed in, while thread() and
 * send() drive the conversation page. After each action the test waits with until() for syncing to
 * bring in the text, then asserts with the visible texts as the failure message. The transfer-code
 * test also wipes the chat store, so only the restored key can let the new session send.
 */
package pro.lorvemex.user;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.lorvemex.user.MessagesTest.befriend;
import static pro.lorvemex.user.MessagesTest.messages;
import static pro.lorvemex.user.MessagesTest.myId;
import static pro.lorvemex.user.MessagesTest.newUser;
import static pro.lorvemex.user.MessagesTest.signIn;
import static pro.lorvemex.user.MessagesTest.signOut;
import static pro.lorvemex.user.MessagesTest.until;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import phone.Screen;

/** End-to-end encrypted chat between users who take turns on one phone: a thread, a group, 聊天换机. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class ChatTest {
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    /** Opens the thread with a contact from the 消息 tab, then lets a sync run. */
    private void thread(String nickname) {
        // Opens the 消息 tab and waits for the contact to appear, because the list fills in only
        // after a sync.
        messages(screen);
        until(screen, nickname);
        screen.tap("与" + nickname + "聊天");
    }

    private void send(String text) {
        screen.type("写消息", text);
        screen.tap("发送");
    }

    /**
     * Deletes a folder and everything in it: walk yields parents before children, so reverse order
     * removes files before their folders; failed deletes are ignored.
     */
    private static void delete(File folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void aTextIsReadByTheFriendWhoAnswers() {
        screen.open();
        String white = newUser(screen, "小白");
        String whiteId = myId(screen);
        String yellow = newUser(screen, "阿黄");
        // After newUser 阿黄 is signed in; befriend sends 阿黄's request to 小白, accepts it as 小白 and
        // leaves 小白 signed in for the thread below.
        befriend(screen, white, whiteId);
        thread("阿黄");
        send("晚上一起遛狗？");
        until(screen, "已发送");
        assertTrue(screen.texts().toString(), screen.shows("已发送"));
        signIn(screen, yellow);
        messages(screen);
        // The unread count appears only after a sync, so the wait comes before the exact assert on
        // the contact line.
        until(screen, "1 条未读");
        assertTrue(screen.texts().toString(), screen.shows("小白  ·  1 条未读"));
        thread("小白");
        until(screen, "晚上一起遛狗？");
        assertTrue(screen.shows("晚上一起遛狗？"));
        send("好呀");
        // Back as 小白, the thread must show both 阿黄's reply and the 已读 mark for the first message.
        signIn(screen, white);
        thread("阿黄");
        until(screen, "已读");
        assertTrue(screen.texts().toString(), screen.shows("好呀"));
        assertTrue(screen.shows("已读"));
    }

    @Test
    public void aGroupMessageReachesTheMembers() {
        screen.open();
        String white = newUser(screen, "小白");
        String whiteId = myId(screen);
        newUser(screen, "阿黄");
        messages(screen);
        screen.tap("我的群聊");
        screen.tap("发起新群聊");
        screen.type("周末遛狗小分队", "遛狗群");
        // The member field is found by its hint; 小白 is added by ID, and this test never made the
        // two friends.
        screen.type("MYG10000002", whiteId);
        screen.tap("创建群聊");
        assertEquals("群聊创建成功", screen.toast());
        screen.tap("进入群聊");
        screen.type("输入消息内容", "周六见");
        screen.tap("发送");
        until(screen, "已发送");
        assertTrue(screen.toast() + screen.texts(), screen.shows("已发送"));
        // Sending a location needs the fine-location grant and a position set on the screen before
        // 发位置 is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        screen.location(36.65, 117.12);
        screen.tap("发位置");
        screen.tap("发送");
        until(screen, "我的当前位置");
        assertTrue(screen.texts().toString(), screen.shows("我的当前位置"));
        signIn(screen, white);
        messages(screen);
        screen.tap("我的群聊");
        screen.tap("进入群聊");
        until(screen, "周六见");
        assertTrue(screen.texts().toString(), screen.shows("周六见"));
        assertTrue(screen.shows("阿黄"));
        assertTrue(screen.shows("我的当前位置"));
    }

    @Test
    public void aTransferCodeMovesTheChatKeyToANewInstall() throws IOException {
        screen.open();
        String white = newUser(screen, "小白");
        String whiteId = myId(screen);
        String yellow = newUser(screen, "阿黄");
        befriend(screen, white, whiteId);
        messages(screen);
        screen.tap("聊天换机");
        screen.tap("生成换机码");
        String code = "";
        // The code is picked from the shown texts by its MYGKEY1: prefix; if none shows it stays
        // empty, and it serves as the failure message of the restore check.
        for (String text : screen.texts()) if (text.startsWith("MYGKEY1:")) code = text;
        screen.tap("关闭");
        // A new install of the app: nothing of the old phone's chat store is left.
        signOut(screen);
        // Only stores whose name ends in _chat_ plus 小白's ID are deleted, so 阿黄's store stays.
        for (File store : RuntimeEnvironment.getApplication().getNoBackupFilesDir().listFiles())
            if (store.getName().endsWith("_chat_" + whiteId)) delete(store);
        signIn(screen, white);
        messages(screen);
        screen.tap("聊天换机");
        screen.type("粘贴原手机的换机码", code);
        screen.tap("恢复加密聊天");
        assertTrue(code, screen.shows("加密聊天已恢复"));
        screen.tap("关闭");
        thread("阿黄");
        send("换了新手机");
        until(screen, "已发送");
        assertTrue(screen.texts().toString(), screen.shows("已发送"));
        // 阿黄 reading the message shows that what 小白 sends after the restore still reaches the
        // friend.
        signIn(screen, yellow);
        thread("小白");
        until(screen, "换了新手机");
        assertTrue(screen.shows("换了新手机"));
    }
}
