package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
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
    private final Device device = new Device();
    /** The SurfaceViews that have their surface already. */
    private final Set<SurfaceView> surfaced = Collections.newSetFromMap(new WeakHashMap<>());
    private int toasts;

    /**
     * What the phone's own system gives every app before it starts: the key store, Android's own
     * HTTP stack, and a network that reaches the stand-in server.
     */
    public static synchronized void prepareDevice() {
        if (!prepared) {
            Security.addProvider(new AndroidKeyStoreProvider());
            try {
                URLStreamHandler https = new com.android.okhttp.HttpsHandler();
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        // A system property, as the factory serves every sandbox of this JVM.
                        if (Boolean.getBoolean("phone.offline"))
                            throw new UnknownHostException("Unable to resolve host \"" + url.getHost() + "\": No address associated with hostname");
                        return new URL(null, url.toString(), https).openConnection();
                    }
                } : "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
            } catch (Error alreadySet) {
                // Another sandbox of this JVM installed them already.
            }
            javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(
                    com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
            prepared = true;
        }
        System.setProperty("phone.offline", "false");
        try {
            StandInServer.ensureRunning();
        } catch (Exception error) {
            throw new IllegalStateException("无法启动替身服务器", error);
        }
    }

    /** Starts the app as the launcher does. */
    public Screen open() {
        prepareDevice();
        Device.boot();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        settle();
        return this;
    }

    /** Hands the app an intent as the system does: a new intent to the open app, or a start with it. */
    public void deliver(Intent intent) {
        if (controller == null) {
            prepareDevice();
            Device.boot();
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            controller.windowFocusChanged(true);
        } else {
            controller.newIntent(intent);
            foreground();
        }
        settle();
    }

    /**
     * Answers the permission request of the activity in front as the system's dialog does: allowed
     * or refused. After a first refusal the app may explain why it asks; after a second, it may not.
     */
    public void permissions(boolean grant) {
        Activity asking = device.front(controller.get());
        ShadowActivity shadow = shadowOf(asking);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()))
            throw new IllegalStateException("没有待处理的权限请求");
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (grant) shadowOf(asking.getApplication()).grantPermissions(names);
        else {
            shadowOf(asking.getApplication()).denyPermissions(names);
            for (String name : names)
                shadowOf(asking.getPackageManager()).setShouldShowRequestPermissionRationale(name,
                        !asking.shouldShowRequestPermissionRationale(name));
        }
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grant ? 0 : -1);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle();
    }

    /** The device's last known fix, fresh now, as its location service reports it. */
    public void location(double latitude, double longitude) {
        LocationManager manager = controller.get().getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The phone's network: off, the app's HTTPS requests fail as on a phone without a connection. */
    public void network(boolean on) {
        System.setProperty("phone.offline", String.valueOf(!on));
    }

    /** The home key: the app goes to the background and stays alive. */
    public void background() {
        if (!controller.get().hasWindowFocus()) return;
        controller.windowFocusChanged(false);
        controller.pause().stop();
        settle();
    }

    /** Brings the app back from the background. */
    public void foreground() {
        if (controller.get().hasWindowFocus()) return;
        controller.restart().resume();
        controller.windowFocusChanged(true);
        settle();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Closes the app; its data stays, as on a phone. */
    public void close() {
        if (controller == null) return;
        device.close();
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
            device.follow(controller.get());
            surfaces();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String now = String.join("\n", texts()) + ShadowToast.shownToastCount();
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 700 && !requesting()) {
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

    /** Whether a background task that MainActivity.runApi started is still running (a request in flight). */
    private static boolean requesting() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("pro.lorvemex.user.MainActivity") && frame.getMethodName().startsWith("lambda$runApi"))
                    return true;
        return false;
    }

    /** Points the phone's camera at the picture in that file, or at nothing (null), and lets the app look. */
    public void camera(String path) {
        Device.Lens.pointAt(path);
        settle();
    }

    /** Lets the app run for the next 50 ms of its clock (the phone calls it between commands). */
    public void tick() {
        if (controller != null) device.follow(controller.get());
        surfaces();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Gives each newly shown SurfaceView its surface, once, as the phone's display does when the view is on screen. */
    private void surfaces() {
        if (controller == null) return;
        for (SurfaceView view : widgets(top(), SurfaceView.class, new ArrayList<>())) {
            if (!view.isAttachedToWindow() || !surfaced.add(view)) continue;
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    /** What the app handed on to other apps since the last call, one line each. */
    public List<String> handedOn() {
        return device.handedOn();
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
        // The last shown dialog still showing: closing one (e.g. a colour dialog) uncovers the sheet below it.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog.getWindow() != null) return dialog.getWindow().getDecorView();
        }
        Activity activity = device.front(controller.get());
        return activity.getWindow().getDecorView();
    }

    /** The visible texts of the top window in layout order; a field shows as [hint: text] and its error after a ！. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(top(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.add("[" + edit.getHint() + ": " + edit.getText() + "]" + (edit.getError() == null ? "" : " ！" + edit.getError()));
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
        // A finger on a disabled button does nothing.
        if (!tappable(view).isEnabled()) throw new IllegalStateException("「" + text + "」不可用，点击没有反应");
        tappable(view).performClick();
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

    /** The back key; false when it closed the app (back on a tab's root page finishes it). */
    public boolean back() {
        device.front(controller.get()).onBackPressed();
        if (controller.get().isFinishing()) {
            close();
            return false;
        }
        settle();
        return true;
    }

    /** Answers the app's open file picker (ACTION_OPEN_DOCUMENT) with the file at {@code path}, as the device's picker does. */
    public void pick(String path) {
        Activity asking = device.front(controller.get());
        ShadowActivity.IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction()))
            throw new IllegalStateException("没有打开的文件选择器");
        File file = new File(path);
        if (!file.isFile()) throw new IllegalArgumentException("没有这个文件：" + path);
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // Robolectric's ParcelFileDescriptor cannot close on Java 17 without opening java.io, so the bytes come as a stream.
        shadowOf(asking.getContentResolver()).registerInputStreamSupplier(Documents.uri(file), () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException gone) {
                throw new UncheckedIOException(gone);
            }
        });
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Documents.uri(file)));
        settle();
    }

    /** Turns the open date picker to that day (month 1-12) and confirms it, as a finger on its wheels does. */
    public void date(int year, int month, int day) {
        DatePickerDialog picker = showing(DatePickerDialog.class);
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Turns the open time picker to hour:minute and confirms it. */
    public void time(int hour, int minute) {
        TimePickerDialog picker = showing(TimePickerDialog.class);
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Gives the rating bar described as {@code name} that many stars. */
    public void rate(String name, int stars) {
        for (RatingBar bar : widgets(top(), RatingBar.class, new ArrayList<>()))
            if (name.equals(String.valueOf(bar.getContentDescription()))) {
                bar.setRating(stars);
                settle();
                return;
            }
        throw new IllegalArgumentException("没有找到评分：" + name);
    }

    /** Chooses {@code item} in the first drop-down list that offers it. */
    public void choose(String item) {
        for (Spinner list : widgets(top(), Spinner.class, new ArrayList<>()))
            for (int i = 0; i < list.getCount(); i++)
                if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.setSelection(i);
                    settle();
                    return;
                }
        throw new IllegalArgumentException("没有找到选项：" + item);
    }

    private static <T extends Dialog> T showing(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!type.isInstance(dialog) || !dialog.isShowing()) throw new IllegalStateException("没有打开的选择框");
        return type.cast(dialog);
    }

    private static <T extends View> List<T> widgets(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) widgets(group.getChildAt(i), type, out);
        }
        return out;
    }

    /** Moves the slider described as {@code name} to {@code value}, as a finger dragging it does. */
    public void slide(String name, int value) {
        for (SeekBar bar : widgets(top(), SeekBar.class, new ArrayList<>()))
            if (name.equals(String.valueOf(bar.getContentDescription()))) {
                bar.setProgress(value);
                settle();
                return;
            }
        throw new IllegalArgumentException("没有找到滑块：" + name);
    }

    /** The error that the field whose hint contains {@code hint} shows, or null. */
    public String error(String hint) {
        EditText field = field(top(), hint);
        if (field == null) throw new IllegalArgumentException("没有找到输入框：" + hint);
        return field.getError() == null ? null : field.getError().toString();
    }

    /** Taps the entry {@code text} of the open dialog's list (e.g. the "···" menu of a post). */
    public void item(String text) {
        for (ListView list : widgets(top(), ListView.class, new ArrayList<>()))
            for (int i = 0; i < list.getCount(); i++)
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                    settle();
                    return;
                }
        throw new IllegalArgumentException("没有找到选项：" + text);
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

    /** The view itself, or the nearest ancestor that takes a tap. */
    private static View tappable(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        return view;
    }

    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence seen = view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText() : null;
        CharSequence described = view.getContentDescription();
        // A text that nothing under the finger answers (a heading) is passed over for one that does.
        if ((matches(seen, text, exact) || matches(described, text, exact)) && tappable(view).isClickable()) return view;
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
