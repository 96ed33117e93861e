/*
 * Keeps at most one pending notification tap, stamped by the injected clock, and each record call
 * replaces the previous one. consume hands it out once to the matching recipient within ten
 * seconds; every method is synchronized.
 */
package pro.lorvemex.user;

import java.util.function.LongSupplier;

/**
 * Holds the latest notification tap until the session of its recipient consumes it or it expires.
 */
final class NotificationOpen {
    static final class Open {
	final String recipient;
	/** A valid entity id, or empty. */
	final String notificationId;
	final CallNotice call;
	final CallNotice.Action action;
        private final long openedAt;

	Open(String recipient, String notificationId, CallNotice call, CallNotice.Action action,
                long openedAt) {
            this.recipient = recipient;
	    this.notificationId = notificationId;
            this.call = call;
            this.action = action;
            this.openedAt = openedAt;
        }
    }

    private static final long MAX_AGE_MS = 10_000L;
    private final LongSupplier clock;
    private Open pending;

    NotificationOpen(LongSupplier clock) { this.clock = clock; }

    synchronized void record(String recipient) { recordNotification(recipient, ""); }

    synchronized void recordNotification(String recipient, String notificationId) {
        // A null or invalid id is stored as "", so consumers see either a valid id or an empty
        // one.
        String verified = notificationId == null || !WireRules.entityId(notificationId)
                ? "" : notificationId;
	pending = new Open(recipient, verified, null, CallNotice.Action.OPEN, clock.getAsLong());
    }

    synchronized void record(String recipient, CallNotice call, CallNotice.Action action) {
        pending = new Open(recipient, "", call, action, clock.getAsLong());
    }

    synchronized Open consume(String restoredUser) {
        Open value = pending;
        // Cleared before any check, so a stale or mismatched tap is discarded rather than kept for
        // another user.
        pending = null;
        if (value == null || restoredUser.isEmpty() || !restoredUser.equals(value.recipient))
            return null;
        // For example, a tap recorded at 1000 and consumed at 11000 has age 10000 and is returned,
        // while at 11001 it is dropped. A negative age from a clock that went backwards is also
        // rejected.
        long age = clock.getAsLong() - value.openedAt;
        return age < 0 || age > MAX_AGE_MS ? null : value;
    }

    synchronized void clear() { pending = null; }
}
