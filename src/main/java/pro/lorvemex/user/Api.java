/*
 * Signs users in by account and password, registration or phone code, keeps the resulting session
 * record in a Vault, and sends authorized JSON requests with a bearer token. The access token is
 * refreshed when it is within 20 seconds of expiry or after a 401. Session reads, saves, clears
 * and token rotations on the sign-in, request, refresh and logout paths run under the single
 * SERIAL lock, so two threads cannot rotate the same refresh token at once. Every request goes
 * through Transport. The production transport, https, first confirms the server environment
 * through a cached readiness probe, then turns non-2xx replies into Failure carrying the HTTP
 * status and the server's error code. A saved session record holds token, refreshToken,
 * accessExpiry, last and userID.
 */
package pro.lorvemex.user;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    /// 会话存取和刷新令牌轮换串行进行。
    private static final Object SERIAL = new Object();
    /**
     * Storage for the session JSON and the device identifier; callers treat a null result from
     * read as "no session".
     */
    interface Vault {
        String device() throws IOException;
        JSONObject read() throws IOException;
        void save(JSONObject session) throws IOException;
        void clear() throws IOException;
    }

    /**
     * Sends one request; in the https implementation a null token means no Authorization header,
     * and HTTP errors surface as Failure.
     */
    interface Transport {
        JSONObject send(String path, String method, JSONObject body, String token) throws IOException;
    }

    private final Vault vault;
    private final String version;
    private final String build;
    private final Transport transport;
    // 服务环境校验结果的有效截止时间（System.nanoTime），为 0 表示需要重新校验。
    private long guardExpiresNs;

    /**
     * Reads the version name and code once for the request headers; a null versionName falls back
     * to "1.0", and any lookup failure aborts construction with IllegalStateException.
     */
    public Api(Context context) {
        vault = new SessionStore(context);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName == null ? "1.0" : packageInfo.versionName;
            build = Integer.toString(packageInfo.versionCode);
        } catch (Exception error) {
            throw new IllegalStateException("无法读取应用版本");
        }
        // Bound to https here so the test constructor can swap in another transport without
        // changing any other path.
        transport = this::https;
    }
    /// 供测试注入会话存储和传输层。
    Api(Vault vault, Transport transport) {
        this.vault = vault;
        this.transport = transport;
        version = "test";
        build = "0";
    }

    /**
     * Used both to build request URLs and to check the environment header the server returns, so
     * both always refer to the same environment.
     */
    static WireRules.Environment environment() {
        return WireRules.Environment.PRODUCTION;
    }

    /**
     * Checks the server error code before the HTTP status, so the code wins. For example, a 401
     * with "invalid_credentials" gets the wrong-credentials text rather than the expired-login
     * text. A 409 with any code not listed earlier falls to the "already exists" text. Status 0
     * (network_error from https) gets the connection text, and statuses such as 400 with an
     * unknown code get the final generic text.
     */
    private static String message(int status, String code) {
        if ("invalid_credentials".equals(code)) return "账号或密码不正确";
        if ("order_not_cancellable".equals(code)) return "订单状态已变更，请刷新订单";
        if ("service_slot_full".equals(code)) return "这个预约时段已约满，请选择其他时间";
        if ("service_time_must_be_future".equals(code)) return "请选择未来的预约时间";
        if ("clinical_record_immutable".equals(code)) return "认证医院写入的病历不可删除";
        if ("collar_tag_already_bound".equals(code)) return "该项圈编号已绑定其他宠物";
        if ("hospital_qualification_required".equals(code)) return "仅具备认证医疗资质的宠物医院可查阅病历";
        if ("owner_grant_required".equals(code)) return "需宠主批准授权后方可查阅病历";
        if ("paid_order_requires_support".equals(code)) return "已付款订单请联系平台客服协商处理";
        if ("incoming_friend_request_exists".equals(code) || "already_friends".equals(code)) return "联系状态已更新，请重新查看";
        if ("friend_request_not_allowed".equals(code)) return "暂时无法联系对方";
        if ("insufficient_stock".equals(code)) return "商品库存不足，请调整数量";
        if ("product_not_available".equals(code)) return "商品暂时无法购买";
        if ("payment_not_configured".equals(code)) return "在线支付未开放";
        if ("chat_protocol_upgrade_required".equals(code)) return "聊天加密协议已升级，请更新到最新版猫屿狗后再发送消息";
        if ("group_members_changed".equals(code)) return "群成员已变动，请刷新群聊后重新发送";
        if ("provider_application_stale".equals(code)) return "入驻申请已被更新，请刷新页面查看最新要求后再提交";
        if ("provider_already_approved".equals(code)) return "该账号入驻申请已通过审核，无需重复提交";
        if ("provider_suspended".equals(code)) return "经营权限已暂停，请联系平台客服处理";
        if ("provider_application_under_review".equals(code)) return "入驻申请正在审核中，请等待审核结果";
        if ("adoption_followup_not_due".equals(code)) return "尚未到回访日期，请到期后再提交回访记录";
        if ("adoption_followup_already_completed".equals(code))
            return "该次领养回访已完成，请刷新查看最新记录";
        if ("account_exists".equals(code) || "account_taken".equals(code) || status == 409) return "账号或内容已经存在，请检查后再试";
        if ("invalid_account".equals(code)) return "账号须为 2–32 个字符，可使用文字和数字";
        if ("invalid_password".equals(code)) return "密码不符合要求，请检查长度";
        if ("account_deletion_pending".equals(code)) return "账号正在注销，请先处理注销申请";
        if ("account_deletion_confirmation_required".equals(code))
            return "请输入完整的确认口令：删除我的猫屿狗账号";
        if ("content_moderation_rejected".equals(code)) return "内容包含不合规信息，请修改后再发布";
        if ("identity_verification_required".equals(code)) return "根据社区规范，发布内容或私聊前请先完成实名认证";
        if ("invalid_phone_number".equals(code)) return "请输入有效的 11 位中国大陆手机号";
        if ("invalid_phone_verification_code".equals(code)) return "验证码无效或已过期，请重新获取";
        if ("phone_auth_disabled".equals(code)) return "当前环境暂未开启短信验证码登录";
        if ("phone_sms_unavailable".equals(code)) return "短信服务暂时不可用，请稍后重试";
        if ("chat_key_transfer_limit".equals(code)) return "换机码生成次数过多，请使用已有的换机码，或等旧码失效后再试";
        if (status == 401) return "登录已失效，请重新登录";
        if (status == 403) return "暂无权限进行这项操作";
        if (status == 404) return "未找到对应内容";
        if (status == 429) return "操作太频繁，请稍后再试";
        if (status >= 500) return "服务暂时不可用，请稍后重试";
        if (status == 0) return "网络连接失败，请检查网络后重试";
        return "操作未完成，请检查输入或稍后重试";
    }

    /**
     * Takes no lock and ignores accessExpiry, because an expired access token is refreshed later
     * by authorized; only a stale last-activity time or a missing token makes this false, and a
     * vault read error also counts as no session.
     */
    public boolean hasSession() {
        try {
            JSONObject session = vault.read();
            return session != null && !WireRules.stale(session.optLong("last"), System.currentTimeMillis())
                    && !session.optString("token").isEmpty() && !session.optString("refreshToken").isEmpty();
        } catch (IOException error) {
            return false;
        }
    }

    /// 返回当前有效会话的账号标识；会话缺失或已过期时抛出 401。
    String currentUserId() throws IOException {
        JSONObject session = vault.read();
        if (session == null || WireRules.stale(session.optLong("last"), System.currentTimeMillis()))
            throw new Failure(401, "session_expired");
        return session.optString("userID");
    }

    /// 在会话互斥区内复核账号身份，身份不一致时不执行操作。
    <T> T withUser(String expectedUserId, Callable<T> body) throws Exception {
        synchronized (SERIAL) {
            if (expectedUserId == null || expectedUserId.isEmpty() || !expectedUserId.equals(currentUserId()))
                throw new Failure(401, "session_changed");
            return body.call();
        }
    }

    public JSONObject login(String account, String password) throws IOException {
        return authenticate(false, account, password, null);
    }

    public JSONObject register(String account, String password, String nickname) throws IOException {
        return authenticate(true, account, password, nickname);
    }

    /**
     * Needs no session and no lock: it sends no token and touches no vault state.
     */
    public JSONObject authProviders() throws IOException {
        return wire("/v1/auth/providers", "GET", null, null);
    }

    /**
     * Runs under the lock because it reads the device identifier from the vault; a null
     * phoneNumber throws NullPointerException at trim.
     */
    public JSONObject requestPhoneChallenge(String phoneNumber) throws IOException {
        synchronized (SERIAL) {
            return wire("/v1/auth/phone/challenge", "POST", object(
                    "phoneNumber", phoneNumber.trim(),
                    "platform", "android",
                    "deviceIdentifier", vault.device(),
                    "intent", "login"), null);
        }
    }

    /**
     * Only the user object is returned, and the tokens stay in the vault; if sessionRecord rejects
     * the response, nothing is saved and an IOException propagates.
     */
    public JSONObject loginWithPhone(String phoneNumber, String challengeID, String code) throws IOException {
        synchronized (SERIAL) {
            JSONObject response = wire("/v1/auth/phone", "POST", object(
                    "phoneNumber", phoneNumber.trim(),
                    "challengeId", challengeID.trim(),
                    "code", code.trim(),
                    "platform", "android",
                    "deviceIdentifier", vault.device()), null);
            vault.save(sessionRecord(response));
            return object("user", response.optJSONObject("user"));
        }
    }

    /**
     * Account and nickname are trimmed but the password is sent as typed, so spaces in it are
     * kept; a null nickname on registration is sent as an empty string.
     */
    private JSONObject authenticate(boolean register, String account, String password, String nickname)
            throws IOException {
        synchronized (SERIAL) {
            JSONObject body = object("account", account.trim(), "password", password, "platform", "android",
                    "deviceIdentifier", vault.device());
            if (register) put(body, "nickname", nickname == null ? "" : nickname.trim());
            JSONObject response = wire(register ? "/v1/auth/register" : "/v1/auth/login", "POST", body, null);
            vault.save(sessionRecord(response));
            return object("user", response.optJSONObject("user"));
        }
    }

    public JSONObject get(String path) throws IOException { return authorized(path, "GET", null); }
    public JSONObject post(String path, JSONObject body) throws IOException { return authorized(path, "POST", body); }
    public JSONObject put(String path, JSONObject body) throws IOException { return authorized(path, "PUT", body); }
    /**
     * Returns a bearer token for a realtime connection only if the stored session is fresh and
     * belongs to expectedUserId. It refreshes with the same 20-second margin as authorized:
     * accessExpiry at now + 15 000 ms triggers a refresh, while now + 25 000 ms returns the
     * current token.
     */
    String realtimeToken(String expectedUserId) throws IOException {
        synchronized (SERIAL) {
            JSONObject session = vault.read();
            if (session == null || expectedUserId == null || expectedUserId.isEmpty()
                    || !expectedUserId.equals(session.optString("userID"))
                    || WireRules.stale(session.optLong("last"), System.currentTimeMillis()))
                throw new Failure(401, "session_changed");
            // Confirms the environment before handing out a token, because this token leaves
            // through a channel that does not pass through https.
            guardEnvironment();
            if (session.optLong("accessExpiry") <= System.currentTimeMillis() + 20_000) session = refresh(session);
            return session.optString("token");
        }
    }

    public JSONObject delete(String path) throws IOException { return authorized(path, "DELETE", null); }
    public JSONObject delete(String path, JSONObject body) throws IOException { return authorized(path, "DELETE", body); }
    public JSONObject patch(String path, JSONObject body) throws IOException { return authorized(path, "PATCH", body); }

    /// 注册推送设备；请求体会附带当前会话的刷新令牌。
    JSONObject registerPush(String installationId, String pushToken, String appKey) throws IOException {
        return authorized("/v1/devices/push/installation", "POST", object(
                "installationId", installationId, "token", pushToken, "appKey", appKey), true);
    }

    JSONObject unregisterPush(String installationId) throws IOException {
        return delete("/v1/devices/push/installation", object("installationId", installationId));
    }

    private JSONObject authorized(String path, String method, JSONObject body) throws IOException {
        return authorized(path, method, body, false);
    }

    private JSONObject authorized(
            String path, String method, JSONObject body, boolean includeRefreshToken) throws IOException {
        // Builds the URL outside the lock and drops the result, so any exception apiURL raises for
        // this path surfaces before the session is read, cleared or refreshed.
        WireRules.apiURL(environment(), path);
        synchronized (SERIAL) {
            JSONObject session = vault.read();
            // A stale record is removed as well as rejected, so hasSession also reports false
            // afterwards.
            if (session == null || WireRules.stale(session.optLong("last"), System.currentTimeMillis())) {
                if (session != null) vault.clear();
                throw new Failure(401, "session_expired");
            }
            // The 20-second margin refreshes slightly early: an accessExpiry 15 seconds away
            // counts as expired, so the request is not sent with a token about to lapse in
            // transit.
            boolean refreshedBeforeRequest = session.optLong("accessExpiry") <= System.currentTimeMillis() + 20_000;
            if (refreshedBeforeRequest) session = refresh(session);
            JSONObject response;
            try {
                // 请求体附带当前（可能刚刚轮换的）刷新令牌。
                if (includeRefreshToken)
                    put(body, "refreshToken", session.optString("refreshToken"));
                response = wire(path, method, body, session.optString("token"));
            } catch (Failure error) {
                // Non-401 failures pass straight through. A 401 "invalid_credentials" from
                // /v1/me/password means a wrong current password, not a dead session, so it
                // neither refreshes nor clears the vault.
                if (error.status != 401 || ("/v1/me/password".equals(path) && "invalid_credentials".equals(error.code)))
                    throw error;
                // Each call refreshes at most once: if the token was refreshed just before the
                // request, a 401 ends the session instead of looping.
                if (refreshedBeforeRequest) {
                    // 刷新后仍收到 401，清除本地会话。
                    vault.clear();
                    throw error;
                }
                // The retry uses the rotated session, and the refresh token in the body is
                // overwritten so the body never carries the one just replaced.
                session = refresh(session);
                if (includeRefreshToken)
                    put(body, "refreshToken", session.optString("refreshToken"));
                try {
                    response = wire(path, method, body, session.optString("token"));
                } catch (Failure retryError) {
                    if (retryError.status == 401 && !("/v1/me/password".equals(path)
                            && "invalid_credentials".equals(retryError.code))) vault.clear();
                    throw retryError;
                }
            }

            /// 最近活跃时间至多每分钟保存一次。
            long timestamp = System.currentTimeMillis();
            // For example, last = 100 000 and now = 150 000 skips the save, while now = 160 000
            // saves. A session refreshed during this call already has last set to about now by
            // sessionRecord, so it is not saved twice.
            if (timestamp - session.optLong("last") >= 60_000) {
                put(session, "last", timestamp);
                vault.save(session);
            }
            return response;
        }
    }

    /**
     * Sends the refresh token with no access token. Only a 401 clears the vault; network or server
     * errors keep the session so a later call can try again. The new record is saved only if its
     * userID matches the old one; on a mismatch the vault is left untouched and an IOException is
     * thrown.
     */
    private JSONObject refresh(JSONObject session) throws IOException {
        JSONObject response;
        try {
            response = wire("/v1/auth/refresh", "POST",
                    object("refreshToken", session.optString("refreshToken")), null);
        } catch (Failure error) {
            // 只有服务端确认令牌失效（401）时才清除本地会话。
            if (error.status == 401) vault.clear();
            throw error;
        }
        JSONObject record = sessionRecord(response);
        String oldUserId = session.optString("userID");
        if (!oldUserId.equals(record.optString("userID"))) throw new IOException("会话身份不一致，请重新登录");
        vault.save(record);
        return record;
    }

    public void logout() throws IOException {
        logout(null);
    }

    /// 先读取并清除本地会话，再尽力吊销刷新令牌；吊销失败时改用访问令牌解绑推送设备。
    void logout(String installationId) throws IOException {
        synchronized (SERIAL) {
            JSONObject session;
            // The finally block clears the vault even when read throws; in that case the read
            // error propagates and no server revoke is attempted.
            try {
                session = vault.read();
            } finally {
                vault.clear();
            }
            if (session != null && !session.optString("refreshToken").isEmpty()) {
                try {
                    // Any IOException here, including Failure, triggers the fallback. Without an
                    // installationId the failure is swallowed, so logout still returns normally
                    // once the local session is gone.
                    wire("/v1/auth/logout", "POST", object("refreshToken", session.optString("refreshToken")), null);
                } catch (IOException error) {
                    if (installationId != null) {
                        try {
                            wire("/v1/devices/push/installation", "DELETE",
                                    object("installationId", installationId), session.optString("token"));
                        } catch (IOException ignored) {
                            // 本地会话已清除，服务端清理失败不影响退出。
                        }
                    }
                }
            }
        }
    }

    /// 从认证响应中提取要保存的会话记录。
    private static JSONObject sessionRecord(JSONObject response) throws IOException {
        String token = response.optString("token"), refresh = response.optString("refreshToken");
        JSONObject user = response.optJSONObject("user");
        if (user == null || user.optString("id").isEmpty() || token.isEmpty() || refresh.isEmpty())
            throw new IOException("未收到有效登录信息");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 严格解析，拒绝超出范围的日期字段，避免被进位换算成其他时刻。
        format.setLenient(false);
        long accessExpiry;
        try { accessExpiry = format.parse(response.optString("expiresAt")).getTime(); }
        catch (ParseException exception) { throw new IOException("收到的会话时间无效，请重试"); }
        return object("token", token, "refreshToken", refresh, "accessExpiry", accessExpiry,
                "last", System.currentTimeMillis(), "userID", user.optString("id"));
    }

    /**
     * org.json's put throws JSONException for a null key or a non-finite number; this turns that
     * into IOException so callers handle a single exception type.
     */
    private static void put(JSONObject target, String key, Object value) throws IOException {
        try {
            target.put(key, value);
        } catch (JSONException error) {
            throw new IOException("无效的请求内容");
        }
    }

    /**
     * Reads the arguments as alternating key and value, so callers must pass an even count with
     * String keys; org.json's put removes the key when the value is null.
     */
    private static JSONObject object(Object... values) throws IOException {
        JSONObject result = new JSONObject();
        for (int index = 0; index < values.length; index += 2) put(result, (String) values[index], values[index + 1]);
        return result;
    }

    /**
     * Single exit point to the transport, so sign-in, refresh, logout and authorized calls all go
     * through an injected test transport too.
     */
    private JSONObject wire(String path, String method, JSONObject body, String token) throws IOException {
        return transport.send(path, method, body, token);
    }

    /// 确认服务环境；校验成功后 60 秒内不再重复检查。
    private void guardEnvironment() throws IOException {
        // Compares by subtracting nanoTime values, which stays correct across nanoTime wraparound;
        // 0 is reserved to force a new probe.
        if (guardExpiresNs != 0 && System.nanoTime() - guardExpiresNs < 0) return;
        WireRules.Environment environment = environment();
        // The probe follows no redirects, so a 3xx response, like any non-200 status or an
        // unaccepted environment header, fails the check and leaves the cache unset.
        HttpsURLConnection probe = (HttpsURLConnection) environment.readinessURL().openConnection();
        try {
            probe.setUseCaches(false);
            probe.setInstanceFollowRedirects(false);
            probe.setConnectTimeout(7000);
            probe.setReadTimeout(7000);
            if (probe.getResponseCode() != 200 || !environment.accepts(probe.getHeaderField("X-MYG-Environment")))
                throw new IOException("服务环境无法确认");
            // 60_000_000_000 ns is 60 seconds; calls within that window skip the probe.
            guardExpiresNs = System.nanoTime() + 60_000_000_000L;
        } finally {
            probe.disconnect();
        }
    }

    /**
     * Checks the environment header on every response, including error responses. The catch blocks
     * are ordered so that a Failure passes through unchanged, a malformed success body becomes a
     * format error, and every other IOException becomes Failure(0, "network_error"). That includes
     * timeouts, an oversized body and a failed environment check.
     */
    private JSONObject https(String path, String method, JSONObject body, String token) throws IOException {
        HttpsURLConnection connection = null;
        try {
            guardEnvironment();
            WireRules.Environment environment = environment();
            connection = (HttpsURLConnection) WireRules.apiURL(environment, path).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(16000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-MYG-Platform", "android");
            connection.setRequestProperty("X-MYG-App-Version", version);
            connection.setRequestProperty("X-MYG-Build-Number", build);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            if (!environment.accepts(connection.getHeaderField("X-MYG-Environment"))) {
                // Resetting the cache makes the next request run the readiness probe again instead
                // of trusting the last 60-second result.
                guardExpiresNs = 0;
                throw new IOException("服务环境无法确认");
            }
            if (status >= 200 && status < 300) {
                try (InputStream stream = connection.getInputStream()) {
                    // Success bodies are capped at 2 MiB, and a blank body yields an empty
                    // JSONObject instead of a parse error.
                    String text = read(stream, 2_097_152);
                    return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                }
            }
            String errorCode = "";
            // 错误响应体无法读取或解析时，只保留状态码。
            try (InputStream stream = connection.getErrorStream()) {
                // Only the "error" field is kept; an unreadable or non-JSON error body, or one
                // over 32 KiB, leaves the code empty.
                if (stream != null) errorCode = new JSONObject(read(stream, 32_768)).optString("error");
            } catch (IOException | JSONException ignored) {
            }
            throw new Failure(status, errorCode);
        } catch (Failure error) {
            throw error;
        } catch (JSONException error) {
            throw new IOException("服务返回的数据格式不正确");
        } catch (IOException error) {
            throw new Failure(0, "network_error");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Checks each chunk against the remaining room before writing, so the buffer never exceeds
     * limit. With limit 32 768 and 30 000 bytes already buffered, an 8 192-byte chunk exceeds the
     * remaining 2 768 and throws. Bytes are decoded as UTF-8 only after the whole stream is read,
     * so multibyte characters split across chunks stay intact.
     */
    private static String read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = input.read(chunk)) != -1) {
            if (count > limit - output.size()) throw new IOException();
            output.write(chunk, 0, count);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Extends IOException, so callers catching IOException also catch it. Its message is the
     * user-facing text from message, while status and code stay available for checks such as the
     * 401 handling in authorized.
     */
    public static final class Failure extends IOException {
        public final int status;
        public final String code;

        Failure(int status, String code) {
            super(message(status, code));
            this.status = status;
            this.code = code;
        }
    }
}
