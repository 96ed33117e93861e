/*
 * Checks for a newer release, downloads and verifies it, and hands the file to the system
 * installer. Background work runs on ManagedUpdate.IO, and work holds the CancellationSignal of
 * the single running job. Results come back through deliver, which drops them once that signal has
 * been replaced or the activity is gone. installing holds the candidate file name from the
 * installer launch until onActivityResult, and it survives recreation. release keeps the last
 * release found by check for confirmSource and download.
 */
package pro.lorvemex.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

public final class AppUpdateActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the installer result apart from a return
     * from the install-permission settings.
     */
    private static final int INSTALL = 7302;
    private static final int ALLOW_INSTALL = 7301;

    static void open(Context context) {
        context.startActivity(new Intent(context, AppUpdateActivity.class));
    }

    private ManagedUpdate store;
    private LegacyApkCleanup legacy;
    private TextView status;
    private Button action;
    private ManagedUpdate.Release release;
    /**
     * Name of the APK handed to the installer. It stays non-null until the installer's result
     * arrives and is restored from the saved bundle.
     */
    private String installing;
    /**
     * Signal of the running check or download, or null when idle. deliver compares it by identity
     * to discard stale results.
     */
    private CancellationSignal work;

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so that the window uses it.
        CreamTheme.Palette palette = CreamTheme.load(this);
        setTheme(palette.themeStyle);
        super.onCreate(bundle);
        ManagedUpdate.onAppOpen(this);
        store = new ManagedUpdate(this);
        legacy = new LegacyApkCleanup(this);
        // After recreation while the installer was open, the pending name comes back, so no new
        // check starts and the result can still clean up.
        installing = bundle == null ? null : bundle.getString("installing");
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(palette.background);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // Padding the scroll view by the system window insets keeps the content clear of the
        // system bars.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            scroll.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        scroll.addView(layout);
        setContentView(scroll);

        button(layout, "返回", this::finish);
        TextView title = new TextView(this);
        title.setText("应用更新");
        title.setTextSize(24);
        title.setTextColor(palette.text);
        layout.addView(title);
        TextView version = new TextView(this);
        version.setText("当前版本 " + BuildConfig.VERSION_NAME + "（" + BuildConfig.VERSION_CODE + "）");
        version.setTextColor(palette.muted);
        version.setPadding(0, padding, 0, padding);
        layout.addView(version);
        status = new TextView(this);
        status.setTextColor(palette.text);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(status);
        action = button(layout, "检查更新", this::check);
        button(layout, "清理旧安装包", legacy::chooseFiles);

        // A fresh open checks right away, while a recreated screen that is waiting on the
        // installer only says it is waiting.
        if (installing == null) {
            check();
        } else {
            showCheck("等待系统安装结果");
        }
    }

    private Button button(LinearLayout layout, String label, Runnable handler) {
        Button result = new Button(this);
        result.setAllCaps(false);
        result.setText(label);
        result.setOnClickListener(view -> handler.run());
        layout.addView(result);
        return result;
    }

    private void showCheck(String text) {
        status.setText(text);
        action.setText("检查更新");
        // The button is disabled while an install result is pending, since check would return
        // early anyway.
        action.setEnabled(installing == null);
        action.setOnClickListener(view -> check());
    }

    private void check() {
        // Only one job runs at a time, and none runs while the installer's answer is pending.
        if (work != null || installing != null) {
            return;
        }
        CancellationSignal signal = new CancellationSignal();
        work = signal;
        status.setText("正在检查官网版本…");
        action.setEnabled(false);
        ManagedUpdate.IO.execute(() -> {
            try {
                ManagedUpdate.Release found = store.check(signal);
                deliver(signal, () -> {
                    release = found;
                    // A release whose code is not above the built code counts as current. For
                    // example, a release coded 11 against VERSION_CODE 11 shows the up-to-date
                    // message.
                    if (found.code <= BuildConfig.VERSION_CODE) {
                        showCheck("已是最新版本");
                    } else {
                        status.setText("发现新版本 " + found.name + "（" + found.code + "）");
                        action.setText("下载并安装");
                        action.setEnabled(true);
                        action.setOnClickListener(view -> confirmSource());
                    }
                });
            } catch (Exception failure) {
                // Any failure, including a cancel, ends in the same retry message.
                deliver(signal, () -> showCheck("未能检查更新，请稍后重试。"));
            }
        });
    }

    private void confirmSource() {
        // Without permission to request installs, the user is sent to this app's unknown-sources
        // settings, and the return arrives under ALLOW_INSTALL.
        if (getPackageManager().canRequestPackageInstalls()) {
            download();
            return;
        }
        new AlertDialog.Builder(this).setTitle("允许安装官网更新")
                .setMessage("请在系统设置中允许猫屿狗安装此来源的应用，然后返回继续。")
                .setNegativeButton("取消", null).setPositiveButton("打开设置", (dialog, choice) -> {
                    try {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())), ALLOW_INSTALL);
                    } catch (ActivityNotFoundException missing) {
                        showCheck("此设备无法打开系统安装设置");
                    }
                }).show();
    }

    private void download() {
        ManagedUpdate.Release available = release;
        if (available == null || work != null || installing != null) {
            return;
        }
        CancellationSignal signal = new CancellationSignal();
        work = signal;
        status.setText("正在下载并校验 " + available.name + "…");
        // The button stays enabled so it can act as cancel. Cancelling only signals the worker and
        // disables the button, and the outcome arrives later.
        action.setEnabled(true);
        action.setText("取消下载");
        action.setOnClickListener(view -> {
            signal.cancel();
            action.setEnabled(false);
        });
        ManagedUpdate.IO.execute(() -> {
                 try {
                     File apk = store.download(available, signal);
                     runOnUiThread(() -> {
                         // If the file finished downloading after a cancel, or after the screen
                         // closed, it is removed in the background. The UI is reset only while the
                         // activity is still alive.
                         if (isFinishing() || isDestroyed() || signal.isCanceled()) {
                             ManagedUpdate.IO.execute(() -> removeCandidate(apk.getName()));
                             if (!isFinishing() && !isDestroyed()) { work = null; showCheck("已取消下载"); }
                             return;
                         }
                         work = null;
                         try {
                             Uri uri = FileProvider.getUriForFile(this,
                                     getPackageName() + ".updates", apk);
                             // The FileProvider URI plus the read grant let the installer open the
                             // private file, and EXTRA_RETURN_RESULT makes it report back to
                             // onActivityResult.
                             Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri)
                                     .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                     .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                             // Setting the URI as ClipData as well makes the read-grant flag apply
                             // to it.
                             intent.setClipData(ClipData.newRawUri("APK", uri));
                             // installing is set before the launch so that a recreation during the
                             // install restores it.
                             installing = apk.getName();
                             showCheck("请在系统页面确认安装");
                             startActivityForResult(intent, INSTALL);
                         } catch (RuntimeException launch) {
                             installing = null;
                             ManagedUpdate.IO.execute(() -> removeCandidate(apk.getName()));
                             showCheck("系统无法打开安装包，请检查安装权限。");
                         }
                     });
                 } catch (Exception failure) {
                     // Tells a user cancel apart from a download or verification failure.
                     deliver(signal, () -> showCheck(signal.isCanceled() ? "已取消下载"
                             : "更新未完成，已保留原版本。请检查网络、存储空间后重试。"));
                 }
        });
    }

    /**
     * Cleanup is best effort, and its failures never reach the UI.
     */
    private void removeCandidate(String name) {
        try {
            store.finishInstall(name);
        } catch (Exception ignored) {
        }
    }

    private void deliver(CancellationSignal signal, Runnable task) {
        runOnUiThread(() -> {
            // The task runs only while this signal is still the current job and the activity is
            // alive, otherwise the result is dropped. work is cleared first so the task can start
            // new work.
            if (!isFinishing() && !isDestroyed() && work == signal) {
                work = null;
                task.run();
            }
        });
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Results claimed by the old-package cleanup are not handled here.
        if (legacy != null && legacy.onActivityResult(code, result, data)) {
            return;
        }
        if (code == ALLOW_INSTALL) {
            // The download resumes only if permission was granted and a release is still known,
            // otherwise a fresh check runs.
            if (getPackageManager().canRequestPackageInstalls() && release != null) {
                download();
            } else {
                check();
            }
            return;
        }
        if (code == INSTALL) {
            // The pending name is captured and cleared before branching so that showCheck
            // re-enables the button.
            String candidate = installing;
            installing = null;
            if (result == RESULT_OK) {
                ManagedUpdate.IO.execute(() -> {
                    try {
                        // After a successful install, the store's recovery step runs in the
                        // background and its errors are ignored.
                        store.recover(false);
                    } catch (Exception ignored) {
                    }
                });
                showCheck("系统已完成安装");
            } else {
                // On cancel or failure the downloaded candidate is removed, and the installed
                // version is left as it is.
                ManagedUpdate.IO.execute(() -> removeCandidate(candidate));
                showCheck("安装未完成，原版本仍可使用。");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("installing", installing);
    }

    @Override
    protected void onDestroy() {
        // Cancelling lets a running check or download stop early, and deliver would drop its
        // result anyway.
        if (work != null) {
            work.cancel();
        }
        if (legacy != null) {
            legacy.close();
        }
        super.onDestroy();
    }
}
