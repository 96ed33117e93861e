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
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsProvider;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.android.internal.pm.parsing.PackageParser2;
import com.android.internal.pm.parsing.PackageParserException;
import com.android.internal.pm.parsing.pkg.ParsedPackage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's system side that Robolectric lacks: the package manager's record of the
 * installed app (its signing certificate, read from the signed build in target/stand-in/apk/), the
 * system screens an app opens (package installer, the "install unknown apps" setting, the file
 * picker over the Download folder) and the app's own activities started from the one in front.
 */
public final class Device {
    private static final String APK = "application/vnd.android.package-archive";
    /** Opened from the screen's activity, oldest first, with the request each answers. */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();

    /**
     * Gives the package manager what a phone's has for the installed app: its signers as the
     * installer verified them, and its base APK. Without the signed build, nothing is recorded.
     */
    static void boot() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager manager = app.getPackageManager();
        SystemScreens.Downloads.register(app);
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
            if (screen == null) return;
            shadowOf(front(base)).getNextStartedActivityForResult();
            ActivityController<? extends Activity> started = Robolectric.buildActivity(screen, new Intent(next.intent)).setup();
            started.windowFocusChanged(true);
            opened.add(started);
            requests.add(next);
        }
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

    /** Signing details as the package parser collected them (Robolectric's default keeps its own copy). */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {
    }
}
