/*
 * Validates the notice carried by the tapped intent and parses the action from the intent's action
 * string. It opens the main screen only when the push component confirms the open, and it always
 * finishes without showing any UI.
 */
package pro.lorvemex.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** 无界面的来电通知动作入口：交由推送组件复核后再打开主界面。 */
public final class CallNoticeActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        CallNotice notice = CallNotice.read(
                intent.getStringExtra("account"), intent.getStringExtra("callId"),
                intent.getStringExtra("expiresAt"), System.currentTimeMillis());
        CallNotice.Action action;
        try {
            // valueOf throws NullPointerException for a missing action and
            // IllegalArgumentException for an unknown name, and both end the activity.
            action = CallNotice.Action.valueOf(intent.getAction());
        } catch (IllegalArgumentException | NullPointerException invalid) {
            finish();
            return;
        }
        if (notice != null && ((UserApplication) getApplication()).push().confirmCallNotificationOpen(
                notice, Api.environment().marker, action)) {
            openMain(this);
        }
        finish();
    }

    static void openMain(Context context) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing main screen instead of stacking a new one,
        // and NEW_TASK allows starting from a non-activity context.
        context.startActivity(new Intent(context, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
