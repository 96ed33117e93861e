package phone;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsProvider;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.android.internal.pm.parsing.PackageParser2;
import com.android.internal.pm.parsing.PackageParserException;
import com.android.internal.pm.parsing.pkg.ParsedPackage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's system side that Robolectric lacks: the package manager's record of the
 * installed app (its signing certificate, read from the signed build in target/stand-in/apk/), the
 * system screens an app opens (package installer, the "install unknown apps" setting, the file
 * picker over the Download folder), the app's own activities started from the one in front, links
 * handed to apps the phone lacks, its camera and its media player.
 */
public final class Device {
    private static final String APK = "application/vnd.android.package-archive";
    /** Opened from the screen's activity, oldest first, with the request each answers. */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
    /** What the app handed on to apps this phone does not have, one line each, not yet shown. */
    private final List<String> handedOn = new ArrayList<>();

    /**
     * Gives the package manager what a phone's has for the installed app: its signers as the
     * installer verified them, and its base APK. Without the signed build, nothing is recorded.
     */
    static void boot() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager manager = app.getPackageManager();
        SystemScreens.Downloads.register(app);
        // The phone's back camera, held upright: it shows a preview (of nothing that holds a code).
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        PackageInfo installed = shadowOf(manager).getInternalMutablePackageInfo(app.getPackageName());
        if (installed == null || installed.signingInfo != null) return;
        File build = Paths.get(System.getProperty("standin.keystore", "target/stand-in/server.p12"))
                .resolveSibling("apk").resolve("app-" + installed.versionName + "-build"
                        + installed.getLongVersionCode() + ".apk").toFile();
        PackageInfo parsed = build.isFile()
                ? manager.getPackageArchiveInfo(build.getPath(), PackageManager.GET_SIGNING_CERTIFICATES) : null;
        if (parsed == null || !app.getPackageName().equals(parsed.packageName)) return;
        record(app, parsed, build);
    }

    /** Records an installed APK as the package manager does after installing it. */
    static void record(Application app, PackageInfo parsed, File apk) {
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.setLongVersionCode(parsed.getLongVersionCode());
        installed.versionName = parsed.versionName;
        installed.signingInfo = parsed.signingInfo;
        for (ApplicationInfo info : new ApplicationInfo[]{installed.applicationInfo, app.getApplicationInfo()}) {
            if (info == null) continue;
            info.sourceDir = apk.getPath();
            info.publicSourceDir = apk.getPath();
        }
    }

    /** The phone's Download folder, as a file manager or a computer over USB sees it. */
    public static File downloads() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        return folder;
    }

    /** Copies a file of this machine into the phone's Download folder (as adb push does). */
    public static File push(String path) {
        Path source = Paths.get(path);
        Path target = downloads().toPath().resolve(source.getFileName().toString());
        try {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return target.toFile();
    }

    /** The activity in front: the newest one opened from the screen's activity, else that one. */
    Activity front(Activity base) {
        return opened.isEmpty() ? base : opened.get(opened.size() - 1).get();
    }

    /**
     * Closes finished activities, handing their results to the one below, and opens what the
     * activity in front asked for when this device has it.
     */
    void follow(Activity base) {
        while (!opened.isEmpty() && front(base).isFinishing()) {
            ActivityController<? extends Activity> done = opened.remove(opened.size() - 1);
            ShadowActivity.IntentForResult request = requests.remove(requests.size() - 1);
            int result = shadowOf(done.get()).getResultCode();
            Intent data = shadowOf(done.get()).getResultIntent();
            done.pause().stop().destroy();
            if (request.requestCode >= 0) shadowOf(front(base)).receiveResult(request.intent, result, data);
        }
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(front(base)).peekNextStartedActivityForResult()) != null) {
            Class<? extends Activity> screen = screenFor(next.intent);
            boolean elsewhere = screen == null && next.intent.getComponent() == null
                    && Intent.ACTION_VIEW.equals(next.intent.getAction());
            if (screen == null && !elsewhere) return;
            shadowOf(front(base)).getNextStartedActivityForResult();
            if (elsewhere) {
                // A link for another app (map, browser, player): the phone shows what it would open.
                handedOn.add("〔交给" + appFor(next.intent) + "〕" + Uri.decode(next.intent.getDataString()));
                continue;
            }
            ActivityController<? extends Activity> started = Robolectric.buildActivity(screen, new Intent(next.intent)).setup();
            started.windowFocusChanged(true);
            opened.add(started);
            requests.add(next);
        }
    }

    /** The lines of what the app handed on since the last call. */
    List<String> handedOn() {
        List<String> lines = new ArrayList<>(handedOn);
        handedOn.clear();
        return lines;
    }

    /** The kind of app that opens a view intent. */
    private static String appFor(Intent intent) {
        String scheme = String.valueOf(intent.getScheme());
        if ("geo".equals(scheme)) return "地图应用";
        if (intent.getType() != null && intent.getType().startsWith("video/")) return "视频播放器";
        if ("http".equals(scheme) || "https".equals(scheme)) return "浏览器";
        return "能打开 " + scheme + ": 链接的应用";
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenFor(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            // The app's own screens that open from another one.
            if (!"pro.lorvemex.user.AppUpdateActivity".equals(component.getClassName())
                    && !"pro.lorvemex.user.FriendQrScanActivity".equals(component.getClassName())) return null;
            try {
                return (Class<? extends Activity>) Class.forName(component.getClassName());
            } catch (ClassNotFoundException missing) {
                return null;
            }
        }
        if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())) return SystemScreens.Installer.class;
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) return SystemScreens.InstallSources.class;
        if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) && APK.equals(intent.getType()))
            return SystemScreens.Picker.class;
        return null;
    }

    void close() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        opened.clear();
        requests.clear();
    }

    /**
     * The APK signature check reads the file through memory maps that only Android's runtime
     * gives; here the same bytes are read from the file.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedApk {
        @RealObject private Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                            long offset, int size) throws IOException {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            // Not closed: the descriptor belongs to the verifier.
            FileInputStream file = new FileInputStream(fd);
            while (bytes.hasRemaining()) {
                if (file.getChannel().read(bytes, start + bytes.position()) < 0) throw new IOException("APK ended early");
            }
            bytes.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
        }
    }

    /**
     * Robolectric keeps every APK it loaded by path, while the app parses new files at the same
     * path (each download, each picked document); the parser reads the file as it is now.
     */
    @Implements(className = "com.android.internal.pm.parsing.PackageParser2", isInAndroidSdk = false)
    public static class FreshParse {
        @RealObject private PackageParser2 real;

        @Implementation
        protected ParsedPackage parsePackage(File file, int flags, boolean useCaches) throws PackageParserException {
            try {
                Field field = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
                field.setAccessible(true);
                Map<?, ?> loaded = (Map<?, ?>) field.get(null);
                loaded.keySet().removeIf(key -> file.getPath().equals(((ApkAssetsCache.Key) key).path()));
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            return reflector(Parser.class, real).parsePackage(file, flags, useCaches);
        }

        @ForType(PackageParser2.class)
        interface Parser {
            @Direct
            ParsedPackage parsePackage(File file, int flags, boolean useCaches) throws PackageParserException;
        }
    }

    /** The rename system call, which Robolectric's Linux lacks (its other calls stay as they are). */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Rename extends ShadowLinux {
        @Implementation
        protected void rename(String from, String to) throws ErrnoException {
            try {
                Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE);
            } catch (NoSuchFileException missing) {
                throw new ErrnoException("rename", OsConstants.ENOENT);
            } catch (IOException failed) {
                throw new ErrnoException("rename", OsConstants.EIO);
            }
        }
    }

    /** ContentResolver hands a documents provider its query as a bundle, as Android's transport does. */
    @Implements(DocumentsProvider.class)
    public static class DocumentsQuery {
        @RealObject private DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, arguments, order), null);
        }
    }

    /**
     * The phone's media player plays what it can read: an MP4 (an ftyp box first) from the app's
     * data source prepares, and plays for the duration its movie header gives; anything else fails.
     */
    @Implements(MediaPlayer.class)
    public static class Mp4Player extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(MediaDataSource source) throws IOException {
            long[] ftyp = box(source, 0, source.getSize());
            if (ftyp == null || ftyp[1] != type("ftyp")) throw new IOException("不是 MP4 视频");
            long[] moov = child(source, 0, source.getSize(), "moov");
            long[] mvhd = moov == null ? null : child(source, moov[0] + 8, moov[0] + moov[2], "mvhd");
            if (mvhd == null) throw new IOException("MP4 视频没有影片头");
            // mvhd: version and flags, then (version 1) 8-byte times and duration or (version 0) 4-byte ones.
            boolean wide = bytes(source, mvhd[0] + 8, 1)[0] == 1;
            long timescale = number(bytes(source, mvhd[0] + (wide ? 28 : 20), 4));
            long duration = number(bytes(source, mvhd[0] + (wide ? 32 : 24), wide ? 8 : 4));
            if (timescale <= 0) throw new IOException("MP4 视频的时间刻度无效");
            addMediaInfo(DataSource.toDataSource(source), new MediaInfo((int) (duration * 1000 / timescale), 0));
            super.setDataSource(source);
        }

        /** The first box of that type between start and end, as {start, type, size}. */
        private static long[] child(MediaDataSource source, long start, long end, String type) throws IOException {
            for (long[] box; start < end && (box = box(source, start, end)) != null; start += box[2])
                if (box[1] == type(type)) return box;
            return null;
        }

        /** The box at start: its 32-bit size (1: a 64-bit size follows, 0: up to end) and type. */
        private static long[] box(MediaDataSource source, long start, long end) throws IOException {
            if (end - start < 8) return null;
            byte[] head = bytes(source, start, 8);
            long size = number(Arrays.copyOf(head, 4));
            if (size == 1) size = number(bytes(source, start + 8, 8));
            else if (size == 0) size = end - start;
            return size < 8 || start + size > end ? null : new long[]{start, number(Arrays.copyOfRange(head, 4, 8)), size};
        }

        private static byte[] bytes(MediaDataSource source, long position, int count) throws IOException {
            byte[] out = new byte[count];
            for (int read = 0, got; read < count; read += got)
                if ((got = source.readAt(position + read, out, read, count - read)) <= 0) throw new IOException("MP4 视频不完整");
            return out;
        }

        private static long number(byte[] bigEndian) {
            long value = 0;
            for (byte b : bigEndian) value = value << 8 | (b & 0xff);
            return value;
        }

        private static long type(String name) {
            return number(name.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * The phone's camera: while its preview runs, each frame the app asks for (one-shot, or a
     * preview callback it set) comes on the main thread about 30 times a second, as an NV21 frame of
     * the preview size: the luminance of the picture the camera points at, fitted in with its
     * proportions kept, the rest grey, the chroma neutral. Pointed at nothing, the frame is all grey.
     */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        private static BufferedImage picture;
        @RealObject private Camera real;
        private Camera.PreviewCallback callback;
        private boolean oneShot, coming;

        /** Points the camera at the picture in that file, or at nothing (null). */
        static void pointAt(String path) {
            BufferedImage seen;
            try {
                seen = path == null ? null : ImageIO.read(new File(path));
            } catch (IOException unreadable) {
                seen = null;
            }
            if (path != null && seen == null) throw new IllegalArgumentException("不是一张图片：" + path);
            picture = seen;
        }

        @Implementation
        @Override
        protected void setOneShotPreviewCallback(Camera.PreviewCallback next) {
            take(next, true);
        }

        @Implementation
        @Override
        protected void setPreviewCallback(Camera.PreviewCallback next) {
            take(next, false);
        }

        private void take(Camera.PreviewCallback next, boolean once) {
            callback = next;
            oneShot = once;
            frames();
        }

        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            frames();
        }

        /** Sends the next frame in 33 ms, unless one is on its way. */
        private void frames() {
            if (coming || callback == null || !isPreviewing() || isReleased()) return;
            coming = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                coming = false;
                Camera.PreviewCallback taker = callback;
                if (taker == null || !isPreviewing() || isReleased()) return;
                // A one-shot callback is cleared before it runs, so it may ask for the next frame.
                if (oneShot) callback = null;
                Camera.Size size = getParameters().getPreviewSize();
                taker.onPreviewFrame(frame(size.width, size.height), real);
                frames();
            }, 33);
        }

        private static byte[] frame(int width, int height) {
            BufferedImage luma = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D canvas = luma.createGraphics();
            canvas.setColor(Color.GRAY);
            canvas.fillRect(0, 0, width, height);
            BufferedImage seen = picture;
            if (seen != null) {
                double scale = Math.min(width / (double) seen.getWidth(), height / (double) seen.getHeight());
                int w = (int) Math.round(seen.getWidth() * scale), h = (int) Math.round(seen.getHeight() * scale);
                canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                canvas.drawImage(seen, (width - w) / 2, (height - h) / 2, w, h, null);
            }
            canvas.dispose();
            byte[] nv21 = Arrays.copyOf(((DataBufferByte) luma.getRaster().getDataBuffer()).getData(), width * height * 3 / 2);
            Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
            return nv21;
        }
    }

    /** Signing details as the package parser collected them (Robolectric's default keeps its own copy). */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {
    }
}
