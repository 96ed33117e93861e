package pro.lorvemex.user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory;

import common.PushEnvironment;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's side of the push channel: opens it, binds this device to the signed-in user, turns
 * pushes into notifications, and keeps the last notification tap for the main screen.
 */
final class UserPush implements AgooFactory.MessageListener {
    private static final String TAG = "UserPush";
    private static final String CHANNEL = "user-notifications";
    /** Extras of a notification tap that MainActivity hands to {@link #recordTap(Intent)}. */
    static final String RECIPIENT = "pushRecipient", NOTIFICATION = "pushNotificationId";

    /** The latest tap, until the session of its recipient consumes it. */
    final NotificationOpen opens = new NotificationOpen(System::currentTimeMillis);
    private final UserApplication application;
    private final Api api;
    /** One thread: channel set-up, binding and unbinding run in order, off the main thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The channel's device id, the installation the server pushes to; empty until the channel opens. */
    private volatile String installationId = "";
    /** The account this device is bound to; empty while nobody is. */
    private volatile String boundUser = "";

    UserPush(UserApplication application) {
        this.application = application;
        api = new Api(application);
    }

    /** Sets the SDK up from the app's keys and opens the channel off the main thread. */
    void restoreSdk() {
        PushEnvironment.setContext(application);
        SecurityBoxServiceFactory.getSecurityBoxService()
                .setAppCredentials(BuildConfig.EMAS_APP_KEY, BuildConfig.EMAS_APP_SECRET);
        AgooFactory.setMessageListener(this);
        // The channel lives as long as the process; an open one is adopted with its registration.
        if (AgooChannel.getInstance().isChannelOpened()) {
            String deviceId = SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId();
            installationId = deviceId == null ? "" : deviceId;
            bind();
            return;
        }
        worker.execute(() -> AgooChannel.getInstance().initChannel(application, new CommonCallback() {
            @Override
            public void onSuccess(String deviceId) {
                installationId = deviceId;
                bind();
            }

            @Override
            public void onFailed(String code, String message) {
                Log.w(TAG, "push channel not opened: " + code + " " + message);
            }
        }));
    }

    /** Binds the open channel to the signed-in user; runs when the channel opens and after each sign-in. */
    void bind() {
        worker.execute(() -> {
            if (installationId.isEmpty() || !api.hasSession()) return;
            try {
                String user = api.currentUserId();
                api.registerPush(installationId, installationId, BuildConfig.EMAS_APP_KEY);
                boundUser = user;
            } catch (IOException error) {
                Log.w(TAG, "push binding failed: " + error.getMessage());
            }
        });
    }

    /** Signs out through {@code session}, which also unbinds this device from the account on the server. */
    void signOut(Api session) throws IOException {
        boundUser = "";
        opens.clear();
        session.logout(installationId.isEmpty() ? null : installationId);
    }

    boolean opened() {
        return AgooChannel.getInstance().isChannelOpened();
    }

    /** Turns pushes off or on for this device; {@code done} gets null or the failure, on a worker thread. */
    void setEnabled(boolean enabled, Consumer<String> done) {
        CommonCallback callback = new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                done.accept(null);
            }

            @Override
            public void onFailed(String code, String message) {
                done.accept(message == null || message.isEmpty() ? code : message);
            }
        };
        if (enabled) AgooChannel.getInstance().enablePush(application, callback);
        else AgooChannel.getInstance().disablePush(application, callback);
    }

    /** A call notice is only for this environment and for the account this device is bound to. */
    boolean confirmCallNotificationOpen(CallNotice notice, String environmentMarker, CallNotice.Action action) {
        if (!Api.environment().marker.equals(environmentMarker) || !notice.account.equals(boundUser)) return false;
        CallNotifications.dismiss(application, notice.id);
        opens.record(notice.account, notice, action);
        return true;
    }

    /** A tap on one of this class's notifications, delivered to MainActivity with the extras it set. */
    void recordTap(Intent intent) {
        String recipient = intent.getStringExtra(RECIPIENT);
        if (recipient != null && recipient.equals(boundUser))
            opens.recordNotification(recipient, intent.getStringExtra(NOTIFICATION));
        intent.removeExtra(RECIPIENT);
    }

    /**
     * A call invite becomes the call notification and an ended call removes it; anything else is a
     * notification whose tap opens the app on it. Pushes for another account are dropped.
     */
    @Override
    public void onMessage(String messageId, String body) {
        try {
            JSONObject push = new JSONObject(body);
            String recipient = push.optString("recipient");
            if (!recipient.equals(boundUser)) return;
            if ("call.invited".equals(push.optString("type"))) {
                CallNotice notice = CallNotice.read(recipient, push.optString("callId"),
                        push.optString("expiresAt"), System.currentTimeMillis());
                if (notice != null) CallNotifications.show(application, notice);
            } else if ("call.ended".equals(push.optString("type"))) {
                CallNotifications.dismiss(application, push.optString("callId"));
            } else {
                show(recipient, push);
            }
            // The report waits for the gateway's answer, which this callback's thread delivers: it runs on the worker.
            worker.execute(() -> {
                try {
                    AgooChannel.getInstance().reportPushStatus(application, messageId, "accs", "8");
                } catch (JSONException error) {
                    Log.w(TAG, "push status not reported for " + messageId);
                }
            });
        } catch (JSONException error) {
            Log.w(TAG, "unreadable push " + messageId);
        }
    }

    private void show(String recipient, JSONObject push) {
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "系统通知", NotificationManager.IMPORTANCE_DEFAULT));
        String id = push.optString("notificationId");
        Intent open = new Intent(application, MainActivity.class)
                .setData(new Uri.Builder().scheme("myg-notification").authority("open").appendPath(id).build())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(RECIPIENT, recipient)
                .putExtra(NOTIFICATION, id);
        manager.notify(id, 2, new Notification.Builder(application, CHANNEL)
                .setSmallIcon(R.drawable.island_logo)
                .setContentTitle(push.optString("title", "猫屿狗"))
                .setContentText(push.optString("body"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(application, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
