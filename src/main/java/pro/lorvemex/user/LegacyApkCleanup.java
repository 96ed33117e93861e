/*
 * Lets the user pick APK documents through the system document picker and deletes only those whose
 * package version is lower than the installed app's, after a confirmation dialog. chooseFiles
 * opens the picker, and onActivityResult collects up to twelve URIs and queues them on the single
 * worker thread. review copies each deletable document into one cache snapshot to hash it and read
 * its version through ApkIdentity, then the UI thread shows the list. Confirming runs
 * deleteConfirmed on the same worker, which re-checks the version, the permission and the SHA-256
 * before each deletion. The busy flag blocks a new pick while a round is open, and close sets
 * closed and stops the worker so loops and UI callbacks exit early.
 */
package pro.lorvemex.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LegacyApkCleanup {
    /**
     * Identifies this picker's result in onActivityResult; any other request code is returned as
     * not handled (false).
     */
    private static final int REQUEST = 7374;
    /**
     * Read and write grants, requested on the picker intent and checked again in canDelete.
     */
    private static final int ACCESS = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * Cap on documents per pick, enforced on the raw clip count and again on the de-duplicated
     * set.
     */
    private static final int MAX_FILES = 12;
    /**
     * 96 MiB: documents that report a larger size are skipped before reading, and fingerprint
     * aborts once its running count passes this.
     */
    private static final long MAX_BYTES = 96L * 1024L * 1024L;
    /**
     * Static so every instance shares one lock around the single cache file, covering the startup
     * deletion and each copy, inspect and delete cycle.
     */
    private static final Object SNAPSHOT_LOCK = new Object();
    private final Activity activity;
    private final ContentResolver resolver;
    private final File snapshot;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean busy;
    /**
     * Volatile because the worker thread polls it between documents and inside reads.
     */
    private volatile boolean closed;

    LegacyApkCleanup(Activity activity) {
        this.activity = activity;
        resolver = activity.getContentResolver();
        snapshot = new File(activity.getCacheDir(), "legacy-apk-inspection.apk");
        // Remove a snapshot left over from an earlier run.
        worker.execute(() -> {
            synchronized (SNAPSHOT_LOCK) {
                snapshot.delete();
            }
        });
    }

    void chooseFiles() {
        if (closed || busy) return;
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/vnd.android.package-archive")
                .addFlags(ACCESS)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            activity.startActivityForResult(request, REQUEST);
            // Set only after the launch succeeds, so a device without a picker leaves the helper
            // free to try again.
            busy = true;
        } catch (ActivityNotFoundException error) {
            tell("这台设备无法选择文件，请在系统下载列表中管理旧安装包。");
        }
    }

    boolean onActivityResult(int request, int result, Intent data) {
        if (request != REQUEST) return false;
        busy = false;
        // Returns true even when nothing happens because the request was ours; busy is cleared
        // first so a cancelled pick allows another.
        if (closed || result != Activity.RESULT_OK || data == null) return true;
        ClipData clip = data.getClipData();
        // Rejecting on the raw clip count avoids reading more items than the cap.
        if (clip != null && clip.getItemCount() > MAX_FILES) {
            tell("每次最多选择 12 个安装包。");
            return true;
        }
        // A URI present both as data and in the clip counts once, in pick order; e.g. one file
        // reported in both places yields a set of size one.
        Set<Uri> uris = new LinkedHashSet<>();
        if (data.getData() != null) uris.add(data.getData());
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                Uri item = clip.getItemAt(index).getUri();
                if (item != null) uris.add(item);
            }
        }
        if (uris.isEmpty()) return true;
        if (uris.size() > MAX_FILES) {
            tell("每次最多选择 12 个安装包。");
            return true;
        }
        busy = true;
        tell("正在核验选中的安装包…");
        // busy stays set until nothing qualifies, the dialog is cancelled, or the deletion result
        // is shown.
        worker.execute(() -> review(uris));
        return true;
    }

    private void review(Set<Uri> uris) {
        List<Selected> deletions = new ArrayList<>();
        for (Uri uri : uris) {
            if (closed) return;
            // Any I/O or runtime failure for one document only skips it; the loop goes on with the
            // next.
            try {
                // Checked before any bytes are read, so documents without delete support or over
                // the size cap are never copied.
                if (!canDelete(uri)) continue;
                synchronized (SNAPSHOT_LOCK) {
                    // Rechecked after waiting for the lock, since close may have been called
                    // meanwhile.
                    if (closed) return;
                    try {
                        byte[] digest;
                        // The stream is closed before inspect so the snapshot is complete when
                        // parsed.
                        try (OutputStream destination = new FileOutputStream(snapshot)) {
                            digest = fingerprint(uri, destination);
                        }
                        ApkIdentity old = ApkIdentity.inspect(activity, snapshot);
                        // A version code of zero or less is never listed, and only strictly older
                        // versions qualify; e.g. with 42 installed, a file at 41 is listed while
                        // 42 and 43 are left alone.
                        if (old.versionCode > 0
                                && old.versionCode < ApkIdentity.installed(activity).versionCode) {
                            deletions.add(new Selected(
                                    uri, digest, old.versionCode, old.versionName));
                        }
                    } finally {
                        // Removes the copy even when hashing or parsing throws, so at most one
                        // snapshot exists.
                        snapshot.delete();
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        activity.runOnUiThread(() -> {
            // Drops the result if the helper is closed or the activity is finishing or destroyed.
            if (!live()) return;
            if (deletions.isEmpty()) {
                busy = false;
                tell("选中的文件中没有可删除的示例应用旧版安装包。");
                return;
            }
            StringBuilder message = new StringBuilder("将从手机删除以下 ")
                    .append(deletions.size()).append(" 个旧安装包：");
            for (Selected old : deletions) {
                message.append("\n").append(old.versionName)
                        .append("（").append(old.versionCode).append("）");
            }
            // Counts unsupported, unreadable and not-older files together; e.g. 5 picked and 2
            // listed reports 3 kept.
            int skipped = uris.size() - deletions.size();
            if (skipped > 0) {
                message.append("\n其余 ").append(skipped).append(" 个文件会保留。");
            }
            // The negative button and a cancel both clear busy; the positive button leaves it set
            // until deleteConfirmed reports.
            new AlertDialog.Builder(activity)
                    .setTitle("删除选中的旧安装包？")
                    .setMessage(message.toString())
                    .setNegativeButton("取消", (dialog, value) -> busy = false)
                    .setOnCancelListener(dialog -> busy = false)
                    .setPositiveButton("删除旧安装包", (dialog, value) ->
                            worker.execute(() -> deleteConfirmed(deletions)))
                    .show();
        });
    }

    /**
     * Repeats the checks from review just before each deletion, because the document or the
     * installed app may have changed while the dialog was open: the version must still be older,
     * permission and delete support must remain, and a fresh SHA-256 must equal the one taken in
     * review.
     */
    private void deleteConfirmed(List<Selected> verified) {
        int deleted = 0;
        for (Selected old : verified) {
            if (closed) return;
            try {
                if (old.versionCode >= ApkIdentity.installed(activity).versionCode
                        || !canDelete(old.uri)
                        || !MessageDigest.isEqual(old.digest, fingerprint(old.uri, null))
                        || closed) {
                    continue;
                }
                // Only deletions the provider confirms are counted.
                if (DocumentsContract.deleteDocument(resolver, old.uri)) deleted++;
            } catch (IOException | RuntimeException ignored) {
            }
        }
        int count = deleted;
        activity.runOnUiThread(() -> {
            if (!live()) return;
            busy = false;
            String result = "已删除 " + count + " 个旧安装包。";
            // The difference covers changed, no longer permitted, failing or refused documents;
            // e.g. 3 verified and 2 deleted reports 1.
            if (count != verified.size()) {
                result += "有 " + (verified.size() - count)
                        + " 个文件已变化或无法删除。";
            }
            tell(result);
        });
    }

    private boolean canDelete(Uri uri) {
        // Requires a content-scheme document URI for which this process holds both read and write
        // grants, then asks the provider for delete support and size.
        return "content".equals(uri.getScheme())
                && DocumentsContract.isDocumentUri(activity, uri)
                && activity.checkUriPermission(uri, Process.myPid(), Process.myUid(), ACCESS)
                == PackageManager.PERMISSION_GRANTED
                && hasDeleteCapability(uri);
    }

    private boolean hasDeleteCapability(Uri uri) {
        String[] columns = {
                DocumentsContract.Document.COLUMN_FLAGS,
                DocumentsContract.Document.COLUMN_SIZE
        };
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            // No cursor or no row means not deletable.
            if (cursor == null || !cursor.moveToFirst()) return false;
            int flagsIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS);
            int sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
            // A missing flags column reads as no flags, so deletion is refused; a missing or null
            // size passes here and the byte cap is applied while reading instead.
            long flags = flagsIndex >= 0 ? cursor.getLong(flagsIndex) : 0;
            long size = sizeIndex >= 0 && !cursor.isNull(sizeIndex)
                    ? cursor.getLong(sizeIndex) : -1;
            return (flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0
                    && (size < 0 || size <= MAX_BYTES);
        }
    }

    /**
     * Reads the document once, hashing with SHA-256 and, when copy is non-null, writing the same
     * bytes to it; review passes the snapshot and deleteConfirmed passes null to hash only.
     */
    private byte[] fingerprint(Uri uri, OutputStream copy) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // Becomes an unchecked exception, which the callers' RuntimeException handlers turn
            // into a skipped document.
            throw new IllegalStateException(error);
        }
        long bytes = 0;
        try (InputStream source = resolver.openInputStream(uri)) {
            if (source == null) throw new IOException("文件已不可读");
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = source.read(buffer)) != -1) {
                bytes += count;
                // Tested before hashing each chunk, so closing the helper, interrupting the worker
                // or passing the cap stops the read at once.
                if (closed || Thread.currentThread().isInterrupted() || bytes > MAX_BYTES) {
                    throw new IOException("文件超限或操作已取消");
                }
                digest.update(buffer, 0, count);
                if (copy != null) copy.write(buffer, 0, count);
            }
        }
        // An empty document yields no digest, so it is never listed or deleted.
        if (bytes == 0) throw new IOException("空文件");
        return digest.digest();
    }

    private boolean live() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void tell(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    void close() {
        closed = true;
        // Interrupts a running task, which fingerprint notices through its interrupt check, and
        // drops queued tasks.
        worker.shutdownNow();
    }

    /**
     * One document accepted by review: its URI, the digest from the snapshot pass and the version
     * read then, shown in the dialog and rechecked before deletion.
     */
    private static final class Selected {
        final Uri uri;
        final byte[] digest;
        final long versionCode;
        final String versionName;

        Selected(Uri uri, byte[] digest, long code, String name) {
            this.uri = uri;
            this.digest = digest;
            versionCode = code;
            versionName = name;
        }
    }
}
