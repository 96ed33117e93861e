/*
 * Acts on a tapped call notice only after re-fetching the pending call and checking that the page,
 * signed-in account and call still match. Decline hangs up a matching incoming call or records the
 * id and posts a decline. Open and answer set up the incoming call if idle and restore the panel,
 * and answer then accepts.
 */
package pro.lorvemex.user

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal suspend fun RtcCalls.checkCallNoticeVerify(notice: CallNotice, action: CallNotice.Action) {
        val account = notice.account
        val pending = withContext(Dispatchers.IO) { checkCallNoticePending(account) }
        // The fetch suspends on the IO dispatcher, so foreground and user state are re-checked
        // afterwards.
        if (!foreground) return
        openedNotice = null
        if (
            closed || !activity.authenticatedPage() || !activity.allowsCallNotice(notice) ||
            runCatching { activity.api.currentUserId() }.getOrNull() != account
        ) return
        val now = System.currentTimeMillis()
        if (pending == null || !notice.matches(account, pending.optString("id"), now) || !validIncoming(pending, now)) {
            RtcMediaProbe.event("notice_no_matching_call")
            activity.toast("来电已结束或暂时无法接通")
            return
        }
        bindUser(account)
        RtcMediaProbe.event("notice_verified_${action.name.lowercase(Locale.ROOT)}")
        // Leaves another active call, or a different incoming one, untouched.
        if (active && (!incoming || id != notice.id)) return
        if (action == CallNotice.Action.DECLINE) {
            if (incoming) hangup() else {
                remember(notice.id)
                postTerminal(account, notice.id, "decline")
            }
            return
        }
        if (!active) incoming(account, pending, action == CallNotice.Action.OPEN)
        if (!incoming || id != notice.id) return
        panel.restore()
        if (action == CallNotice.Action.ANSWER) {
            RtcMediaProbe.event("notice_answer_invoked")
            accept()
        }
}
