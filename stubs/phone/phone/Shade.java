package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pro.lorvemex.user.CallNoticeActivity;

/** Stand-in for the phone's notification shade: lists what the app posted and taps a notification or an action. */
public final class Shade {
    private Shade() {
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** One line each: title, text and the action buttons. */
    public static List<String> list() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification posted : manager().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            StringBuilder line = new StringBuilder(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null) line.append(" · ").append(text);
            if (notification.actions != null)
                for (Notification.Action action : notification.actions) line.append(" [").append(action.title).append("]");
            out.add(line.toString());
        }
        return out;
    }

    /**
     * Taps the notification whose title or text contains {@code text}, or its action named
     * {@code action} when one is given, and hands the app what the tap starts.
     */
    public static void tap(Screen screen, String text, String action) {
        for (StatusBarNotification posted : manager().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            String seen = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!seen.contains(text)) continue;
            PendingIntent target = notification.contentIntent;
            if (action != null) {
                target = null;
                for (Notification.Action button : notification.actions == null ? new Notification.Action[0] : notification.actions)
                    if (action.contentEquals(button.title)) target = button.actionIntent;
                if (target == null) throw new IllegalArgumentException("没有这个按钮：" + action);
            }
            if (action != null || (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                manager().cancel(posted.getTag(), posted.getId());
            Intent intent = shadowOf(target).getSavedIntent();
            if (CallNoticeActivity.class.getName().equals(intent.getComponent().getClassName())) {
                // The trampoline finishes at once; what it starts is the app.
                Robolectric.buildActivity(CallNoticeActivity.class, intent).setup();
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent == null) return;
            }
            screen.deliver(intent);
            return;
        }
        throw new IllegalArgumentException("通知栏里没有：" + text);
    }
}
