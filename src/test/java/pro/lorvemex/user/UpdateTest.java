/*
 * Each test first publishes a version code on the download site with `release`, then opens 应用更新
 * through `updates`. It then walks the system screens by tapping their labels. Results are checked
 * in two places: on screen, and in the state the app leaves behind. That state is the files under
 * `managed-updates/staged` and the version code the package manager reports. `await` polls for a
 * text, because the check, download and install finish some time after the tap. The installed
 * build is 0.2.7 (11), which every test that asserts on `installedCode` expects to stay or become
 * the current one.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import phone.Device;
import phone.Screen;

/** 检查更新 and 清理旧安装包 against the stand-in download site, the phone's installer and its file picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class UpdateTest {
    private final Screen screen = new Screen();

    @After
    public void close() {
        screen.close();
    }

    /** Publishes the build of this version code on the download site (broken as named, if any). */
    private static void release(String query) throws Exception {
        Screen.prepareDevice();
        HttpURLConnection call = (HttpURLConnection) new URL(
                "https://api.petservice.example/_operator/release?code=" + query).openConnection();
        call.setRequestMethod("POST");
        assertEquals(200, call.getResponseCode());
    }

    /** Opens 应用更新 with install permission already given, and waits for the check. */
    private void updates(boolean allowed, String expected) {
        screen.open();
        // The install-permission flag is set after the screen opens and before the update screen
        // does; false sends the install through 打开设置.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
        AppUpdateActivity.open(screen.activity());
        await(expected);
    }

    private void await(String text) {
        // At most 40 polls with `waitFor(250)` between them; if the text never shows, the message
        // lists every text seen.
        for (int i = 0; i < 40 && !screen.shows(text); i++) screen.waitFor(250);
        assertTrue(screen.texts().toString(), screen.shows(text));
    }

    private static long installedCode() throws Exception {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(BuildConfig.APPLICATION_ID, 0).getLongVersionCode();
    }

    private static String[] staged() {
        String[] names = new File(RuntimeEnvironment.getApplication().getFilesDir(), "managed-updates/staged").list();
        // `File.list` gives null when the folder is missing, which counts here as nothing staged.
        return names == null ? new String[0] : names;
    }

    private static String build(String name) {
        // Signed builds sit in the `apk` folder beside the file named by the `standin.keystore`
        // property.
        return Paths.get(System.getProperty("standin.keystore")).resolveSibling("apk").resolve(name).toString();
    }

    @Test
    public void theInstalledReleaseIsTheLatest() throws Exception {
        release("11");
        updates(true, "已是最新版本");
        assertTrue(screen.shows("当前版本 0.2.7（11）"));
    }

    @Test
    public void aNewReleaseIsVerifiedAndInstalledAfterAllowingTheSource() throws Exception {
        release("12");
        // Permission is refused, so the flow must pass through the settings screen before the
        // installer prompt appears.
        updates(false, "发现新版本 0.2.8（12）");
        screen.tap("下载并安装");
        screen.tap("打开设置");
        screen.tap("允许来自此来源的应用");
        screen.back();
        await("要更新此应用吗？");
        assertTrue(screen.shows("版本 0.2.8（12）"));
        // While the installer is asking, exactly one downloaded build is staged.
        assertEquals(1, staged().length);
        screen.tap("更新");
        await("系统已完成安装");
        assertEquals(12, installedCode());
    }

    @Test
    public void cancellingTheInstallerKeepsTheOldVersion() throws Exception {
        release("12");
        updates(true, "下载并安装");
        screen.tap("下载并安装");
        await("要更新此应用吗？");
        screen.tap("取消");
        await("安装未完成，原版本仍可使用。");
        // The staged folder is checked only after a further 300 ms past the message.
        screen.waitFor(300);
        assertEquals(0, staged().length);
        assertEquals(11, installedCode());
    }

    @Test
    public void aBrokenReleaseIsRefused() throws Exception {
        // All three broken kinds must end the same way: no staged file, and the version still 11;
        // the kind names the failing assertion.
        for (String broken : new String[]{"wrong-hash", "other-signer", "other-package"}) {
            release("12&broken=" + broken);
            updates(true, "下载并安装");
            screen.tap("下载并安装");
            await("更新未完成，已保留原版本。请检查网络、存储空间后重试。");
            assertEquals(broken, 0, staged().length);
            assertEquals(11, installedCode());
            // Each round calls `updates`, which opens the screen again, so the screen is closed
            // before the next kind.
            screen.close();
        }
    }

    @Test
    public void cleanupDeletesOnlyOlderBuildsOfThisApp() throws Exception {
        release("11");
        // Three builds are pushed: an older build 10, the same version signed by another signer,
        // and the installed build 11.
        File old = Device.push(build("app-0.2.6-build10.apk"));
        File foreign = Device.push(build("app-0.2.6-build10-other-signer.apk"));
        File current = Device.push(build("app-0.2.7-build11.apk"));
        updates(true, "已是最新版本");
        screen.tap("清理旧安装包");
        screen.tap(old.getName());
        screen.tap(foreign.getName());
        screen.tap(current.getName());
        screen.tap("选择");
        // Only one of the three picked files is offered; the other-signer build and the current
        // build are kept.
        await("将从手机删除以下 1 个旧安装包：");
        assertTrue(screen.shows("0.2.6（10）"));
        assertTrue(screen.shows("其余 2 个文件会保留。"));
        screen.tap("删除旧安装包");
        // Polls up to 20 times for the old file to vanish before reading the toast.
        for (int i = 0; i < 20 && old.exists(); i++) screen.waitFor(250);
        assertEquals("已删除 1 个旧安装包。", screen.toast());
        assertFalse(old.exists());
        assertTrue(foreign.exists() && current.exists());
    }
}
