package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pro.lorvemex.user.MainActivity;
import standin.StandInServer;

/**
 * Stand-in for the phone's screen and fingers: runs MainActivity in Robolectric and lets a person
 * (through {@link Phone}) or a test read the texts, tap, type, go back and take screenshots.
 */
public final class Screen {
    private static boolean prepared;
    private ActivityController<MainActivity> controller;
    private int toasts;

    /**
     * What the phone's own system gives every app before it starts: the key store, Android's own
     * HTTP stack, and a network that reaches the stand-in server.
     */
    public static synchronized void prepareDevice() {
        if (!prepared) {
            Security.addProvider(new AndroidKeyStoreProvider());
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler()
                        : "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
            } catch (Error alreadySet) {
                // Another sandbox of this JVM installed them already.
            }
            javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(
                    com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
            prepared = true;
        }
        try {
            StandInServer.ensureRunning();
        } catch (Exception error) {
            throw new IllegalStateException("无法启动替身服务器", error);
        }
    }

    /** Starts the app as the launcher does. */
    public Screen open() {
        prepareDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        settle();
        return this;
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Closes the app; its data stays, as on a phone. */
    public void close() {
        if (controller == null) return;
        controller.pause().stop().destroy();
        controller = null;
    }

    public Screen reopen() {
        close();
        return open();
    }

    /** Lets posted work, background requests and timers run until the screen stops changing (10 s at most). */
    public void settle() {
        long deadline = System.currentTimeMillis() + 10_000, stableSince = System.currentTimeMillis();
        String last = null;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String now = String.join("\n", texts()) + ShadowToast.shownToastCount();
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 700) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Waits the given real time while the app runs. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        settle();
    }

    /** The top window: a showing dialog, else the activity. */
    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) return dialog.getWindow().getDecorView();
        Activity activity = controller.get();
        return activity.getWindow().getDecorView();
    }

    /** The visible texts of the top window in layout order; a field shows as [hint: text]. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(top(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.add("[" + edit.getHint() + ": " + edit.getText() + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** New toasts since the last call. */
    public String toast() {
        if (ShadowToast.shownToastCount() == toasts) return null;
        toasts = ShadowToast.shownToastCount();
        return ShadowToast.getTextOfLatestToast();
    }

    public boolean shows(String text) {
        for (String line : texts()) if (line.contains(text)) return true;
        return false;
    }

    /** Taps the first view whose text or description is {@code text} (else contains it). */
    public void tap(String text) {
        View view = find(top(), text, true);
        if (view == null) view = find(top(), text, false);
        if (view == null) throw new IllegalArgumentException("没有找到：" + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Types into the field whose hint is or contains {@code hint}. */
    public void type(String hint, String value) {
        EditText field = field(top(), hint);
        if (field == null) throw new IllegalArgumentException("没有找到输入框：" + hint);
        field.requestFocus();
        field.setText(value);
        settle();
    }

    public void back() {
        controller.get().onBackPressed();
        settle();
    }

    /** Saves what the screen shows as a PNG. */
    public void screenshot(String path) throws IOException {
        View root = top();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence seen = view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText() : null;
        CharSequence described = view.getContentDescription();
        if (matches(seen, text, exact) || matches(described, text, exact)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean matches(CharSequence value, String text, boolean exact) {
        return value != null && (exact ? value.toString().equals(text) : value.toString().contains(text));
    }

    private static EditText field(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && ((EditText) view).getHint() != null
                && ((EditText) view).getHint().toString().contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
