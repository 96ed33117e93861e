/*
 * Builds a dialog that moves encrypted chat keys between two phones signed in to one account. On
 * the old phone it asks the chat for a transfer code and shows it, with a copy button, until its
 * lifetime runs out. On the new phone it restores keys from a pasted code. The shown field ties
 * everything together: show() opens at most one dialog, and run() drops results for a dialog that
 * was dismissed or replaced. Every task runs on the worker as the user read when the dialog
 * opened, and reports success or a message back on the UI thread.
 */
package pro.lorvemex.user;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class ChatKeyTransferDialog {

    private static final long CODE_LIFETIME_MS = 10 * 60_000L;

    private final MainActivity activity;
    private final DirectChat chat;
    private final Executor worker;
    private final Runnable refreshChat;
    /**
     * Volatile because run() reads it on the worker thread.
     */
    private volatile AlertDialog shown;

    ChatKeyTransferDialog(
            MainActivity activity,
            DirectChat chat,
            Executor worker,
            Runnable refreshChat) {
        this.activity = activity;
        this.chat = chat;
        this.worker = worker;
        this.refreshChat = refreshChat;
    }

    void close() {
        // shown is cleared before dismiss, so the dismiss listener leaves it alone and pending
        // run() results for this dialog are dropped.
        AlertDialog current = shown;
        shown = null;
        if (current != null) {
            current.dismiss();
        }
    }

    void show() {
        if (shown != null || !activity.foreground || !activity.authenticatedPage()) {
            return;
        }
        // The user id is fixed when the dialog opens; both tasks run as this user through chat.as.
        final String currentUser;
        try {
            currentUser = activity.api.currentUserId();
        } catch (Api.Failure ignored) {
            activity.expired();
            return;
        } catch (IOException ignored) {
            activity.toast("暂时无法读取登录状态，请重试");
            return;
        }

        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(activity.dp(22), activity.dp(8), activity.dp(22), activity.dp(12));
        // A focusable container takes focus at the end of show(), and together with
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN this keeps the keyboard closed on open.
        content.setFocusableInTouchMode(true);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);

        content.addView(activity.label("两部手机请登录同一个账号。恢复后可继续收发加密消息，已有聊天记录留在原手机。", 15));
        content.addView(activity.label("原手机", 18));
        content.addView(activity.label("生成换机码后，仅在你自己的新手机粘贴。换机码 10 分钟内有效。", 14));
        // These click actions are replaced by the listeners set further down, once the dialog and
        // the helper runnables exist.
        Button create = activity.button("生成换机码", () -> {});
        TextView code = activity.label("", 15);
        Button copy = activity.button("复制换机码", () -> copy(code));
        code.setVisibility(View.GONE);
        copy.setVisibility(View.GONE);
        content.addView(create);
        content.addView(code);
        content.addView(copy);

        content.addView(activity.label("新手机", 18));
        EditText input = activity.input("粘贴原手机的换机码");
        input.setSingleLine(true);
        // A visible-password variation without suggestions or personalized learning asks the
        // keyboard not to suggest or remember the code; autofill and saved view state are turned
        // off for the same reason.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setSaveEnabled(false);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(90) });
        content.addView(input);
        Button restore = activity.button("恢复加密聊天", () -> {});
        content.addView(restore);

        TextView status = activity.label("", 14);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("聊天换机")
                .setView(scroll)
                .setNegativeButton("关闭", null)
                .create();
        // FLAG_SECURE blocks screenshots and screen recording of the code.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Re-enables create only when restore is enabled, so an expiring code does not unlock the
        // button while a task is still running.
        Runnable clearCode = () -> {
            code.setText("");
            code.setVisibility(View.GONE);
            copy.setVisibility(View.GONE);
            create.setEnabled(restore.isEnabled());
        };
        dialog.setOnDismissListener(ignored -> {
            // The dismiss listener resets shown only when it still points to this dialog, then
            // cancels the pending expiry and wipes the code and the input.
            if (shown == dialog) {
                shown = null;
            }
            code.removeCallbacks(clearCode);
            code.setText("");
            input.getText().clear();
        });
        Runnable idle = () -> {
            // Generate stays disabled while a code is on screen, so only one code is shown until
            // it expires.
            create.setEnabled(code.length() == 0);
            restore.setEnabled(true);
            input.setEnabled(true);
        };
        Runnable busy = () -> {
            create.setEnabled(false);
            restore.setEnabled(false);
            input.setEnabled(false);
        };
        create.setOnClickListener(view -> {
            // The time is taken before the request so that network time counts against the
            // lifetime; for example, a 3-second request leaves a delay of 597,000 ms.
            long startedAt = SystemClock.elapsedRealtime();
            busy.run();
            status.setText("正在生成换机码…");
            run(dialog, currentUser, chat::createKeyTransfer, value -> {
                code.setText(value);
                code.setVisibility(View.VISIBLE);
                copy.setVisibility(View.VISIBLE);
                // Hide the code once its lifetime, counted from the request, has passed.
                code.postDelayed(clearCode, Math.max(0, CODE_LIFETIME_MS - (SystemClock.elapsedRealtime() - startedAt)));
                status.setText("");
            }, status, idle);
        });
        restore.setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            if (value.isEmpty()) {
                input.setError("请粘贴原手机的换机码");
                return;
            }
            InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            busy.run();
            status.setText("正在恢复加密聊天…");
            // transferDeleted picks the message: when it is false, the extra sentence says the
            // code stays valid until its lifetime ends.
            run(dialog, currentUser, () -> chat.restoreKeyTransfer(value), transferDeleted -> {
                input.getText().clear();
                status.setText(transferDeleted
                        ? "加密聊天已恢复。退出原手机账号后，请在这部手机继续收发消息。"
                        : "加密聊天已恢复。退出原手机账号后，请在这部手机继续收发消息。 本次换机码会在有效期结束后失效。");
                refreshChat.run();
            }, status, idle);
        });
        shown = dialog;
        dialog.show();
        content.requestFocus();
    }

    /**
     * If the dialog is no longer shown when the worker starts, the task is skipped. Success runs
     * first and then idle, but only if the same dialog is still shown and the activity is in the
     * foreground; otherwise the controls are left as they are.
     */
    private <T> void run(
            AlertDialog dialog,
            String currentUser,
            Callable<T> task,
            Consumer<T> success,
            TextView status,
            Runnable idle) {
        worker.execute(() -> {
            if (shown != dialog) {
                return;
            }
            try {
                T result = chat.as(currentUser, task);
                activity.runOnUiThread(() -> {
                    if (shown == dialog && activity.foreground) {
                        success.accept(result);
                        idle.run();
                    }
                });
            } catch (Exception exception) {
                activity.runOnUiThread(() -> {
                    if (shown != dialog || !activity.foreground) {
                        return;
                    }
                    // A 401 counts as an expired login only when the API also has no session left;
                    // a 401 with a live session falls through to the message.
                    if (exception instanceof Api.Failure
                            && ((Api.Failure) exception).status == 401
                            && !activity.api.hasSession()) {
                        activity.expired();
                        return;
                    }
                    // Show the server's message only when it is written in Chinese.
                    String message = exception.getMessage();
                    status.setText(message == null || !message.matches(".*[\\p{IsHan}].*")
                            ? "聊天换机暂未完成，请稍后重试"
                            : message);
                    idle.run();
                });
            }
        });
    }

    /**
     * Does nothing while no code is shown. Flagging the clip with EXTRA_IS_SENSITIVE lets the
     * system hide the code in its clipboard preview.
     */
    private void copy(TextView code) {
        if (code.length() == 0) {
            return;
        }
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            activity.toast("暂时无法复制，请重试");
            return;
        }
        ClipData clip = ClipData.newPlainText("聊天换机码", code.getText());
        PersistableBundle privacy = new PersistableBundle();
        privacy.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(privacy);
        clipboard.setPrimaryClip(clip);
        activity.toast("已复制换机码");
    }
}
