/*
 * Reads the version code and name either from the installed app or from an APK file on disk.
 * inspect returns an identity only after checking that the archive's package name matches this app
 * and that its signer set equals the installed app's signer set. Both lookups request signing data
 * with the same API-level flags, so the two signer sets can be compared directly.
 */
package pro.lorvemex.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class ApkIdentity {
    final long versionCode;
    final String versionName;

    private ApkIdentity(PackageInfo info) {
        // From API 28 the long version code includes the major part, while older releases expose
        // only the int field.
        versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        versionName = info.versionName;
    }

    static ApkIdentity installed(Context context) throws IOException {
        return new ApkIdentity(installedInfo(context));
    }

    static ApkIdentity inspect(Context context, File file) throws IOException {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags());
        // A null PackageInfo means the archive could not be parsed as a package.
        if (info == null || !context.getPackageName().equals(info.packageName)) {
            throw new IOException("安装包不属于本应用");
        }
        Set<Signature> installed = signers(installedInfo(context));
        // An empty installed set is rejected so that two unreadable signer lists never count as a
        // match. The sets must be equal, so a signer that is added or missing also fails.
        if (installed.isEmpty() || !installed.equals(signers(info))) {
            throw new IOException("安装包签名与当前应用不一致");
        }
        return new ApkIdentity(info);
    }

    private static int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    private static PackageInfo installedInfo(Context context) throws IOException {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("无法读取当前版本", e);
        }
    }

    private static Set<Signature> signers(PackageInfo info) {
        Signature[] values;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getApkContentsSigners gives the current signers rather than the rotation history.
            values = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            values = info.signatures;
        }
        if (values == null) {
            return Collections.emptySet();
        }
        // Comparing as a set ignores the order of signers and any duplicates.
        return new HashSet<>(Arrays.asList(values));
    }
}
