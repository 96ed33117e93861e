package pro.lorvemex.user

import org.json.JSONObject

/** Loads the pending call under the given account; null on failure. */
internal suspend fun rtcPendingLookup(calls: RtcCalls, account: String): JSONObject? =
    runCatching {
        calls.activity.api.withUser(account) {
            // A missing or non-object "call" field also yields null.
            calls.activity.api.get("/v1/calls/pending").optJSONObject("call")
        }
    }.getOrNull()
