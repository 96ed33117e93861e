package pro.lorvemex.user

/** Returns the current user id, or an empty string when it can't be read. */
internal suspend fun rtcAccountLookup(calls: RtcCalls): String =
    runCatching { calls.activity.api.currentUserId() }.getOrNull().orEmpty()
