/*
 * Runs one-to-one voice and video calls on LiveKit rooms, with a signalling service reached
 * through activity.api and a realtime WebSocket. An outgoing call goes start, permissions,
 * handshake (HTTP on IO), then openRoom. An incoming call arrives through receive or the
 * pending-call poll into incoming, and accept then takes the same permission and handshake path.
 * Call state is changed on the main-thread ui scope. Background work captures generation and owner
 * first and drops its result once finish has bumped generation. finish is the single teardown
 * path, and the monitor loop started in onResume keeps the socket open and polls for missed calls.
 */
package pro.lorvemex.user

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.SystemClock
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * realtimeToken maps a user id to the bearer token for the realtime socket; the secondary
 * constructor takes it from activity.api.realtimeToken.
 */
class RtcCalls(internal val activity: MainActivity,
               internal val realtimeToken: (String) -> String) {
    constructor(activity: MainActivity) : this(activity, { activity.api.realtimeToken(it) })

    companion object {
        // Request code passed to requestPermissions and matched in onPermissionResult.
        const val PERMISSION = 7391
        // Shared by all instances and never cancelled by onDestroy, so a terminal POST launched by
        // finish during teardown still runs; SupervisorJob keeps one failed request from
        // cancelling the others.
        private val terminalIo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
    /**
     * Main.immediate runs a launch made from the main thread at once, up to its first suspension.
     */
    private val ui = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val scope get() = ui
    /**
     * Used for the realtime socket; the 22-second ping lets OkHttp detect a dead connection and
     * report it through onFailure.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .pingInterval(22, TimeUnit.SECONDS).build()
    internal val panel = RtcPanel(activity, this)

    /**
     * User id all call state belongs to; receive drops events for any other user, and bindUser
     * resets state when it changes.
     */
    internal var owner = ""
    /**
     * Bounded list of recently ended or seen call ids, so incoming ignores a call that the poll or
     * socket reports again.
     */
    internal val recent = ArrayDeque<String>()
    internal var peer = ""
    internal var id = ""
    /**
     * Empty means idle; active is simply a non-empty status.
     */
    internal var status = ""      // preparing|incoming|connecting|active
    internal var name = ""
        private set
    internal var phase = ""
    internal var video = false
        private set
    /**
     * Set before connect so finish can release the room while connect is still suspended.
     */
    internal var room: Room? = null
    internal var socket: WebSocket? = null
    /**
     * True only after onOpen for the current socket; it stretches the pending-call poll interval.
     */
    internal var socketReady = false
    private var monitor: Job? = null
    private var countdown: Job? = null
    private var mediaJob: Job? = null
    private var events: Job? = null
    private var counters: Job? = null
    private var noticeLookup: Job? = null
    /**
     * Notification the user opened; kept until reset so each resume can verify it again.
     */
    internal var openedNotice: Pair<CallNotice, CallNotice.Action>? = null

    internal var remoteJoined = false
    internal var mediaReady = false
    internal var muted = false
    internal var camera = false
    internal var controlsBusy = false
    /**
     * Incremented by every finish; timers and requests capture it and do nothing if it has
     * changed.
     */
    internal var generation = 0L
    internal var closed = false
    internal var foreground = false
    private var ringtone: Ringtone? = null
    private var onChat: Runnable? = null
    private var pendingPermission: (() -> Unit)? = null
    /**
     * elapsedRealtime of the last pending-call poll; 0 forces a poll on the next monitor pass.
     */
    internal var lastPoll = 0L

    internal val incoming get() = status == "incoming"
    internal val canControl get() = mediaReady && room != null
    internal val active get() = status.isNotEmpty()

    fun setChatWakeup(callback: Runnable?) {
        onChat = callback
    }

    /**
     * foreground is set first because both the notice check and the monitor loop require it.
     */
    fun onResume() {
        foreground = true
        checkCallNotice()
        restartMonitor()
    }

    /**
     * Any running lookup is cancelled because checkCallNotice skips work while one is still
     * active, which would leave the new notice unchecked.
     */
    fun openFromNotification(notice: CallNotice, action: CallNotice.Action) {
        openedNotice = notice to action
        noticeLookup?.cancel(); noticeLookup = null
        checkCallNotice()
    }

    /**
     * Does nothing in the background, after destroy, or while a lookup runs; otherwise verifies
     * the stored notice on the ui scope.
     */
    private fun checkCallNotice() {
        if (!foreground || closed || noticeLookup?.isActive == true) return
        val opened = openedNotice
        if (opened != null) noticeLookup = ui.launch {
            checkCallNoticeVerify(opened.first, opened.second)
        }
    }
    /**
     * While a call is active the monitor keeps running in the background so the peer's terminal
     * events still arrive over the socket.
     */
    fun onPause() {
        foreground = false
        if (!active) stopMonitor()
    }
    /**
     * closed is set before reset so no new monitor or lookup starts; the terminal POST from reset
     * runs on terminalIo and survives ui.cancel.
     */
    fun onDestroy() {
        closed = true; reset(); ui.cancel()
        client.dispatcher.executorService.shutdown(); client.connectionPool.evictAll()
    }

    /**
     * A ringing call is declined and any other active call is ended; clearing owner makes the next
     * bindUser rebind fully.
     */
    fun reset() {
        openedNotice = null; noticeLookup?.cancel(); noticeLookup = null
        if (active) finish(if (incoming) "decline" else "end")
        stopMonitor(); owner = ""; recent.clear()
    }

    /**
     * Returns true only when it consumed the back press by minimizing an expanded call panel.
     */
    fun back(): Boolean {
        if (!active || panel.small) return false
        panel.minimize(); return true
    }
    val isExpanded get() = active && !panel.small

    /**
     * Rejects a second call (restoring the existing panel), a missing current user, a blank peer
     * and calling oneself.
     */
    fun start(peerPublicID: String, displayName: String, isVideo: Boolean) {
        if (active) { panel.restore(); activity.toast("请先结束当前通话"); return }
        val me = runCatching { activity.api.currentUserId() }.getOrNull().orEmpty()
        if (me.isEmpty() || peerPublicID.isBlank() || me == peerPublicID) {
            activity.toast("请选择已添加的好友"); return
        }
        bindUser(me)
        peer = peerPublicID; name = displayName.ifBlank { peer }; video = isVideo
        // Setting status makes the call active before the permission prompt, so the monitor keeps
        // running and a later failure goes through finish.
        status = "preparing"; phase = "正在准备…"; panel.show()
        permissions { handshake(create = true) }
    }

    internal fun accept() {
        // pendingPermission guards against a second accept while the permission dialog is open.
        if (!incoming || pendingPermission != null) return
        silencing(); permissions {
            RtcMediaProbe.event("answer_permission_granted"); handshake(create = false)
        }
    }
    internal fun hangup() = finish(if (incoming) "decline" else "end")

    /**
     * Runs next at once if every permission is granted; otherwise only the missing ones are
     * requested and onPermissionResult resumes next.
     */
    private fun permissions(next: () -> Unit) {
        val required = if (video) arrayOf(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)
        val missing = required.filter {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return next()
        pendingPermission = next
        activity.requestPermissions(missing.toTypedArray(), PERMISSION)
    }
    fun onPermissionResult(code: Int) {
        if (code != PERMISSION) return
        // If finish ran while the dialog was open, pendingPermission is null and a late result is
        // ignored.
        val next = pendingPermission ?: return
        pendingPermission = null
        // Re-reads the real permission state instead of the grant arrays; camera is required only
        // for video.
        val ready = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED && (!video || activity.checkSelfPermission(
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        if (ready) next() else {
            activity.toast(if (video) "视频通话需要麦克风和相机权限，可在系统设置中开启" else
                "语音通话需要麦克风权限，可在系统设置中开启")
            // Denial hangs up, which declines a ringing call and ends an outgoing one.
            hangup()
        }
    }

    private fun handshake(create: Boolean) {
        // Fields are copied on the main thread because the IO block must not read mutable state
        // that finish may clear meanwhile.
        val mark = generation; val acting = owner; val targetCall = id
        val targetPeer = peer; val videoCall = video
        status = "connecting"; phase = if (create) "正在呼叫…" else "正在接听…"; panel.refresh()
        terminalIo.launch {
            val connection = runCatching {
                activity.api.withUser(acting) {
                    // create posts a new call with the peer and kind; otherwise the existing call
                    // id is answered. Both replies must carry a connection object.
                    val response = if (create) activity.api.post("/v1/calls",
                        JSONObject().put("peerUserId", targetPeer).put("kind", if (videoCall) "video" else "voice"))
                    else activity.api.post("/v1/calls/$targetCall/answer", JSONObject())
                    response.getJSONObject("connection")
                }
            }
            withContext(Dispatchers.Main) {
                connection.onSuccess { info ->
                    if (mark != generation || !active) return@onSuccess
                    // An outgoing call learns its id only here; until then receive cannot match
                    // its terminal events because id is empty.
                    if (create) id = info.optString("callId")
                    val server = info.optString("url")
                    val token = info.optString("clientToken")
                    // Milliseconds left until expiresAt; zero or less counts as a failed
                    // connection.
                    val expires = RtcRules.remaining(info.optString("expiresAt"), System.currentTimeMillis())
                    if (server.isEmpty() || token.isEmpty() || expires <= 0L) {
                        activity.toast("无法建立通话连接"); return@onSuccess finish("end")
                    }
                    // The countdown ends the call if the peer and media are not both ready before
                    // the connection expires.
                    deadline(expires); openRoom(server, token, mark)
                }.onFailure {
                    if (mark == generation) {
                        // Ends locally without posting a terminal action.
                        activity.toast(friendly(it)); finish("")
                    }
                }
            }
        }
    }

    internal fun openRoom(server: String, token: String, mark: Long) {
        mediaJob = ui.launch {
            try {
                val call = LiveKit.create(activity.applicationContext)
                // Audio-only calls prefer Bluetooth, then wired headset, earpiece and
                // speakerphone; video keeps the library's default order.
                if (!video) call.audioSwitchHandler?.setPreferredDeviceList(listOf(
                    AudioDevice.BluetoothHeadset::class.java,
                    AudioDevice.WiredHeadset::class.java,
                    AudioDevice.Earpiece::class.java,
                    AudioDevice.Speakerphone::class.java
                ))
                room = call
                // Viewer and event listener are set up before connect() so early room events are not missed.
                panel.attach(call, video); panel.refresh()
                // UNDISPATCHED runs the listener until its first suspension before connect is
                // called.
                events = ui.launch(start = CoroutineStart.UNDISPATCHED) { rtcOpenRoomEvents(this@RtcCalls, call, mark) }
                call.connect(server, token)
                RtcMediaProbe.event("room_connected")
                // finish sets room to null, so this check stops a stale coroutine after each
                // suspension.
                if (room !== call) return@launch
                // A false result goes to the catch block and ends the call.
                if (!call.localParticipant.setMicrophoneEnabled(true)) throw IllegalStateException()
                if (video) {
                    if (!call.localParticipant.setCameraEnabled(true)) throw IllegalStateException()
                    camera = true
                }
                if (room !== call) return@launch
                mediaReady = true; RtcMediaProbe.event("media_published")
                if (RtcMediaProbe.enabled())
                    counters = ui.launch { rtcOpenRoomSampler(this, this@RtcCalls, call) }
                // The call becomes active once both local media and the peer are present.
                if (remoteJoined) connected()
                else if (call.remoteParticipants.values.any { it.identity?.value == peer }) connected()
                refreshTracks(call); panel.refresh()
            } catch (e: CancellationException) {
                // Rethrown so cancellation by finish is not reported as a connection failure.
                throw e
            } catch (e: Exception) {
                // Failures of a call that has already ended stay silent.
                if (mark == generation && active) {
                    RtcMediaProbe.event("connect_or_publish_failed")
                    activity.toast("无法建立通话，请检查网络和麦克风权限后重试")
                    finish("end")
                }
            }
        }
    }

    /**
     * A camera track counts only when it is unmuted, giving null otherwise; only the participant
     * whose identity equals peer is shown as remote.
     */
    internal fun refreshTracks(call: Room) {
        val local = call.localParticipant.getTrackPublication(Track.Source.CAMERA)
            ?.takeIf { !it.muted }?.track as? VideoTrack
        panel.local(local)
        val remote = call.remoteParticipants.values.firstOrNull { it.identity?.value == peer }
            ?.getTrackPublication(Track.Source.CAMERA)?.takeIf { !it.muted }?.track as? VideoTrack
        panel.remote(remote)
    }

    /**
     * Both remoteJoined and mediaReady are needed for active. If the peer joins first, phase waits
     * and openRoom calls this again after publishing; cancelling countdown stops the timeout.
     */
    internal fun connected() {
        remoteJoined = true
        if (mediaReady) { status = "active"; phase = "通话中"; countdown?.cancel() }
        else phase = "正在连接音视频…"
        panel.refresh()
    }

    /**
     * controlsBusy blocks overlapping toggles. A flag flips only when the SDK call succeeds; a
     * failure is swallowed and the flag stays as it was.
     */
    internal fun mediaToggle(mic: Boolean) {
        val call = room ?: return; if (!canControl || controlsBusy) return
        controlsBusy = true; panel.refresh()
        ui.launch {
            runCatching {
                if (mic) {
                    // Passing the current muted value enables the microphone when muted and
                    // disables it otherwise.
                    if (!call.localParticipant.setMicrophoneEnabled(muted)) throw IllegalStateException()
                    muted = !muted
                } else {
                    if (!call.localParticipant.setCameraEnabled(!camera)) throw IllegalStateException()
                    camera = !camera
                }
            }
            controlsBusy = false
            // Tracks are refreshed only if the same room is still open.
            if (call === room) { refreshTracks(call); panel.refresh() }
        }
    }

    internal fun flipCamera() {
        if (!camera) return
        // Failures while switching the camera are ignored.
        runCatching {
            (room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track
                as? LocalVideoTrack)?.switchCamera()
        }
    }

    internal fun audioRoute() {
        val audioSwitch = room?.audioSwitchHandler ?: return
        val devices = audioSwitch.availableAudioDevices
        if (devices.isEmpty()) {
            activity.toast("暂时没有可切换的声音输出")
            return
        }
        // The label list has one extra last entry for automatic choice. Its index equals
        // devices.size, so getOrNull yields null and selectDevice(null) is called.
        val labels = devices.map {
            when (it) {
                is AudioDevice.Speakerphone -> "扬声器"
                is AudioDevice.Earpiece -> "听筒"
                is AudioDevice.WiredHeadset -> "有线耳机"
                is AudioDevice.BluetoothHeadset -> "蓝牙耳机"
            }
        } + "自动选择"
        AlertDialog.Builder(activity).setTitle("声音输出").setSingleChoiceItems(
            labels.toTypedArray(), devices.indexOf(audioSwitch.selectedAudioDevice)
        ) { dialog, choice ->
            if (audioSwitch === room?.audioSwitchHandler) {
                audioSwitch.selectDevice(devices.getOrNull(choice))
            }
            dialog.dismiss()
        }.setNegativeButton("取消", null).show()
    }

    // ================= Global signalling =================

    internal fun receive(from: String, event: JSONObject) {
        // Events are handled only for the bound user and never after destroy.
        if (owner != from || closed) return
        when (event.optString("type")) {
            "call.invited" -> incoming(from, event)
            "call.answered" -> if (id.isNotEmpty() && id == event.optString("callId") && !remoteJoined) {
                // The peer answered our current call, so the timeout becomes 35,000 ms for media
                // to connect.
                phase = "对方已接听，正在连接…"; deadline(35_000); panel.refresh()
            }
            "call.declined", "call.ended" -> {
                val callId = event.optString("callId")
                // Any valid terminal id is remembered and its notification dismissed, even when it
                // is not the current call.
                if (RtcRules.validId(callId)) { remember(callId); CallNotifications.dismiss(activity, callId) }
                // Only a terminal event for the current call ends it.
                if (active && callId == id && callId.isNotEmpty()) {
                    RtcMediaProbe.event("peer_signaled_terminal")
                    activity.toast(if (event.optString("type") == "call.declined") "对方已拒接" else "通话已结束")
                    // Nothing is posted back, since the peer already ended the call.
                    finish("")
                }
            }
            else -> if (event.optString("type").startsWith("chat.")) onChat?.run()
        }
    }

    internal fun validIncoming(call: JSONObject, now: Long) =
        call.optString("status") == "ringing" &&
            call.optString("kind") in setOf("voice", "video") &&
            RtcRules.remaining(call.optString("expiresAt"), now) > 0L

    /**
     * Ignored in the background, during another call, for a remembered or invalid id, for a
     * non-ringing or expired call, or when the caller is the current user.
     */
    internal fun incoming(from: String, call: JSONObject, ring: Boolean = true) {
        val callId = call.optString("id"); val caller = call.optJSONObject("caller") ?: return
        val now = System.currentTimeMillis()
        if (!foreground || owner != from || active || !RtcRules.validId(callId) ||
            callId in recent || !validIncoming(call, now)) return
        val callerId = caller.optString("id"); if (callerId.isBlank() || callerId == from) return
        CallNotifications.dismiss(activity, callId)
        id = callId; peer = callerId; name = caller.optString("nickname").ifBlank { peer }
        video = call.optString("kind") == "video"; status = "incoming"
        phase = if (video) "邀请你视频通话" else "邀请你语音通话"; panel.show()
        deadline(RtcRules.remaining(call.optString("expiresAt"), now))
        // Ringtone failures are ignored; silencing stops it on accept or finish.
        if (ring) runCatching {
            ringtone = RingtoneManager.getRingtone(activity,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            ringtone?.play()
        }
    }

    /**
     * Only one countdown exists. The captured generation keeps an old timer from ending a later
     * call, and expiry declines an incoming call or ends an outgoing one.
     */
    internal fun deadline(delay: Long) {
        countdown?.cancel(); val mark = generation
        countdown = ui.launch {
            delay(delay)
            if (mark != generation || !active) return@launch
            activity.toast(if (incoming) "来电已过期" else "呼叫超时")
            finish(if (incoming) "decline" else "end")
        }
    }

    internal fun remember(callId: String) {
        if (!RtcRules.validId(callId) || callId in recent) return
        // FIFO of at most 12 ids: adding a 13th evicts the oldest.
        if (recent.size == 12) recent.removeFirst(); recent.addLast(callId)
    }
    private fun silencing() { runCatching { ringtone?.stop() }; ringtone = null }

    internal fun finish(action: String) {
        // id and owner are read before they are cleared, and generation is bumped first so every
        // pending callback sees the call as ended.
        val callId = id; val acting = owner; generation++
        remember(callId); silencing(); pendingPermission = null
        countdown?.cancel(); mediaJob?.cancel(); events?.cancel(); counters?.cancel()
        // room is cleared before release so running coroutines stop at their room !== call checks;
        // release errors are ignored.
        val call = room; room = null; panel.dismiss(); runCatching { call?.release() }
        status = ""; phase = ""; id = ""; peer = ""; name = ""; video = false
        remoteJoined = false; mediaReady = false; camera = false; muted = false
        controlsBusy = false
        // An empty action ends the call locally only; otherwise the action is posted under the
        // user who owned the call.
        if (action.isNotEmpty()) postTerminal(acting, callId, action)
        if (!foreground) stopMonitor()
    }

    internal fun postTerminal(target: String, callId: String, action: String) {
        // Skipped when no call id was known, such as a failed outgoing handshake, or when no user
        // is bound; request errors are ignored.
        if (!RtcRules.validId(callId) || target.isEmpty()) return
        terminalIo.launch {
            runCatching { activity.api.withUser(target) {
                activity.api.post("/v1/calls/$callId/$action", JSONObject())
            } }
        }
    }

    /**
     * Switching users silently ends any call, closes the old user's socket, forgets recent ids and
     * forces an immediate poll.
     */
    internal fun bindUser(user: String) {
        if (owner == user) return
        if (active) finish("")
        closeSocket(); recent.clear(); lastPoll = 0; owner = user
    }

    // ================= Realtime and missed-call recovery =================

    private fun restartMonitor() {
        // At most one loop runs, every 2.3 s while in the foreground or in a call. Each pass
        // re-reads the current user, so logout or an account switch is handled by bindUser.
        if (closed || monitor?.isActive == true) return
        monitor = ui.launch { while (isActive && (foreground || active)) {
            val acting = withContext(Dispatchers.IO) {
                runCatching { activity.api.currentUserId() }.getOrNull().orEmpty()
            }
            bindUser(acting)
            if (acting.isNotEmpty()) {
                if (socket == null) {
                    val token = withContext(Dispatchers.IO) { runCatching { realtimeToken(acting) }.getOrNull() }
                    // The token is discarded if owner changed while it was fetched.
                    if (!token.isNullOrEmpty() && owner == acting) openSocket(token, acting)
                }
                val now = SystemClock.elapsedRealtime()
                // Polling for pending calls backs up the socket; it runs less often while the socket is ready.
                if (!active && foreground && (lastPoll == 0L || now - lastPoll >
                    if (socketReady) 55_000 else 4_000)) {
                    lastPoll = now
                    val pending = withContext(Dispatchers.IO) {
                        runCatching {
                            activity.api.withUser(acting) {
                                activity.api.get("/v1/calls/pending")
                            }.optJSONObject("call")
                        }.getOrNull()
                    }
                    // incoming applies its own checks to the polled call.
                    if (pending != null) incoming(acting, pending)
                }
            }
            delay(2_300)
        } }
    }

    private fun openSocket(token: String, acting: String) {
        val url = RtcRules.realtime(Api.environment())
        // Listener callbacks run on OkHttp threads. Each one moves to ui and checks that this
        // socket is still current, so a replaced socket's callbacks are ignored.
        socket = client.newWebSocket(Request.Builder().url(url)
            .header("Authorization", "Bearer $token").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                ui.launch {
                    if (webSocket !== socket) return@launch
                    // Counting the open as a poll defers the next poll by 55 s.
                    socketReady = true; lastPoll = SystemClock.elapsedRealtime()
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Messages over 1,000,000 characters or that are not JSON objects are dropped.
                if (text.length > 1_000_000) return
                val event = runCatching { JSONObject(text) }.getOrNull() ?: return
                ui.launch { if (webSocket === socket) receive(acting, event) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close handshake with normal closure code 1000.
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)
            override fun onFailure(webSocket: WebSocket, failure: Throwable, response: Response?) = lost(webSocket)
            // Clearing socket lets the next monitor pass reopen it with a fresh token; lastPoll 0
            // makes that pass poll at once.
            private fun lost(webSocket: WebSocket) {
                ui.launch { if (webSocket === socket) {
                    socket = null; socketReady = false; lastPoll = 0
                } }
            }
        })
    }

    /**
     * socket is cleared synchronously, so callbacks from the cancelled socket fail the identity
     * check.
     */
    private fun closeSocket() { socket?.cancel(); socket = null; socketReady = false }
    private fun stopMonitor() { monitor?.cancel(); monitor = null; closeSocket(); lastPoll = 0 }

    internal fun friendly(error: Throwable?): String {
        // Errors that are not Api.Failure, and unknown codes, get the generic network message.
        val code = (error as? Api.Failure)?.code ?: return "未能接通，请检查网络后重试"
        return when (code) {
            "friendship_required", "not_friends" -> "先成为好友，再拨打通话"
            "peer_messages_disabled" -> "对方暂时不接收通话"
            "call_already_in_progress" -> "你或对方正在通话，请稍后再拨"
            "rtc_not_configured" -> "通话暂时不可用，请稍后再试"
            "call_no_longer_ringing" -> "对方已结束呼叫"
            else -> "未能接通，请检查网络后重试"
        }
    }
}
