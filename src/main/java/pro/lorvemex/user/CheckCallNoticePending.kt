/*
 * Fetches the account's pending call object, giving null on failure or absence.
 */
package pro.lorvemex.user

import org.json.JSONObject

internal suspend fun RtcCalls.checkCallNoticePending(account: String): JSONObject? = runCatching {
    activity.api.withUser(account) { activity.api.get("/v1/calls/pending").optJSONObject("call") }
}.getOrNull()
