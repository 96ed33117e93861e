/*
 * Downloads a newer release of this app into private storage and keeps the staged files in order.
 * check fetches a small JSON description and validates it into a Release; download streams the APK
 * into a partial file while enforcing size and SHA-256, confirms the parsed version, renames it
 * into the staged directory under a name built from version code and hash, then removes other
 * managed candidates. recover runs once per process from onAppOpen on the IO thread and again from
 * finishInstall: it deletes leftovers, moves a candidate matching the installed version to
 * latest.apk, and prunes older or stale ones. The shared HTTP client follows no redirects.
 */
package pro.lorvemex.user;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.CancellationSignal;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class ManagedUpdate {
    private static final long MAX_BYTES = 128L * 1024L * 1024L;
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).build();
    /**
     * Guarded by the class lock; set before recovery is queued and cleared if recovery throws, so
     * a later onAppOpen tries again.
     */
    private static boolean startupReconciled;
    /**
     * Single thread, so tasks submitted to it run one at a time.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    final Context context;
    final File directory;
    final File staged;
    private final OkHttpClient http;

    ManagedUpdate(Context context) {
        this(context, HTTP);
    }

    /**
     * Keeps the application context, so no activity is retained by the updater.
     */
    ManagedUpdate(Context context, OkHttpClient http) {
        this.http = http;
        this.context = context.getApplicationContext();
        directory = new File(context.getFilesDir(), "managed-updates");
        staged = new File(directory, "staged");
    }

    static synchronized void onAppOpen(Context context) {
        // Only the first successful call per process queues recovery.
        if (startupReconciled) return;
        startupReconciled = true;
        ManagedUpdate updater = new ManagedUpdate(context);
        IO.execute(() -> {
            try {
                updater.recover(true);
            } catch (Exception ignored) {
                synchronized (ManagedUpdate.class) {
                    startupReconciled = false;
                }
            }
        });
    }

    /**
     * Reads at most 16 KiB of the release JSON and parses it into a Release, which validates it
     * against this package.
     */
    Release check(CancellationSignal cancellation) throws Exception {
        try (Response response = get("https://updates.example/android/release.json", cancellation)) {
            if (response.body() == null) throw new IOException("官网版本信息为空");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = response.body().byteStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing, so a body one byte over 16 KiB fails.
                    if (bytes.size() + count > 16 * 1024) throw new IOException("官网版本信息过大");
                    bytes.write(buffer, 0, count);
                }
            }
            return new Release(new JSONObject(bytes.toString("UTF-8")), context.getPackageName());
        }
    }

    private Response get(String url, CancellationSignal cancellation) throws IOException {
        Call call = http.newCall(new Request.Builder().url(url).header("Cache-Control", "no-cache").build());
        // A cancel aborts the call; throwIfCanceled also stops here if cancellation already
        // happened.
        cancellation.setOnCancelListener(call::cancel);
        cancellation.throwIfCanceled();
        Response response = call.execute();
        // Only exactly 200 is accepted; other 2xx codes and, as redirects are not followed, 3xx
        // responses are closed and reported as failure.
        if (!response.isSuccessful() || response.code() != 200) {
            response.close();
            throw new IOException("暂时无法从官网下载，请稍后重试");
        }
        return response;
    }

    File download(Release release, CancellationSignal cancellation) throws Exception {
        if (!staged.isDirectory() && !staged.mkdirs()) {
            throw new IOException("无法准备更新目录");
        }
        File result = new File(staged, release.filename());
        File partial = new File(directory, "download.part.apk");
        boolean complete = false;
        try {
            // Refuses a release that is not newer before any network access; e.g. with 42
            // installed, release 42 fails here.
            if (release.code <= ApkIdentity.installed(context).versionCode) {
                throw new IOException("已安装相同或更新版本");
            }
            try (Response response = get(release.url, cancellation);
                 FileOutputStream output = new FileOutputStream(partial)) {
                if (response.body() == null) throw new IOException("官网下载内容为空");
                try (InputStream input = response.body().byteStream()) {
                    copyChecked(input, output, release.size, release.sha, cancellation);
                }
                // Flushes the data to disk before the file is parsed and renamed.
                output.getFD().sync();
            }
            ApkIdentity check = ApkIdentity.inspect(context, partial);
            // The parsed package must match both the code and the name from the JSON.
            if (check.versionCode != release.code || !release.name.equals(check.versionName)) {
                throw new IOException("安装包版本与官网不一致");
            }
            cancellation.throwIfCanceled();
            File[] existing = staged.listFiles();
            if (existing == null) throw new IOException("无法读取更新目录");
            // An already staged managed candidate with a higher code aborts and stays; one with
            // the same code is replaced.
            for (File item : existing) {
                if (managedName(item.getName()) && candidateCode(item) > release.code) {
                    throw new IOException("设备上已有更新的候选安装包");
                }
            }
            // complete is set only after the rename, so the finally deletes the partial file on
            // any earlier failure and leaves the renamed file alone.
            Os.rename(partial.getPath(), result.getPath());
            complete = true;
            // Other managed files are removed only once the new one is in place; unmanaged names
            // are kept.
            for (File item : existing) {
                if (managedName(item.getName()) && !item.equals(result)) {
                    Files.deleteIfExists(item.toPath());
                }
            }
            return result;
        } finally {
            if (!complete) Files.deleteIfExists(partial.toPath());
        }
    }

    /**
     * Hashes while copying and fails as soon as more than expectedSize bytes arrive; afterwards
     * total and the lowercase hex digest must both match, so a 99-byte body for a declared 100
     * fails at the end.
     */
    static void copyChecked(InputStream input, OutputStream output, long expectedSize,
                            String expectedSha, CancellationSignal cancellation)
            throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            cancellation.throwIfCanceled();
            total += count;
            if (total > expectedSize) throw new IOException("安装包大小与官网不一致");
            digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
        }
        StringBuilder actual = new StringBuilder(64);
        // value & 0xFF makes the signed byte 0 to 255 so %02x gives two lowercase digits, 64
        // characters in all.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        if (total != expectedSize || !expectedSha.contentEquals(actual)) {
            throw new IOException("安装包校验失败，请重新下载");
        }
    }

    static boolean managedName(String name) {
        // Accepts a code of one to ten digits without a leading zero, a hyphen, 64 lowercase hex
        // digits and .apk, the form Release.filename produces.
        return name != null && name.matches("[1-9][0-9]{0,9}-[0-9a-f]{64}\\.apk");
    }

    private static long candidateCode(File file) {
        // Called only on names passing managedName, so the prefix parses; e.g. "42-" followed by
        // the hash gives 42, and ten digits fit in a long.
        return Long.parseLong(file.getName().split("-", 2)[0]);
    }

    void recover(boolean startup) throws Exception {
        if (!directory.isDirectory()) return;
        // Removes a partial download left by an interrupted run.
        Files.deleteIfExists(new File(directory, "download.part.apk").toPath());
        long current = ApkIdentity.installed(context).versionCode;
        File[] files = staged.listFiles();
        File latest = new File(directory, "latest.apk");
        if (files != null) {
            for (File file : files) {
                if (!managedName(file.getName())) continue;
                // A candidate whose name and parsed version both equal the installed version
                // replaces latest.apk.
                if (candidateCode(file) == current
                        && ApkIdentity.inspect(context, file).versionCode == current) {
                    Os.rename(file.getPath(), latest.getPath());
                } else if (candidateCode(file) < current || (startup
                        && System.currentTimeMillis() - file.lastModified()
                        > TimeUnit.DAYS.toMillis(1))) {
                    // Older candidates always go; at startup, any other candidate last modified
                    // more than a day ago goes too.
                    Files.deleteIfExists(file.toPath());
                }
            }
        }

        // Refresh latest.apk from the installed base APK when it is older than the installed version.
        File copy = new File(directory, "installed.part.apk");
        // Continues only when latest.apk exists and is older than the installed version.
        if (!latest.isFile() || ApkIdentity.inspect(context, latest).versionCode >= current) return;
        ApplicationInfo app = context.getApplicationInfo();
        // With split APKs, sourceDir holds only the base APK, so no copy is made.
        if (app.splitSourceDirs != null && app.splitSourceDirs.length != 0) return;
        try {
            try (InputStream input = Files.newInputStream(new File(app.sourceDir).toPath());
                 FileOutputStream output = new FileOutputStream(copy)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                output.getFD().sync();
            }
            // Renamed only when the copy parses as the installed version; the finally then finds
            // nothing, otherwise it deletes the copy.
            if (ApkIdentity.inspect(context, copy).versionCode == current) {
                Os.rename(copy.getPath(), latest.getPath());
            }
        } finally {
            Files.deleteIfExists(copy.toPath());
        }
    }

    void finishInstall(String filename) throws Exception {
        recover(false);
        // Only managed names are deleted, so a name with path separators or any other form is
        // ignored.
        if (managedName(filename)) Files.deleteIfExists(new File(staged, filename).toPath());
    }

    static final class Release {
        final long code;
        final long size;
        final String name;
        final String sha;
        final String url;

        /**
         * Rejects the description unless the package equals this app's, code and size are positive
         * with size at most 128 MiB, versionName is two to four dot-separated numbers, sha is 64
         * lowercase hex digits and url equals the one built from name and code; e.g. name 1.2.3
         * and code 42 require a url ending in -1.2.3-build42.apk.
         */
        Release(JSONObject json, String applicationId) throws IOException, JSONException {
            code = json.getLong("versionCode");
            size = json.getLong("size");
            name = json.getString("versionName");
            sha = json.getString("sha256");
            url = json.getString("url");
            String expectedUrl = "https://updates.example/downloads/app-android-production-"
                    + name + "-build" + code + ".apk";
            if (!applicationId.equals(json.getString("packageName")) || code <= 0
                    || size <= 0 || size > MAX_BYTES
                    || !name.matches("[0-9]+([.][0-9]+){1,3}")
                    || !sha.matches("[0-9a-f]{64}") || !expectedUrl.equals(url)) {
                throw new IOException("官网版本信息无效");
            }
        }

        String filename() {
            // Matches managedName whenever the code has at most ten digits, so recover and
            // download recognise the file.
            return code + "-" + sha + ".apk";
        }
    }
}
