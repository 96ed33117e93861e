/*
 * Runs the push channel's public jobs under Robolectric against a PushGateway started on
 * localhost, whose address is published through the push.gateway system property. Every test
 * shares one channel instance, so resetChannel runs before and after each test. Result turns a
 * CommonCallback into a future that completes with either the success payload or the failure code.
 * waitFor polls for effects that reach the gateway only after the callback has returned.
 */
package com.alibaba.sdk.android.push.agoo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory;
import common.PushEnvironment;
import device.DeviceIdHelper;
import errorcode.PushErrorCodes;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.PushGateway;

/** The push channel's jobs, through els, uniffi.els and the native library, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgooChannelTest {
    private static PushGateway gateway;
    /**
     * Holds the value push.gateway had before this class set it, so stopGateway can restore it, or
     * clear the property if it was null.
     */
    private static String otherGateway;
    /**
     * The same instance for every test, so its state carries over unless it is reset.
     */
    private final AgooChannel channel = AgooChannel.getInstance();
    private Context context;

    /** A callback's result: what onSuccess gave, or the code onFailed gave. */
    static final class Result extends CompletableFuture<String> implements CommonCallback {
        @Override public void onSuccess(String response) { complete(response); }
        /**
         * Success and failure complete the same future, so tests tell them apart only by comparing
         * the string against an expected payload or error code.
         */
        @Override public void onFailed(String code, String message) { complete(code); }
        /**
         * After 10 seconds get throws TimeoutException, which fails the test instead of hanging
         * it.
         */
        String await() throws Exception { return get(10, TimeUnit.SECONDS); }
    }

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 is passed, and the published address uses gateway.port() rather than a fixed
        // number.
        gateway = new PushGateway("127.0.0.1", 0);
        otherGateway = System.setProperty("push.gateway", "127.0.0.1:" + gateway.port());
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        gateway.close();
        if (otherGateway == null) System.clearProperty("push.gateway");
        else System.setProperty("push.gateway", otherGateway);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PushEnvironment.setContext(context);
    }

    @Before
    @After
    public void resetChannel() {
        channel.reset();
    }

    /**
     * Returns the success payload, which the tests use as the device id.
     */
    private String open() throws Exception {
        Result result = new Result();
        channel.initChannel(context, result);
        return result.await();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 200 times with 50 ms pauses, about 10 seconds in all. The final assert
        // checks the condition once more, so a timeout fails with an AssertionError.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void opensChannelWithDeviceIdOnce() throws Exception {
        Result first = new Result(), second = new Result();
        channel.initChannel(context, first);
        // Because the first init is still in flight, this second call is rejected with
        // REPEATED_INIT.
        channel.initChannel(context, second);
        assertEquals(PushErrorCodes.REPEATED_INIT.getCode(), second.await());
        String deviceId = first.await();
        // The success payload must equal the device id stored by the security box service.
        assertEquals(deviceId, SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId());
        assertTrue(channel.isChannelOpened());
        assertTrue(gateway.online(deviceId));
    }

    @Test
    public void receivesPushAndAnswersIt() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Joins messageId and body with a space, so one comparison checks both.
        AgooFactory.setMessageListener((messageId, body) -> received.add(messageId + " " + body));
        // push returns the id of the message sent to the device that open() reported.
        String messageId = gateway.push(open(), "{\"title\":\"hi\"}");
        assertEquals(messageId + " {\"title\":\"hi\"}", received.poll(10, TimeUnit.SECONDS));
        // The answer reaches the gateway after the listener runs, so it is polled for rather than
        // checked once.
        waitFor(() -> gateway.statuses(messageId).contains("answered"));
    }

    @Test
    public void sendsTokenQueuedBeforeOpen() throws Exception {
        // Reported before the channel opens, so the token reaches the gateway only after open().
        channel.reportThirdToken(context, "huawei", "hw-token-1");
        String deviceId = open();
        waitFor(() -> "hw-token-1".equals(gateway.token(deviceId, "huawei")));
    }

    @Test
    public void reportsPushStatus() throws Exception {
        // Before open, reportPushStatus returns null instead of throwing.
        assertNull(channel.reportPushStatus(context, "1", "accs", "opened"));
        String messageId = gateway.push(open(), "{}");
        byte[] answer = channel.reportPushStatus(context, messageId, "accs", "opened");
        // The answer is UTF-8 JSON whose code field reads SUCCESS.
        assertEquals("SUCCESS", new JSONObject(new String(answer, UTF_8)).getString("code"));
        assertTrue(gateway.statuses(messageId).contains("opened"));
    }

    @Test
    public void switchesPushOffAndOn() throws Exception {
        Result notReady = new Result();
        channel.disablePush(context, notReady);
        // Before open, disablePush fails with CHANNEL_NOT_READY.
        assertEquals(PushErrorCodes.CHANNEL_NOT_READY.getCode(), notReady.await());
        String deviceId = open();
        Result off = new Result(), on = new Result();
        channel.disablePush(context, off);
        assertEquals("success", off.await());
        // While push is disabled the gateway returns no message id. After enablePush it returns
        // one again.
        assertNull(gateway.push(deviceId, "{}"));
        channel.enablePush(context, on);
        assertEquals("success", on.await());
        assertNotNull(gateway.push(deviceId, "{}"));
    }

    @Test
    public void serverCloseFailsInitWithItsReason() throws Exception {
        // The gateway rejects this device before the channel opens, so init fails with
        // BLACK_DEVICE_ID and the channel stays closed.
        gateway.blacklist(DeviceIdHelper.getDeviceId(context));
        Result result = new Result();
        channel.initChannel(context, result);
        assertEquals(PushErrorCodes.BLACK_DEVICE_ID.getCode(), result.await());
        assertFalse(channel.isChannelOpened());
    }

    @Test
    public void closesAndResets() throws Exception {
        String deviceId = open();
        channel.closeChannel();
        // isChannelOpened is false right after closeChannel, but the gateway sees the drop later,
        // hence the wait below.
        assertFalse(channel.isChannelOpened());
        waitFor(() -> !gateway.online(deviceId));
        // Reopening after a close gives back the same device id.
        assertEquals(deviceId, open());
        channel.reset();
        // reset, unlike closeChannel, also clears the stored device id.
        assertNull(SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId());
        waitFor(() -> !gateway.online(deviceId));
    }
}
