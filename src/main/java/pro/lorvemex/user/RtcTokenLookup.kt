package pro.lorvemex.user

/** Returns the realtime token for the account; null on failure. */
internal suspend fun rtcTokenLookup(calls: RtcCalls, account: String): String? =
    runCatching { calls.realtimeToken(account) }.getOrNull()
