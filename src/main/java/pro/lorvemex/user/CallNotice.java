/*
 * Holds a validated incoming-call notice and tells whether it still applies to a given account and
 * call at a given time.
 */
package pro.lorvemex.user;

/** 来电通知所需的账号、通话 ID 与过期时间。 */
public final class CallNotice {
    public enum Action {
        OPEN,
        ANSWER,
        DECLINE
    }

    final String account;
    final String id;
    final String expiresAt;

    private CallNotice(String account, String id, String expiresAt) {
        this.account = account;
        this.id = id;
        this.expiresAt = expiresAt;
    }

    /**
     * Returns null when the account is not MYG plus eight digits, when RtcRules rejects the id, or
     * when no time remains, so callers treat null as nothing to act on.
     */
    static CallNotice read(String account, String id, String expiresAt, long now) {
        if (account == null || !account.matches("MYG[0-9]{8}") || !RtcRules.validId(id)) {
            return null;
        }
        return RtcRules.remaining(expiresAt, now) == 0
                ? null
                : new CallNotice(account, id, expiresAt);
    }

    boolean matches(String currentAccount, String callId, long now) {
        // True only for the same account and call id while time remains.
        return account.equals(currentAccount) && id.equals(callId) && remaining(now) > 0;
    }

    long remaining(long now) {
        return RtcRules.remaining(expiresAt, now);
    }
}
