/*
 * Moves user media between the device, a cache subdirectory named "island-media", and a signed
 * upload and download flow driven through the Api client. Local picks and downloads become
 * temporary "asset-" files wrapped in Item, whose close deletes the file, while purge sweeps stale
 * leftovers by age. Uploads ask for a ticket, PUT the bytes to the ticket URL, then confirm the
 * object key, requesting deletion of that key if a later step fails. Downloads first fetch an
 * access URL for a key, then check status, content type and size before streaming to a temp file
 * or buffering encrypted chat bytes in memory. Every byte copy goes through copy, which enforces a
 * per-call cap and rejects empty input.
 */
package pro.lorvemex.user;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Size-capped media handling through temporary files in the app cache. */
final class IslandMedia {
    /**
     * Byte count of one mebibyte; the caps below are multiples, e.g. 32 * MB is 33,554,432 bytes.
     */
    static final int MB = 1024 * 1024;

    private IslandMedia() {}

    /**
     * Deletes only regular files whose names start with "asset-" and whose last-modified age is at
     * least maxAgeMs, so a maxAgeMs of 0 removes every such file; failed deletions are ignored.
     */
    static void purge(Context context, long maxAgeMs) {
        File[] files = new File(context.getCacheDir(), "island-media").listFiles();
        // listFiles gives null when the directory is absent or unreadable, leaving nothing to
        // purge.
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith("asset-") &&
                    System.currentTimeMillis() - file.lastModified() >= maxAgeMs) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * Pairs a temporary media file with its MIME type and owns the file: close deletes it, so the
     * file must not be used after close, and callers hold it in try-with-resources.
     */
    static final class Item implements AutoCloseable {
        final File file;
        final String type;
        Item(File file, String type) { this.file = file; this.type = type; }
        /**
         * True for any "video/" type, which covers "video/mp4" from prepare and whatever video
         * type the server reported in download.
         */
        boolean video() { return type.startsWith("video/"); }
        @Override public void close() { //noinspection ResultOfMethodCallIgnored
            file.delete(); }
    }

    /**
     * Accepts only content URIs. Videos must report "video/mp4" and are copied byte for byte up to
     * 32 MB; photos are decoded, downscaled, turned upright from EXIF and re-encoded as JPEG at
     * quality 86, so the stored file never holds the picked file's bytes.
     */
    static Item prepare(Context context, Uri uri, boolean video) throws Exception {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            throw new IOException("请从系统相册选择文件");
        String sourceType = context.getContentResolver().getType(uri);
        if (video && !"video/mp4".equalsIgnoreCase(sourceType))
            throw new IOException("请选择 MP4 视频");
        // Created before any reading so the outer catch can delete it on every failure path.
        File target = File.createTempFile("asset-", video ? ".mp4" : ".jpg", directory(context));
        try {
            if (video) {
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(target)) {
                    copy(in, out, 32 * MB);
                }
            } else {
                // The first pass reads only dimensions without allocating pixels, so unreadable or
                // huge images are rejected before memory is spent.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                // A failed bounds decode leaves non-positive sizes, and sides beyond 65536 are
                // refused outright.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                        bounds.outWidth > 65536 || bounds.outHeight > 65536)
                    throw new IOException("无法读取这张照片");
                // Doubles until the longest side divided by sample is at most 1600; for 4000x3000,
                // 4000/2 is 2000, still too big, and 4000/4 is 1000, so sample is 4 and the decode
                // is about 1000x750.
                int sample = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2;
                bounds.inJustDecodeBounds = false;
                bounds.inSampleSize = sample;
                Bitmap decoded;
                // The URI is opened again because the bounds pass consumed the earlier stream.
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    decoded = BitmapFactory.decodeStream(in, null, bounds);
                }
                if (decoded == null) throw new IOException("无法读取这张照片");
                try {
                    int orientation = ExifInterface.ORIENTATION_NORMAL;
                    // A third read of the URI serves only EXIF; a null stream or unreadable
                    // metadata leaves the orientation normal.
                    try (InputStream exifInput = context.getContentResolver().openInputStream(uri)) {
                        if (exifInput != null) {
                            orientation = new ExifInterface(exifInput).getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        }
                    } catch (IOException ignored) {
                        // Without readable EXIF the photo keeps its decoded orientation.
                    }
                    Matrix matrix = new Matrix();
                    // TRANSPOSE and TRANSVERSE rotate by 90 or -90 and then mirror horizontally;
                    // unlisted values keep the identity matrix and the bitmap unchanged.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                        case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                        case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            matrix.setRotate(90); matrix.postScale(-1, 1); break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                        default: break;
                    }
                    // A new bitmap is built only when the matrix transforms; filtering smooths the
                    // rotated or mirrored pixels.
                    Bitmap oriented = matrix.isIdentity() ? decoded : Bitmap.createBitmap(
                            decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    // The pre-transform bitmap is freed once replaced; when no transform ran it is
                    // the same object and stays alive for the compress step.
                    if (oriented != decoded) decoded.recycle();
                    decoded = oriented;
                    try (OutputStream out = new FileOutputStream(target)) {
                        if (!decoded.compress(Bitmap.CompressFormat.JPEG, 86, out))
                            throw new IOException("照片处理失败");
                    }
                } finally {
                    // Frees the final bitmap's pixels whether or not compression succeeded.
                    decoded.recycle();
                }
            }
            return new Item(target, video ? "video/mp4" : "image/jpeg");
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            throw e;
        }
    }

    /**
     * Uses the file's current length as the declared byte count and the item's type, capped at 32
     * MB.
     */
    static String upload(Api api, Item item, String kind) throws Exception {
        try (InputStream data = new FileInputStream(item.file)) {
            return upload(api, data, item.file.length(), item.type, kind, 32 * MB);
        }
    }

    /**
     * Encrypted chat payloads go up as kind "chat" with a generic binary type and a larger 55 MB
     * cap.
     */
    static String uploadEncryptedChat(Api api, byte[] ciphertext) throws Exception {
        try (InputStream data = new ByteArrayInputStream(ciphertext)) {
            return upload(api, data, ciphertext.length, "application/octet-stream",
                    "chat", 55 * MB);
        }
    }

    /**
     * Returns the confirmed object key after, in order, a local size check, a ticket request,
     * ticket validation, the PUT, a status check and a completion call.
     */
    private static String upload(Api api, InputStream data, long length, String type,
                                 String kind, int limit) throws Exception {
        // Checked before contacting the server, so empty or oversized input never obtains a
        // ticket.
        if (length <= 0 || length > limit) throw new IOException("所选文件过大或为空");
        JSONObject ticket = api.post("/v1/media/upload-ticket", new JSONObject()
                .put("kind", kind).put("contentType", type).put("byteCount", length));
        // The ticket must ask for PUT and echo the exact Content-Type that will be sent, otherwise
        // nothing is uploaded.
        if (!"PUT".equals(ticket.getString("method")) ||
                !type.equals(ticket.getJSONObject("headers").getString("Content-Type"))) {
            throw new IOException("上传授权无效，请重新选择");
        }
        String objectKey = ticket.getString("objectKey");
        try {
            HttpsURLConnection connection = open(ticket.getString("uploadUrl"));
            try {
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                // Declares the body length up front and streams without buffering it, so the
                // source must supply exactly length bytes for the request to complete.
                connection.setFixedLengthStreamingMode(length);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    copy(data, out, limit);
                }
                int status = connection.getResponseCode();
                // Any status outside 200 to 299 counts as a failed upload and triggers the cleanup
                // below.
                if (status < 200 || status >= 300) throw new IOException("上传失败，请重试");
            } finally { connection.disconnect(); }
            JSONObject complete = api.post("/v1/media/complete", new JSONObject()
                    .put("objectKey", objectKey));
            // The completion reply must name the same key that was uploaded.
            if (!objectKey.equals(complete.getString("objectKey")))
                throw new IOException("媒体确认失败");
            return objectKey;
        } catch (Exception e) {
            // Covers failures from the PUT and completion steps; errors while obtaining or reading
            // the ticket happen before a key is known and propagate without a delete request.
            try {
                api.delete("/v1/media", new JSONObject().put("objectKey", objectKey));
            } catch (Exception ignored) {
                // Cleanup is best effort.
            }
            throw e;
        }
    }

    /**
     * Accepts only HTTP 200 with a type beginning "application/octet-stream", so trailing
     * parameters pass. A declared length of 0 or above 55 MB is rejected, while an unknown length
     * (-1) falls through to the capped copy.
     */
    static byte[] downloadEncryptedChat(Api api, String objectKey) throws Exception {
        HttpsURLConnection connection = open(accessUrl(api, objectKey));
        try {
            if (connection.getResponseCode() != 200) throw new IOException("暂时无法读取加密附件");
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT)
                    .startsWith("application/octet-stream")) {
                throw new IOException("不支持的加密附件格式");
            }
            long declared = connection.getContentLengthLong();
            if (declared > 55 * MB || declared == 0) {
                throw new IOException("加密附件大小异常");
            }
            try (InputStream data = connection.getInputStream()) {
                // With a known length, exactly that many bytes fill a presized array; read may
                // return fewer than asked, so offset advances until full, and an early end of
                // stream throws EOFException.
                if (declared > 0) {
                    // The cast cannot overflow because declared was already bounded by 55 MB.
                    int length = (int) declared;
                    byte[] body = new byte[length];
                    int offset = 0;
                    while (offset < length) {
                        int read = data.read(body, offset, length - offset);
                        if (read < 0) {
                            throw new EOFException("加密附件未完整下载");
                        }
                        offset += read;
                    }
                    return body;
                }
                // For an unknown length the body grows in memory through copy, which still caps it
                // at 55 MB and rejects an empty body.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(data, body, 55 * MB);
                return body.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    static Item download(Context context, Api api, String objectKey, boolean video)
            throws Exception {
        return download(context, accessUrl(api, objectKey), video);
    }

    /**
     * Downloads a user's avatar, requesting its access URL under the signed-in
     * identity, and returns a small preview bitmap.
     */
    static Bitmap avatar(Context context, Api api, String userId, String objectKey)
            throws Exception {
        // The temporary file is deleted when the try block exits, so only the decoded preview,
        // whose longest side is at most 160 pixels, outlives the call.
        try (Item item = download(context, accessUrl(api, objectKey), false)) {
            return preview(item.file, 160);
        }
    }

    /** Requests an access URL for a single media key. */
    private static String accessUrl(Api api, String objectKey) throws Exception {
        // Sends a one-element key array and reads the URL stored under the same key in "urls"; a
        // missing entry throws a JSONException.
        JSONObject response = api.post("/v1/media/access-urls", new JSONObject()
                .put("objectKeys", new JSONArray().put(objectKey)));
        return response.getJSONObject("urls").getString(objectKey);
    }

    /**
     * The response type must start with "video/" or "image/" to match the requested kind; a
     * missing header becomes an empty string and fails. Videos are capped at 32 MB and images at
     * 20 MB, first against the declared length, where -1 for unknown passes, and again while
     * copying.
     */
    private static Item download(Context context, String url, boolean video)
            throws Exception {
        File target = File.createTempFile("asset-", video ? ".mp4" : ".img", directory(context));
        try {
            HttpsURLConnection connection = open(url);
            try {
                if (connection.getResponseCode() != 200) throw new IOException("暂时无法读取，请重试");
                String type = connection.getContentType() == null
                        ? "" : connection.getContentType().toLowerCase(Locale.ROOT);
                if (!type.startsWith(video ? "video/" : "image/"))
                    throw new IOException("不支持的媒体格式");
                int limit = video ? 32 * MB : 20 * MB;
                if (connection.getContentLengthLong() > limit) throw new IOException("此文件超过预览大小");
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(target)) {
                    copy(in, out, limit);
                }
                // The stored type is the lower-cased header value as sent, including any
                // parameters after the MIME type.
                return new Item(target, type);
            } finally { connection.disconnect(); }
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            throw e;
        }
    }

    /**
     * Posts body to path; on an Api.Failure whose status SignedMediaRoute.definitelyRejected
     * accepts, the uploaded object is deleted, and an empty objectKey means there is nothing to
     * delete. Other exception types propagate without cleanup.
     */
    static JSONObject attach(Api api, String path, JSONObject body, String objectKey)
            throws Exception {
        try {
            return api.post(path, body);
        } catch (Api.Failure e) {
            if (!objectKey.isEmpty() && SignedMediaRoute.definitelyRejected(e.status)) {
                try {
                    api.delete("/v1/media", new JSONObject().put("objectKey", objectKey));
                } catch (Exception ignored) {
                    // Cleanup is best effort.
                }
            }
            throw e;
        }
    }

    /**
     * Same two-pass sampling as prepare, against a target for the longest side: for 1000x750 with
     * target 160, sample doubles to 8, since 1000/8 is 125. No EXIF rotation is applied here.
     */
    static Bitmap preview(File file, int target) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        bounds.inJustDecodeBounds = false;
        if (bounds.outHeight <= 0 || bounds.outWidth <= 0) throw new IOException("无法显示照片");
        int sample = 1;
        while (Math.max(bounds.outHeight, bounds.outWidth) / sample > target) sample *= 2;
        bounds.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bitmap == null) throw new IOException("无法显示照片");
        return bitmap;
    }

    /**
     * Every media URL first passes through SignedMediaRoute.checked for the current environment;
     * the cast assumes that check yields an HTTPS URL.
     */
    private static HttpsURLConnection open(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                SignedMediaRoute.checked(url, Api.environment()).openConnection();
        // Connects within 12 seconds and waits up to 35 seconds between reads, with response
        // caching off.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(35000);
        connection.setUseCaches(false);
        // Redirects are not followed, so requests stay on the checked URL.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static File directory(Context ctx) throws IOException {
        File directory = new File(ctx.getCacheDir(), "island-media");
        // The second isDirectory check covers mkdirs failing because the directory appeared
        // between the first check and the call.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
            throw new IOException("手机存储空间不足");
        return directory;
    }

    /**
     * Counts bytes before writing, so the chunk that would cross the limit is never written. A
     * null stream, which a content resolver can return, is refused, and the check after the loop
     * rejects an empty source even though it is under the limit.
     */
    private static void copy(InputStream in, OutputStream out, int limit) throws IOException {
        if (in == null) throw new IOException("无法打开文件");
        byte[] buffer = new byte[32768];
        int total = 0, read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > limit) throw new IOException("所选文件过大");
            out.write(buffer, 0, read);
        }
        if (total == 0) throw new IOException("文件为空");
    }
}
