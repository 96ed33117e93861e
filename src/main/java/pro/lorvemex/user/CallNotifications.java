/*
 * Posts and cancels the incoming-call notification. Each notice is posted with its call id as the
 * tag and a fixed id, so different calls coexist and dismiss with the same call id removes exactly
 * that one. All three tap targets open CallNoticeActivity carrying the notice's fields, and that
 * activity re-reads and re-validates them.
 */
package pro.lorvemex.user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class CallNotifications {
    private static final String CHANNEL = "user-incoming-calls";
    private static final String TITLE = "猫屿狗来电";
    private static final int ID = 1;

    static void show(Context context, CallNotice notice) {
        // The remaining time also serves as the auto-timeout, so a notice with no time left is
        // never posted.
        long remaining = notice.remaining(System.currentTimeMillis());
        if (remaining == 0) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating the channel on every call is harmless, because the system keeps the user's
        // settings for a channel that already exists.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "语音和视频来电", NotificationManager.IMPORTANCE_HIGH));
        // Posting is skipped when notifications are off for the app or the user has silenced this
        // channel entirely.
        if (!manager.areNotificationsEnabled()
                || manager.getNotificationChannel(CHANNEL).getImportance()
                        == NotificationManager.IMPORTANCE_NONE) {
            return;
        }
        PendingIntent open = tap(context, notice, CallNotice.Action.OPEN);
        PendingIntent answer = tap(context, notice, CallNotice.Action.ANSWER);
        PendingIntent decline = tap(context, notice, CallNotice.Action.DECLINE);
        // Private visibility hides the details on the lock screen, and setTimeoutAfter removes the
        // notification once the call expires.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.island_logo)
                .setContentTitle(TITLE)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(remaining)
                .addAction(new Notification.Action.Builder(null, "拒接", decline).build())
                .addAction(new Notification.Action.Builder(null, "接听", answer).build());
        manager.notify(notice.id, ID, builder.build());
    }

    static void dismiss(Context context, String callId) {
        context.getSystemService(NotificationManager.class).cancel(callId, ID);
    }

    private static PendingIntent tap(
            Context context, CallNotice notice, CallNotice.Action action) {
        Intent intent = new Intent(context, CallNoticeActivity.class)
                // Distinct data per call and action keeps each PendingIntent separate.
                .setData(new Uri.Builder()
                        .scheme("myg-call-notice").authority("open").appendPath(notice.id)
                        .appendPath(action.name()).build())
                .setAction(action.name())
                .putExtra("account", notice.account)
                .putExtra("callId", notice.id)
                .putExtra("expiresAt", notice.expiresAt);
        // FLAG_ONE_SHOT lets each intent fire only once, and UPDATE_CURRENT refreshes the extras
        // when the same call is notified again.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_ONE_SHOT);
    }
}
