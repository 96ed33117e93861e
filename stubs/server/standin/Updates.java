// Stands in for the app's download site (updates.example): the release manifest /android/release.json and
// the APK it names, from the signed builds in target/stand-in/apk/ (app-<versionName>-build<versionCode>.apk).
package standin;

import static standin.StandInServer.json;
import static standin.StandInServer.route;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.json.JSONObject;

import standin.StandInServer.Reply;

final class Updates {
    /// The app's application id, which every published release names.
    private static final String PACKAGE = "com.maoyugou.app";
    private static final String DOWNLOADS = "/downloads/";
    private static final Pattern BUILD = Pattern.compile("app-([0-9]+(?:\\.[0-9]+){1,3})-build([1-9][0-9]*)(-[a-z-]+)?\\.apk");
    /// Ways a release can be broken: the manifest lies about size or hash, or the APK has another signer or package.
    private static final Set<String> BROKEN = Set.of("wrong-size", "wrong-hash", "other-signer", "other-package");

    /// The published manifest and the bytes behind its url; null before anything is published.
    private static JSONObject release;
    private static byte[] apk;

    private Updates() {
    }

    static void register() {
        // The site starts with the build the phone has installed.
        Path current = build(11, "");
        if (current != null) publish(current, "");
        route("GET", "/android/release.json", call -> {
            if (release == null) throw new Reply(404, "not_found");
            return release;
        });
        route("POST", "/_operator/release", call -> {
            String broken = call.query("broken");
            if (!broken.isEmpty() && !BROKEN.contains(broken)) throw new Reply(400, "invalid_broken");
            Path file;
            try {
                file = build(Long.parseLong(call.query("code")),
                        broken.startsWith("other-") ? "-" + broken : "");
            } catch (NumberFormatException bad) {
                throw new Reply(400, "invalid_code");
            }
            if (file == null) throw new Reply(404, "not_found");
            publish(file, broken);
            return release;
        });
        StandInServer.raw(DOWNLOADS, Updates::download);
    }

    /// The built APK of this version code (and variant), or null.
    private static Path build(long code, String variant) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(StandInServer.dataDir().resolve("apk"))) {
            for (Path file : files) {
                Matcher name = BUILD.matcher(file.getFileName().toString());
                if (name.matches() && name.group(2).equals(String.valueOf(code))
                        && variant.equals(name.group(3) == null ? "" : name.group(3))) return file;
            }
        } catch (Exception missing) {
            return null;
        }
        return null;
    }

    private static void publish(Path file, String broken) {
        Matcher name = BUILD.matcher(file.getFileName().toString());
        if (!name.matches()) throw new IllegalArgumentException(file.toString());
        try {
            byte[] bytes = Files.readAllBytes(file);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            if ("wrong-hash".equals(broken)) digest[0] ^= 1;
            apk = bytes;
            release = json("packageName", PACKAGE, "versionCode", Long.parseLong(name.group(2)),
                    "versionName", name.group(1), "size", bytes.length + ("wrong-size".equals(broken) ? 1 : 0),
                    "sha256", HexFormat.of().formatHex(digest),
                    "url", "https://updates.example" + DOWNLOADS + "app-android-production-" + name.group(1)
                            + "-build" + name.group(2) + ".apk");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /// GET of the published APK by its url; anything else is not found.
    private static void download(Request request, Response response, Callback callback) {
        byte[] answer = null;
        synchronized (StandInServer.STATE) {
            if (release != null && "GET".equals(request.getMethod())
                    && release.optString("url").endsWith(request.getHttpURI().getPath())) answer = apk;
        }
        String type = "application/vnd.android.package-archive";
        if (answer == null) {
            answer = StandInServer.error("not_found").toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        response.setStatus(type.startsWith("application/json") ? 404 : 200);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
        response.getHeaders().put(HttpHeader.CONTENT_LENGTH, answer.length);
        response.write(true, ByteBuffer.wrap(answer), callback);
    }
}
