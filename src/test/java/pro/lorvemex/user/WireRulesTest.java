/*
 * These tests call the request and notice rules directly, with no activity or runner, checking
 * accepted and refused inputs side by side. They cover API and media addresses, environment
 * headers, session age, ids, category names, call servers and times, call notices, and one-time
 * notification taps. Refusals take the form each rule returns: an `IOException`, false, null or 0.
 */
package pro.lorvemex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.Instant;

import org.junit.Test;

/** The rules that every request and every notice rests on. */
public class WireRulesTest {
    @Test
    public void apiAddressesStayOnTheApiHost() throws IOException {
        // In production the path is appended to the API host unchanged, query included.
        assertEquals("https://api.petservice.example/v1/me/following?cursor=MYG12345678",
                WireRules.apiURL(WireRules.Environment.PRODUCTION, "/v1/me/following?cursor=MYG12345678").toString());
        // Beta puts "/beta" before the path and leaves the encoded "%2F" as it is.
        assertEquals("https://api.petservice.example/beta/v1/media/users%2Fa.jpg/url",
                WireRules.apiURL(WireRules.Environment.BETA, "/v1/media/users%2Fa.jpg/url").toString());
        // A wrong version, a relative path, a dot segment, a fragment, a space and a
        // protocol-relative host must each throw.
        for (String bad : new String[]{"/v2/me", "v1/me", "/v1/../admin", "/v1/me#x", "/v1/a b", "//evil.example/v1/"})
            assertThrows(bad, IOException.class, () -> WireRules.apiURL(WireRules.Environment.PRODUCTION, bad));
    }

    @Test
    public void environmentHeaderMustNameTheEnvironment() {
        assertTrue(WireRules.Environment.PRODUCTION.accepts("production"));
        assertFalse(WireRules.Environment.PRODUCTION.accepts("beta"));
        // A missing header is refused with false, not an exception.
        assertFalse(WireRules.Environment.PRODUCTION.accepts(null));
    }

    @Test
    public void idleSessionsAndIdsFollowTheRules() {
        long now = System.currentTimeMillis();
        // A last-active time of 0 counts as stale; one minute ago does not, and 31 days ago does.
        assertTrue(WireRules.stale(0, now));
        assertFalse(WireRules.stale(now - 60_000, now));
        // 31L keeps the product in long: 31*24*3600*1000 = 2,678,400,000, which is more than an
        // int can hold.
        assertTrue(WireRules.stale(now - 31L * 24 * 3600 * 1000, now));
        // An uppercase UUID is a valid id; an empty string, null, or a UUID followed by a path is
        // not.
        assertTrue(WireRules.entityId("0F8FAD5B-D9CB-469F-A165-70867728950E"));
        assertFalse(WireRules.entityId(""));
        assertFalse(WireRules.entityId(null));
        assertFalse(WireRules.entityId("0f8fad5b-d9cb-469f-a165-70867728950e/../x"));
    }

    @Test
    public void serviceCategoriesAreNormalized() {
        // The input is trimmed, and English or longer Chinese names map to one category; null
        // gives the default 宠物服务.
        assertEquals("洗澡美容", ServiceCategories.normalize(" grooming "));
        assertEquals("寄养", ServiceCategories.normalize("宠物寄养代喂"));
        assertEquals("宠物丧葬", ServiceCategories.normalize("宠物善终服务"));
        assertEquals("宠物服务", ServiceCategories.normalize(null));
        assertEquals("其他", ServiceCategories.normalize("其他"));
    }

    @Test
    public void callRoomsAndIdsAreChecked() {
        assertEquals("wss://api.service.example/v1/realtime", RtcRules.realtime(WireRules.Environment.PRODUCTION));
        // A trailing slash is accepted and removed in the canonical form, while a port that isn't
        // the default is refused.
        assertTrue(RtcRules.validServer("wss://api.service.example/rtc/", WireRules.Environment.PRODUCTION));
        assertFalse(RtcRules.validServer("wss://api.service.example:444/rtc", WireRules.Environment.PRODUCTION));
        assertEquals("wss://api.service.example/beta/rtc", RtcRules.canonicalServer("wss://api.service.example/beta/rtc/"));
        // `RtcRules` refuses an id that `WireRules.entityId` accepts.
        assertFalse(RtcRules.validId("0F8FAD5B-D9CB-469F-A165-70867728950E"));
        long now = System.currentTimeMillis();
        // An expiry 90,000 ms ahead gives 60,000, not the plain difference, and an unparsable time
        // gives 0.
        assertEquals(60_000, RtcRules.remaining(Instant.ofEpochMilli(now + 90_000).toString(), now));
        assertEquals(0, RtcRules.remaining("later", now));
    }

    @Test
    public void signedMediaRoutesAreChecked() throws IOException {
        // The signature value is 64 hex characters ("ab" 32 times).
        String signature = "x-oss-signature=" + "ab".repeat(32);
        String good = "https://api.petservice.example/v1/media/object/users/MYG12345678/post/a.jpg?" + signature;
        assertEquals(good, SignedMediaRoute.checked(good, WireRules.Environment.PRODUCTION).toString());
        // The variants are: plain http, an explicit port, a dot segment, a short signature, and a
        // fragment.
        for (String bad : new String[]{good.replace("https", "http"), good.replace(".example/", ".example:8443/"),
                good.replace("post/a.jpg", "post/../a.jpg"), good.replace(signature, "x-oss-signature=short"),
                good + "#top"})
            assertThrows(bad, IOException.class, () -> SignedMediaRoute.checked(bad, WireRules.Environment.PRODUCTION));
        assertTrue(SignedMediaRoute.definitelyRejected(413));
        // 413 counts as definitely rejected, and 500 does not.
        assertFalse(SignedMediaRoute.definitelyRejected(500));
    }

    @Test
    public void callNoticesNeedAnAccountAnIdAndTimeLeft() {
        long now = System.currentTimeMillis();
        String later = Instant.ofEpochMilli(now + 30_000).toString();
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        CallNotice notice = CallNotice.read("MYG12345678", id, later, now);
        assertTrue(notice.matches("MYG12345678", id, now));
        assertFalse(notice.matches("MYG87654321", id, now));
        // An account in lowercase is refused, and so is an expiry 1 ms in the past; both give
        // null.
        assertNull(CallNotice.read("myg12345678", id, later, now));
        assertNull(CallNotice.read("MYG12345678", id, Instant.ofEpochMilli(now - 1).toString(), now));
    }

    @Test
    public void aNotificationTapReachesOnlyItsRecipientOnceAndSoon() {
        // The clock is a one-element array, so the lambda reads whatever time the test sets later.
        long[] clock = {1_000};
        NotificationOpen open = new NotificationOpen(() -> clock[0]);
        open.recordNotification("MYG12345678", "not-an-id");
        assertNull(open.consume("MYG87654321"));
        // A notification with an invalid id yields no tap, neither for another account nor for its
        // own.
        assertNull(open.consume("MYG12345678"));
        open.recordNotification("MYG12345678", "0f8fad5b-d9cb-469f-a165-70867728950e");
        NotificationOpen.Open tap = open.consume("MYG12345678");
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", tap.notificationId);
        // A tap is handed out once; the second consume gives null.
        assertNull(open.consume("MYG12345678"));
        open.record("MYG12345678");
        clock[0] += 10_001;
        // After 10,001 ms the recorded tap is no longer handed out.
        assertNull(open.consume("MYG12345678"));
    }
}
